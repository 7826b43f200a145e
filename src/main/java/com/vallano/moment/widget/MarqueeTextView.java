/*
 * A single-line text view that scrolls its text as an endless marquee without needing real focus.
 * It always reports itself as focused and passes only focus-gain events to the superclass, so
 * losing focus never reaches the code that would stop the scroll.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MarqueeTextView extends AppCompatTextView {

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupMarquee();
    }

    public final void setupMarquee() {
        setRepeatCount(-1); // -1表示无限循环
    }

    @Override
    public boolean isFocused() {
        return true; // 确保TextView获得焦点以启动跑马灯动画
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // 只有获得焦点时才交给父类处理，失去焦点时忽略
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // 同样只有窗口获得焦点时才交给父类处理
        if (hasWindowFocus) super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * repeatCount goes to setMarqueeRepeatLimit. Each call also re-applies single-line mode,
     * marquee ellipsizing and focusability, which the marquee needs in order to run.
     */
    public void setRepeatCount(int repeatCount) {
        // 设置文本属性以启用跑马灯效果
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setFocusable(true);
        setMarqueeRepeatLimit(repeatCount);
        setFocusableInTouchMode(true);
    }

}
