/*
 * Horizontal scroll view that ignores touch input and keeps a reference taken when inflation
 * finishes.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public final class InterceptScrollView extends HorizontalScrollView {
    public ViewGroup parentView;


    public InterceptScrollView(Context context) {
        this(context, null, 0);
    }

    public InterceptScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InterceptScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Touches are not handled here, so the user cannot scroll this view by dragging.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // parentView is set only here, from getParent() when inflation finishes; a view created in
        // code never runs this, so parentView stays null.
        this.parentView = (ViewGroup) this.getParent();
    }

}
