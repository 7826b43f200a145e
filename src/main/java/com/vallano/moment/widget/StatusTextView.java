/*
 * Sets a two-entry text colour list in the constructor, so the colour follows the view's selected
 * state.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Text button whose selected state marks it active: blue when selected, grey otherwise. */
public class StatusTextView extends AppCompatTextView {

    public StatusTextView(Context context) {
        this(context, null);
    }

    public StatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Entries are matched in order, so the empty state set, placed last, acts as the grey
        // fallback when the view is not selected.
        setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{Color.parseColor("#439DFC"), Color.parseColor("#BBBBBB")}));
    }
}
