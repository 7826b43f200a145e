/*
 * An ImageSpan that centres its drawable vertically on the surrounding text. getSize reserves line
 * height around the drawable and returns its width. draw places the drawable's centre midway
 * between the font's ascent and descent at the current baseline.
 */
package app.ui.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        Rect bounds = getDrawable().getBounds();
        if (fontMetricsInt != null) {
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            int fontHeight = fontMetrics.bottom - fontMetrics.top;
            int halfDrawableHeight = (bounds.bottom - bounds.top) / 2;
            int quarterFontHeight = fontHeight / 4;
            // Take a 40-pixel drawable and a 32-pixel font: half is 20 and quarter is 8. Ascent
            // and top become -28, descent and bottom become 12, giving a 40-pixel span raised by a
            // quarter of the font height.
            int descent = halfDrawableHeight - quarterFontHeight;
            fontMetricsInt.ascent = -(halfDrawableHeight + quarterFontHeight);
            fontMetricsInt.top = fontMetricsInt.ascent;
            fontMetricsInt.bottom = descent;
            fontMetricsInt.descent = descent;
        }
        // bounds.right is the width only when the drawable's left bound is 0.
        return bounds.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        Drawable drawable = getDrawable();
        // y is the baseline; this is the midpoint between font ascent and descent, where the
        // drawable's centre is placed.
        int centerY = (((y + y) + fontMetricsInt.ascent) + fontMetricsInt.descent) / 2;
        int drawableHeight = drawable.getBounds().bottom;
        canvas.save();
        // bounds.bottom serves as the height, which assumes a top bound of 0; the shift puts the
        // drawable's top half its height above centerY.
        canvas.translate(x, centerY - (drawableHeight / 2));
        drawable.draw(canvas);
        canvas.restore();
    }
}
