/*
 * A text view that cuts any text longer than six characters down to its first six, followed by an
 * ellipsis, before showing it.
 */
package com.vallano.moment.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LimitTextView
        extends AppCompatTextView {

    public LimitTextView(Context context) {
        this(context, null, 2, null);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public LimitTextView(Context context,
                         AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public LimitTextView(Context context,
                         AttributeSet attributeSet,
                         int mask,
                         DefaultConstructorMarker marker) {
        // Bit 2 of mask marks the attribute set as omitted, so the one-argument constructor passes
        // mask 2 and ends up with null attributes.
        this(context, (mask & 2) != 0 ? null : attributeSet);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void setText(CharSequence charSequence,
                        TextView.BufferType bufferType) {
        if ((charSequence == null ? 0 : charSequence.length()) > 6) {
            Intrinsics.checkNotNull(charSequence);

            // For "abcdefgh" this gives "abcdef..."; toString drops any styling spans. Null text
            // and text of six characters or fewer pass through unchanged.
            charSequence = Intrinsics.stringPlus(charSequence.subSequence(0, 6).toString(), "...");
        }
        super.setText(charSequence, bufferType);
    }
}
