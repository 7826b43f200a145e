/*
 * Keeps a RelativeLayout square by measuring it with its width spec in place of the height spec.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RectRelativeView extends RelativeLayout {
    public RectRelativeView(@NotNull Context context) {
        // Mask 6 sets both bits, so both the attribute set and the style fall back to their
        // defaults.
        this(context, null, 0, 6, null);
    }

    public RectRelativeView(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public RectRelativeView(@NotNull Context context, @Nullable AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
    }

    // Mask bit 2 falls back to no attribute set, bit 4 to no default style.
    public RectRelativeView(Context context, AttributeSet attributeSet, int n, int n2, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (n2 & 2) != 0 ? null : attributeSet, (n2 & 4) != 0 ? 0 : n);
    }

    @Override
    public void onMeasure(int n, int n2) {
        // The height takes the width's mode and size, and the real height spec is dropped, so an
        // exact width of 400 px also makes the layout 400 px tall.
        super.onMeasure(n, n);
    }
}
