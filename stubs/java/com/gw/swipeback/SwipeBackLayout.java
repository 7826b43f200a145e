// Stand-in for SwipeBack (com.gw.swipeback), which the registry does not serve: a FrameLayout
// that keeps the swipe direction and listener but does not track the drag gesture.
package com.gw.swipeback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    private int directionMode;
    private OnSwipeBackListener swipeBackListener;

    public interface OnSwipeBackListener {
        void onViewPositionChanged(View view, float swipeBackFraction, float swipeBackFactor);

        void onViewSwipeFinished(View view, boolean isEnd);
    }

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDirectionMode(int directionMode) {
        this.directionMode = directionMode;
    }

    public void setSwipeBackListener(OnSwipeBackListener listener) {
        this.swipeBackListener = listener;
    }
}
