/*
 * Two-step guide overlay. The next button swaps the first guide panel for the second, and the
 * confirm button forwards its click to whatever listener was set on this view.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallano.moment.R;

import app.res.ResourceIds;

public final class GuideHomeChat extends BaseLayout {
    public View.OnClickListener clickListener;

    public GuideHomeChat(Context context) {
        this(context, null, 0);
    }

    public GuideHomeChat(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideHomeChat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ((TextView) findViewById(ResourceIds.tv_confirm)).setOnClickListener(view -> onChatClick(this, view));
        ((TextView) findViewById(ResourceIds.tv_next)).setOnClickListener(view -> onGuideNext(this, view));
    }

    public static final void onChatClick(GuideHomeChat guideView, View it) {
        // Clicks that arrive before any listener is set are ignored.
        if (guideView.clickListener != null) {
            guideView.clickListener.onClick(it);
        }
    }

    public static final void onGuideNext(GuideHomeChat guideView, View v) {
        ((RelativeLayout) guideView.findViewById(ResourceIds.rl_guide_first)).setVisibility(View.GONE);
        ((RelativeLayout) guideView.findViewById(ResourceIds.rl_guide_second)).setVisibility(View.VISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_home_guide_chat;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is only stored, not registered on this view. Taps on the overlay itself
        // therefore do nothing, and only the confirm button reaches the listener, passing the
        // button as the clicked view.
        clickListener = listener;
    }
}
