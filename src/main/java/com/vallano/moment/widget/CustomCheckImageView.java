package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Check box image: its selected state is the checked state (filled blue when checked, grey ring
 * when not). Callers toggle isSelected; an android:src set in XML replaces the default look.
 */
public class CustomCheckImageView extends AppCompatImageView {

    public CustomCheckImageView(Context context) {
        this(context, null);
    }

    public CustomCheckImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            int size = (int) (16 * getResources().getDisplayMetrics().density);
            GradientDrawable checked = new GradientDrawable();
            checked.setShape(GradientDrawable.OVAL);
            checked.setColor(Color.parseColor("#439DFC"));
            checked.setSize(size, size);
            GradientDrawable unchecked = new GradientDrawable();
            unchecked.setShape(GradientDrawable.OVAL);
            unchecked.setColor(Color.WHITE);
            unchecked.setStroke(Math.max(1, size / 10), Color.parseColor("#AAAAAA"));
            unchecked.setSize(size, size);
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_selected}, checked);
            states.addState(new int[]{}, unchecked);
            setImageDrawable(states);
        }
    }
}
