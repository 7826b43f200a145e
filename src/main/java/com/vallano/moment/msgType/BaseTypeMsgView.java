/*
 * Abstract base for chat message views built on BaseLayout. Every constructor funnels into the
 * three-argument one, which passes context, attributes and style to BaseLayout, and subclasses in
 * this package override getLayoutId to pick their layout.
 */
package com.vallano.moment.msgType;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallano.moment.widget.BaseLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class BaseTypeMsgView extends BaseLayout{
    public BaseTypeMsgView(@NonNull Context context) {
        this(context, null, 0);
    }

    public BaseTypeMsgView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseTypeMsgView(@NonNull Context context, @Nullable AttributeSet attrs,  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Default-argument bridge: each set bit in mask selects the default for that parameter
    public BaseTypeMsgView(Context context, AttributeSet attrs, int defStyleAttr, int mask,
                           DefaultConstructorMarker marker) {
        // Bit 1 of the mask is never read, because context has no default. For example, mask 6
        // gives this(context, null, 0) whatever attrs and defStyleAttr were passed.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }
}
