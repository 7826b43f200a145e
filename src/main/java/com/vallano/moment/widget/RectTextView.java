/*
 * Makes a text view as tall as it is wide by reusing the width measure spec for the height.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RectTextView extends AppCompatTextView {
    public RectTextView(@NotNull Context context) {
        this(context, null, 0, 6, null);
    }

    public RectTextView(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        // Mask 4 keeps the given attribute set and only defaults the style to 0.
        this(context, attributeSet, 0, 4, null);
    }

    public RectTextView(@NotNull Context context, @Nullable AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
    }

    // Mask bit 2 falls back to no attribute set, bit 4 to no default style.
    public RectTextView(Context context, AttributeSet attributeSet, int n, int n2, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (n2 & 2) != 0 ? null : attributeSet, (n2 & 4) != 0 ? 0 : n);
    }

    @Override
    public void onMeasure(int n, int n2) {
        // The parent's height spec is ignored: under an exact width of 300 px the text view is
        // measured 300 px high, however many lines of text it holds.
        super.onMeasure(n, n);
    }
}
