/*
 * An image view that can clip its image to the shape of a mask drawable. When a mask is set,
 * onDraw paints the mask into an offscreen layer and then draws the image in a second layer
 * composited with the shared SRC_IN paint, so the image shows only where the mask has coverage.
 * With no mask it draws normally.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MsgImageView extends AppCompatImageView {

    /**
     * Shared by every instance; SRC_IN keeps incoming pixels only where the layer below is
     * non-transparent.
     */
    public static final Paint blendPaint = createPaint();
    public Drawable blendDrawable;
    public String loadPath = null;

    public MsgImageView(Context context) {
        super(context);
    }

    public MsgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MsgImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        return paint;
    }

    private void setBlendDrawable(int drawableId) {
        // 0 clears the mask and returns onDraw to plain drawing.
        if (drawableId != 0) {
            blendDrawable = this.getResources()
                    .getDrawable(drawableId);
        } else {
            blendDrawable = null;
        }
    }

    public String getLoadPath() {
        return loadPath;
    }

    @Override
    public boolean isOpaque() {
        // Reports non-opaque because masked drawing leaves transparent pixels outside the mask.
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (blendDrawable != null) {
            final int width = getWidth(), height = getHeight();
            int left = 0, top = 0;
            canvas.saveLayer(left, top, width, height, null, Canvas.ALL_SAVE_FLAG);

            if (blendDrawable != null) {
                blendDrawable.setBounds(left, top, width, height);
                blendDrawable.draw(canvas);
            }

            canvas.saveLayer(0, 0, width, height, blendPaint, Canvas.ALL_SAVE_FLAG);
            super.onDraw(canvas);

            // The two restores pop the two saveLayer calls: the first composites the image onto
            // the mask, and the second puts the result onto the view's canvas.
            canvas.restore();
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

}
