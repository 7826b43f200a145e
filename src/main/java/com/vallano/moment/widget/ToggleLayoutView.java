/*
 * Builds a horizontal row in code: a title TextView that takes the free width, then a 46x26dp pill
 * view whose background is a state list. The pill copies the row's drawable state, so calling
 * setSelected on the row switches its colour. The row has no switch logic of its own.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Settings row with a switch: the title from android:text and a switch that follows the row's
 * selected state (green on, grey off). Callers flip isSelected in their click listener.
 */
public class ToggleLayoutView extends LinearLayout {

    public ToggleLayoutView(Context context) {
        this(context, null);
    }

    public ToggleLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(16);
        setPadding(pad, 0, pad, 0);
        setMinimumHeight(dp(52));
        setClickable(true);
        // Reads android:text from the XML attributes. With no attributes, or no text, the title is
        // empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        TextView title = new TextView(context);
        title.setText(a.getText(0));
        a.recycle();
        title.setTextColor(Color.parseColor("#222222"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Zero width with weight 1 lets the title fill the row and pushes the pill to the right
        // edge.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, pill(Color.parseColor("#34C759")));
        states.addState(new int[]{}, pill(Color.parseColor("#D5D8DD")));
        View toggle = new View(context);
        toggle.setBackground(states);
        // Without this the pill would keep its own unselected state. With it, the row's selected
        // state picks the green entry.
        toggle.setDuplicateParentStateEnabled(true);
        addView(toggle, new LayoutParams(dp(46), dp(26)));
    }

    private GradientDrawable pill(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // Half of the 26dp height, so the ends are fully round.
        shape.setCornerRadius(dp(13));
        return shape;
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 46dp at density 2.625 is 120.75px, which becomes 121.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
