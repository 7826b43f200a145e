/*
 * Builds the tab in code: a centred column holding a 24dp icon and an 11sp label, plus a pill
 * badge pinned to the top centre and shifted right. setNormalState and setSelectedState store an
 * icon and a colour for each state, and select and unselect flip tabSelected. Each of these ends
 * in refresh, which applies the pair for the current state and copies it into the view's own
 * selected flag. setButtonFlag shows or hides the badge on its own, and performClick notifies the
 * button listener after normal click handling.
 */
package com.vallano.moment.widget.actionTabar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom-tab button: icon over label, with a red badge in the corner. Each tab has a normal and a
 * selected icon and colour; select and unselect switch between them. A click runs the click
 * listener first, then tells the button listener.
 */
public class CustomSelector extends FrameLayout {

    public interface OnButtonClickListener {
        void onButtonClick(View view);
    }

    /**
     * Grey used for the normal label until a non-zero colour is given, and for the selected label
     * until setSelectedState is called.
     */
    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#999999");

    private final ImageView iconView;
    private final TextView labelView;
    private final TextView badgeView;
    /**
     * Drawable resource ids. 0 means not set yet, and refresh then leaves the current icon in
     * place.
     */
    private int normalIcon;
    private int normalColor = DEFAULT_TEXT_COLOR;
    private int selectedIcon;
    private int selectedColor = DEFAULT_TEXT_COLOR;
    /**
     * Tracks selection apart from the view's selected flag. refresh copies it across, so a
     * setSelected call made directly on the view is overwritten by the next refresh.
     */
    private boolean tabSelected;
    private OnButtonClickListener buttonClickListener;

    public CustomSelector(Context context) {
        this(context, null);
    }

    public CustomSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Child drawing is not clipped here, so content such as the badge can spill past its
        // bounds.
        setClipChildren(false);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        column.addView(iconView, new LinearLayout.LayoutParams(dp(24), dp(24)));
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        labelView.setGravity(Gravity.CENTER);
        column.addView(labelView);
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        badgeView = new TextView(context);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setMinWidth(dp(16));
        badgeView.setPadding(dp(4), 0, dp(4), 0);
        GradientDrawable red = new GradientDrawable();
        red.setColor(Color.parseColor("#FF433B"));
        red.setCornerRadius(dp(8));
        badgeView.setBackground(red);
        badgeView.setVisibility(GONE);
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // With horizontal centring, the margin moves the badge 20dp right, so its centre sits past
        // the icon's 12dp half-width.
        badgeParams.leftMargin = dp(20);
        addView(badgeView, badgeParams);
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A text colour of 0 keeps the default grey. */
    public void setNormalState(int iconRes, String text, int textColor) {
        normalIcon = iconRes;
        // 0 falls back to DEFAULT_TEXT_COLOR, so setNormalState(icon, "Home", 0) shows grey text.
        normalColor = textColor == 0 ? DEFAULT_TEXT_COLOR : textColor;
        labelView.setText(text);
        refresh();
    }

    public void setSelectedState(int iconRes, int textColor) {
        selectedIcon = iconRes;
        selectedColor = textColor;
        refresh();
    }

    public void select() {
        tabSelected = true;
        refresh();
    }

    public void unselect() {
        tabSelected = false;
        refresh();
    }

    private void refresh() {
        int icon = tabSelected ? selectedIcon : normalIcon;
        // Skipped when this state's icon is 0, so the previous icon stays. For example, select
        // before setSelectedState keeps the normal icon.
        if (icon != 0) {
            iconView.setImageResource(icon);
        }
        labelView.setTextColor(tabSelected ? selectedColor : normalColor);
        // Copies tabSelected into the view's selected state, so backgrounds or children that
        // follow that state match the tab.
        setSelected(tabSelected);
    }

    /** Badge count: 0 or less hides it, above 99 shows "99+". */
    public void setButtonFlag(int flag) {
        // For example, 0 or -3 hides the badge, 7 shows "7" and 150 shows "99+".
        if (flag <= 0) {
            badgeView.setVisibility(GONE);
        } else {
            badgeView.setText(flag > 99 ? "99+" : String.valueOf(flag));
            badgeView.setVisibility(VISIBLE);
        }
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

    @Override
    public boolean performClick() {
        // The ordinary click listener runs first. The button listener then runs even if no click
        // listener is set, and the return value reflects only the first step.
        boolean handled = super.performClick();
        if (buttonClickListener != null) {
            buttonClickListener.onButtonClick(this);
        }
        return handled;
    }
}
