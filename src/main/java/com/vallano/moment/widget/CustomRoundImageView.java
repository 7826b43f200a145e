/*
 * Clips an image view to a rounded rectangle with an 8dp corner radius, through an outline
 * provider that reads the view's current size.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

/** ImageView clipped to rounded corners (8dp). */
public class CustomRoundImageView extends AppCompatImageView {

    public CustomRoundImageView(Context context) {
        this(context, null);
    }

    public CustomRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converted from dp once, at construction: at a density of 3 the radius is 24 pixels.
        final float radius = 8 * getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
