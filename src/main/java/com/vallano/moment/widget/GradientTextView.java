/*
 * Text view whose glyphs are painted with a three-color linear gradient read from XML attributes
 * and rebuilt on every layout pass.
 */
package com.vallano.moment.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.res.StyleableIds;

public final class GradientTextView extends AppCompatTextView {
    public int startColor;
    public int middleColor;
    public int endColor;

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.GradientTextView);
        // Indices 2, 1 and 0 map to start, end and middle; a missing attribute gives 0, a fully
        // transparent color.
        this.startColor = typedArray.getColor(2, 0);
        this.endColor = typedArray.getColor(1, 0);
        this.middleColor = typedArray.getColor(0, 0);
        typedArray.recycle();
    }

    @Override
    @SuppressLint({"DrawAllocation"})
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The gradient runs diagonally from the top-left to the bottom-right corner of the view.
        // Null positions spread the three colors evenly, and CLAMP extends the edge colors beyond
        // the ends.
        Shader linearGradient = new LinearGradient(0.0f, 0.0f, (float) getWidth(), (float) getHeight(), new int[]{this.startColor, this.middleColor, this.endColor}, null, Shader.TileMode.CLAMP);
        getPaint().setShader(linearGradient);
    }
}
