package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallano.moment.R;

import app.media2.MediaHelper;

/**
 * FrameLayout that adds a small count badge in the top-end corner once its first child arrives.
 */
public final class FrameViewPagerLayout extends FrameLayout {
    public int badgeCount;
    public TextView badgeView;

    public FrameViewPagerLayout(Context context) {
        this(context, null, 0);
    }

    public FrameViewPagerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameViewPagerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * Only this one-argument overload creates the badge. The three-argument call below does not
     * come back here, so the badge is added once.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        // The badge exists only after the first child is added through this overload. Until then
        // it is null, and setBadgeCount only stores the count.
        if (getChildCount() == 1) {
            badgeView = new TextView(getContext());
            TextView textView = badgeView;
            if (textView != null) {
                textView.setTextSize(9f);
            }
            TextView textView1 = badgeView;
            if (textView1 != null) {
                float density = getContext().getResources().getDisplayMetrics().density;
                textView1.setMinWidth(((int) (density * 12)));
            }
            TextView textView2 = badgeView;
            if (textView2 != null) {
                // -1 is 0xFFFFFFFF, opaque white.
                textView2.setTextColor(-1);
            }
            TextView textView3 = badgeView;
            if (textView3 != null) {
                textView3.setIncludeFontPadding(false);
            }
            TextView textView4 = badgeView;
            if (textView4 != null) {
                MediaHelper.Companion companion = MediaHelper.Companion;
                Context context = getContext();
                textView4.setMinWidth((int) companion.dpToPx(context, 15f));
            }
            TextView textView5 = badgeView;
            if (textView5 != null) {
                MediaHelper.Companion companion1 = MediaHelper.Companion;
                Context context1 = getContext();
                textView5.setMinHeight((int) companion1.dpToPx(context1, 15f));
            }
            TextView textView6 = badgeView;
            if (textView6 != null) {
                textView6.setBackgroundResource(R.drawable.shape_circle_transparent);
            }
            TextView textView7 = badgeView;
            if (textView7 != null) {
                // 17 is Gravity.CENTER.
                textView7.setGravity(17);
            }
            TextView textView8 = badgeView;
            if (textView8 != null) {
                MediaHelper.Companion companion2 = MediaHelper.Companion;
                Context context2 = getContext();
                int paddingLeft = (int) companion2.dpToPx(context2, 2f);
                Context context3 = getContext();
                int paddingTop = (int) companion2.dpToPx(context3, 1f);
                Context context4 = getContext();
                int paddingRight = (int) companion2.dpToPx(context4, 2f);
                Context context5 = getContext();
                textView8.setPadding(paddingLeft, paddingTop, paddingRight, (int) companion2.dpToPx(context5, 1f));
            }
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 8388613 is Gravity.END, so the badge mirrors to the left in right-to-left layouts.
            layoutParams.gravity = 8388613;
            MediaHelper.Companion companion3 = MediaHelper.Companion;
            Context context6 = getContext();
            layoutParams.topMargin = (int) companion3.dpToPx(context6, 5f);
            Context context7 = getContext();
            layoutParams.setMarginEnd((int) companion3.dpToPx(context7, 5f));
            // Added at the last index so it draws above the first child.
            addView(badgeView, getChildCount(), layoutParams);
            setBadgeCount(badgeCount);
        }
    }

    /**
     * Counts over 99 show "99+", e.g. 150 gives "99+". Zero or a negative count clears the text
     * and switches to the transparent background.
     */
    public final void setBadgeCount(int count) {
        this.badgeCount = count;

        if (count > 0) {
            TextView textView = this.badgeView;
            if (textView != null) {
                textView.setText(String.valueOf(count > 99 ? "99+" : Integer.valueOf(count)));
            }
            TextView textView1 = this.badgeView;
            if (textView1 == null) {
                return;
            }
            textView1.setBackgroundResource(R.drawable.shape_red_circle);
        } else {
            TextView textView2 = this.badgeView;
            if (textView2 != null) {
                textView2.setText("");
            }
            TextView textView3 = this.badgeView;
            if (textView3 == null) {
                return;
            }
            textView3.setBackgroundResource(R.drawable.shape_circle_transparent);
        }
    }

}
