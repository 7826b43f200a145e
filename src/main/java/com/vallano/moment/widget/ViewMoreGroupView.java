/*
 * Builds a horizontal row in code from three single-line labels: a title read from android:text
 * that takes the free width, a grey value label, and a " >" arrow. setMsgCount writes the value
 * label, and getText reads it back as a String.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Settings row: the title from android:text on the left, a value on the right (setMsgCount) and
 * an arrow. getText returns the value.
 */
public class ViewMoreGroupView extends LinearLayout {

    /**
     * Kept as a field because setMsgCount and getText use it after construction.
     */
    private final TextView valueView;

    public ViewMoreGroupView(Context context) {
        this(context, null);
    }

    public ViewMoreGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(16);
        setPadding(pad, 0, pad, 0);
        setMinimumHeight(dp(52));
        setClickable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence title = a.getText(0);
        a.recycle();
        // Zero width with weight 1 lets the title absorb the spare room, which pushes the value
        // and the arrow to the right edge.
        addView(label(title, Color.parseColor("#222222")), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        valueView = label(null, Color.parseColor("#999999"));
        addView(valueView);
        addView(label(" >", Color.parseColor("#BBBBBB")));
    }

    private TextView label(CharSequence text, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setSingleLine(true);
        return view;
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setMsgCount(String text) {
        valueView.setText(text);
    }

    /**
     * Returns an empty string until a value is set.
     */
    public String getText() {
        return valueView.getText().toString();
    }
}
