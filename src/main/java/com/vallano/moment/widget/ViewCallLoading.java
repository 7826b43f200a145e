/*
 * Draws a three-dot loading indicator. The constructor reads the dot radius from styled attributes
 * and sets up one fill paint. Each onDraw paints the dots, schedules the next frame while the view
 * is visible, and advances the phase that picks which dot is highlighted.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.res.StyleableIds;

import kotlin.collections.IntIterator;

import kotlin.ranges.IntRange;

import java.util.Iterator;

public final class ViewCallLoading
  extends View
{
  public float dotRadius;
  public final Paint paint;
  /**
   * Frame counter read modulo 3: phase 4 gives 4 % 3 = 1, so the middle dot is white.
   */
  public int phase;
  
  public ViewCallLoading(Context context)
  {
    this(context, null, 0);
  }
  
  public ViewCallLoading(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public ViewCallLoading(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    Paint dotPaint = new Paint();
    dotPaint.setStyle(Paint.Style.FILL);
    dotPaint.setAntiAlias(true);
    dotPaint.setDither(true);
    this.paint = dotPaint;
    TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.attrSet127);
    // Attribute index 0 is the radius; if it is not set it stays 0 and the dots are drawn with no
    // size.
    this.dotRadius = typedArray.getDimension(0, 0.0F);
    typedArray.recycle();
  }
  
  // Draws three dots around the centre; the dot matching the current phase is opaque white.
  @Override
  public void onDraw(Canvas canvas)
  {
    if (canvas != null) {
      canvas.translate(getMeasuredWidth() / 2.0F, getMeasuredHeight() / 2.0F);
    }
    // The dot centres share y = -r/2 and sit at x = -4r, -r/2 and 3r; with r = 10 that is -40, -5
    // and 30.
    Iterator iterator = new IntRange(0, 2).iterator();
    while (iterator.hasNext()) {
      switch (((IntIterator)iterator).nextInt())
      {
      case 2: 
        this.paint.setColor(this.phase % 3 == 2 ? Color.WHITE : Color.parseColor("#8cffffff"));
        if (canvas != null) {
          canvas.drawCircle(3 * this.dotRadius, -this.dotRadius / 2.0F, this.dotRadius, this.paint);
        }
        break;
      case 1: 
        this.paint.setColor(this.phase % 3 == 1 ? Color.WHITE : Color.parseColor("#8cffffff"));
        if (canvas != null) {
          canvas.drawCircle(-this.dotRadius / 2, -this.dotRadius / 2.0F, this.dotRadius, this.paint);
        }
        break;
      case 0: 
        this.paint.setColor(this.phase % 3 == 0 ? Color.WHITE : Color.parseColor("#8cffffff"));
        if (canvas != null) {
          canvas.drawCircle(-this.dotRadius * 4, -this.dotRadius / 2.0F, this.dotRadius, this.paint);
        }
      }
    }
    if (getVisibility() == 0) {
      // The next frame is posted, 200 ms later, only while the view is visible (0 is
      // View.VISIBLE); a hidden view stops the loop.
      postInvalidateDelayed(200L);
    }
    this.phase += 1;
  }
  
  @Override
  public void onVisibilityChanged(View changedView, int visibility)
  {
    super.onVisibilityChanged(changedView, visibility);
  }
}
