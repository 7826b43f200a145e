package app.ui.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, int i) {
        super(context, i);
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int i, int i2, Paint.FontMetricsInt fontMetricsInt) {
        Rect bounds = getDrawable().getBounds();
        if (fontMetricsInt != null) {
            Paint.FontMetricsInt fontMetricsInt2 = paint.getFontMetricsInt();
            int i3 = fontMetricsInt2.bottom - fontMetricsInt2.top;
            // Reserves half the drawable height plus a quarter of the font height above the
            // baseline. Example: drawable 40 high, font 20 high gives ascent -25, descent 15.
            int i4 = (bounds.bottom - bounds.top) / 2;
            int i5 = i3 / 4;
            int i6 = i4 - i5;
            fontMetricsInt.ascent = -(i4 + i5);
            fontMetricsInt.top = fontMetricsInt.ascent;
            fontMetricsInt.bottom = i6;
            fontMetricsInt.descent = i6;
        }
        return bounds.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence charSequence, int i, int i2, float f, int i3, int i4, int i5, Paint paint) {
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        Drawable drawable = getDrawable();
        // i4 is the baseline; this is the midpoint between font ascent and descent, where the
        // drawable's centre is placed.
        int i6 = (((i4 + i4) + fontMetricsInt.ascent) + fontMetricsInt.descent) / 2;
        int i7 = drawable.getBounds().bottom;
        canvas.save();
        canvas.translate(f, i6 - (i7 / 2));
        drawable.draw(canvas);
        canvas.restore();
    }
}
