/*
 * Frame that adds a small count badge in its top end corner once its first child arrives. The
 * count is kept in badgeCount even before the badge exists, and is applied as soon as the badge is
 * created, so setBadgeCount may be called before or after the first child is added.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallano.moment.R;

import app.media2.MediaHelper;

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

    @Override
    public void addView(View child) {
        // Only this one-argument overload creates the badge, and only when the child just added is
        // the first. The badge itself is added through the three-argument overload, so adding it
        // does not re-enter this method.
        super.addView(child);
        if (getChildCount() == 1) {
            badgeView = new TextView(getContext());
            badgeView.setTextSize(9f);
            float density = getContext().getResources().getDisplayMetrics().density;
            badgeView.setMinWidth(((int) (density * 12)));
            badgeView.setTextColor(Color.WHITE);
            badgeView.setIncludeFontPadding(false);
            // This 15dp minimum width replaces the 12dp value set just above.
            badgeView.setMinWidth((int) MediaHelper.Companion.dpToPx(getContext(), 15f));
            badgeView.setMinHeight((int) MediaHelper.Companion.dpToPx(getContext(), 15f));
            badgeView.setBackgroundResource(R.drawable.shape_circle_transparent);
            badgeView.setGravity(Gravity.CENTER);
            badgeView.setPadding((int) MediaHelper.Companion.dpToPx(getContext(), 2f), (int) MediaHelper.Companion.dpToPx(getContext(), 1f),
                    (int) MediaHelper.Companion.dpToPx(getContext(), 2f), (int) MediaHelper.Companion.dpToPx(getContext(), 1f));
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The badge mirrors to the left in right-to-left layouts.
            layoutParams.gravity = Gravity.END;
            layoutParams.topMargin = (int) MediaHelper.Companion.dpToPx(getContext(), 5f);
            layoutParams.setMarginEnd((int) MediaHelper.Companion.dpToPx(getContext(), 5f));
            // Index getChildCount() places the badge last, so it draws above the page content.
            addView(badgeView, getChildCount(), layoutParams);
            setBadgeCount(badgeCount);
        }
    }

    public final void setBadgeCount(int count) {
        this.badgeCount = count;

        if (badgeView == null) {
            return;
        }
        // Counts above 99 show "99+" on a red circle, 1 to 99 show the number, and zero or
        // negative clears the text and uses the transparent circle. For example, 150 shows "99+"
        // and 7 shows "7".
        if (count > 0) {
            badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
            badgeView.setBackgroundResource(R.drawable.shape_red_circle);
        } else {
            badgeView.setText("");
            badgeView.setBackgroundResource(R.drawable.shape_circle_transparent);
        }
    }

}
