/*
 * Measures a plain view whose width follows the parent's width spec and whose height is a fixed
 * fraction of the screen width, whatever height spec it is given.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlayerBackView extends View {
    public PlayerBackView(@NotNull Context context) {
        this(context, null, 0, 6, null);
    }

    public PlayerBackView(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public PlayerBackView(@NotNull Context context, @Nullable AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
    }

    // Mask bit 2 falls back to no attribute set, bit 4 to no default style.
    public PlayerBackView(Context context, AttributeSet attributeSet, int n, int n2, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (n2 & 2) != 0 ? null : attributeSet, (n2 & 4) != 0 ? 0 : n);
    }

    @Override
    public void onMeasure(int n, int n2) {
        // Height comes from the display's full pixel width, not from the measured width, and is
        // rounded by adding 0.5 before the int cast: 1080 px gives 607.932 + 0.5, so the height is
        // 608.
        this.setMeasuredDimension(View.MeasureSpec.getSize(n), (int)(this.getContext().getResources().getDisplayMetrics().widthPixels * 0.5629f + 0.5f));
    }
}
