/*
 * Lays out a LinearLayout whose height is forced to a fixed fraction of its width, and keeps a
 * public flag showing that such a measure pass has run.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProportionLinearLayout extends LinearLayout {
    public boolean proportionMeasured;

    public ProportionLinearLayout(@NotNull Context context) {
        this(context, null, 0, 6, null);
    }

    public ProportionLinearLayout(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public ProportionLinearLayout(@NotNull Context context, @Nullable AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
    }

    // Mask bit 2 falls back to no attribute set, bit 4 to no default style.
    public ProportionLinearLayout(Context context, AttributeSet attributeSet, int n, int n2, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (n2 & 2) != 0 ? null : attributeSet, (n2 & 4) != 0 ? 0 : n);
    }

    @Override
    public void onMeasure(int n, int n2) {
        super.onMeasure(n, n2);
        // The second pass decides the final size, using an exact height spec (1073741824 is
        // MeasureSpec.EXACTLY). The product is truncated, so a 1080 px width spec gives 512.47 and
        // a height of 512.
        super.onMeasure(n, View.MeasureSpec.makeMeasureSpec((int)((float)View.MeasureSpec.getSize(n) * 0.4745098f), 1073741824));
        // This is set on every measure, and nothing in this class clears it.
        this.proportionMeasured = true;
    }
}
