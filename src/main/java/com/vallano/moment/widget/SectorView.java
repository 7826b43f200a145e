/*
 * Draws a translucent black pie over the undownloaded share of a centred circle. setProgress
 * clamps and stores the fraction, and setFileExist stores a flag; both redraw. onDraw draws
 * nothing when the flag is set or progress has reached 1.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download-progress veil over a file icon: a translucent pie covers the part not yet downloaded.
 * Nothing is drawn once the file exists.
 */
public class SectorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private boolean fileExist;

    public SectorView(Context context) {
        this(context, null);
    }

    public SectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x99000000);
    }

    /** Downloaded fraction, 0 to 1. */
    public void setProgress(float progress) {
        // Clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void setFileExist(boolean fileExist) {
        this.fileExist = fileExist;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fileExist || progress >= 1f) {
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        // The largest square centred in the view, so the pie stays circular in a wide or tall
        // view.
        oval.set((getWidth() - size) / 2f, (getHeight() - size) / 2f, (getWidth() + size) / 2f, (getHeight() + size) / 2f);
        float done = 360f * progress;
        // The covered sector starts where the done part ends. At progress 0.25 it starts at 0
        // degrees, three o'clock, and sweeps 270 degrees round to twelve.
        canvas.drawArc(oval, -90 + done, 360 - done, true, paint);
    }
}
