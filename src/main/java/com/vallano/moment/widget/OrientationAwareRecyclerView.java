/*
 * A RecyclerView that intercepts a touch sequence only when the finger's main direction of
 * movement is one its layout manager can scroll, so other gestures reach other views. A scroll
 * listener keeps the scrolling flag in line with the scroll state, and onInterceptTouchEvent
 * checks that flag on ACTION_DOWN.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 可根据手指滑动方向来判断哪一侧的RecyclerView可滑动，是对RecyclerView的增强
 */
public class OrientationAwareRecyclerView extends RecyclerView {
    public float lastX = 0;
    public float lastY = 0;
    public boolean scrolling = false;

    public OrientationAwareRecyclerView(Context context) {
        this(context,null);
    }

    public OrientationAwareRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public OrientationAwareRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // True while dragging or settling, false only once the list is idle.
                scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handle = true;
        LayoutManager layoutManager = getLayoutManager();
        if(layoutManager==null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Set only on ACTION_DOWN, so the later move deltas are measured from where the
                // touch began, not from the previous move.
                lastX = ev.getX();
                lastY = ev.getY();
                // While the list is still moving, a copy of the down event relabelled ACTION_UP
                // goes to the superclass, its result is returned, and the copy is recycled.
                if (scrolling) {
                    MotionEvent event = MotionEvent.obtain(ev);
                    event.setAction(MotionEvent.ACTION_UP);
                    boolean result = super.onInterceptTouchEvent(event);
                    event.recycle();
                    return result;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                float dx = x - lastX;
                float dy = y - lastY;
                float adx = Math.abs(dx);
                float ady = Math.abs(dy);
                // For example, dx 30 and dy 10 give a horizontal gesture, so a vertical-only list
                // gets false here and lets the gesture go; a tie goes to the horizontal check.
                handle = ady > adx ? layoutManager.canScrollVertically() : layoutManager.canScrollHorizontally();
                break;
        }
        if(handle) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }
}
