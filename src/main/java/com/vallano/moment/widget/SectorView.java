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
    private int progress;
    private boolean fileExist;

    public SectorView(Context context) {
        this(context, null);
    }

    public SectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x99000000);
    }

    /** Progress in percent, 0 to 100. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setFileExist(boolean fileExist) {
        this.fileExist = fileExist;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fileExist || progress >= 100) {
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        oval.set((getWidth() - size) / 2f, (getHeight() - size) / 2f, (getWidth() + size) / 2f, (getHeight() + size) / 2f);
        float done = 360f * progress / 100f;
        canvas.drawArc(oval, -90 + done, 360 - done, true, paint);
    }
}
