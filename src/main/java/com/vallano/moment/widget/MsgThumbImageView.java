/*
 * Loads message thumbnails through Glide into an image view and can clip them to a mask drawable:
 * the mask goes into an offscreen layer and the image is drawn over it through an SRC_IN paint.
 * loadImage records the URL, sets the mask and chooses a GIF request or a bitmap request. Bitmap
 * requests fall back to the raw URL on error, log failures of the first URL, and can post an
 * ImageLoadedEvent when the first URL is ready. An empty URL loads a placeholder instead.
 */
package com.vallano.moment.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.vallano.moment.R;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import app.event.ImageLoadedEvent;
import app.media2.TimedLogger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import org.greenrobot.eventbus.EventBus;

public class MsgThumbImageView
        extends AppCompatImageView {

    public static final Paint blendPaint = createPaint();
    public Drawable blendDrawable;
    public String loadPath = null;

    public MsgThumbImageView(Context context) {
        super(context);
    }

    public MsgThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MsgThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        return paint;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void setBlendDrawable(int drawableId) {
        if (drawableId != 0) {
            blendDrawable = this.getResources().getDrawable(drawableId);
        } else {
            blendDrawable = null;
        }
    }

    public final boolean isGif(String url) {
        // Plain, case-sensitive substring test: "a.gif?x=1" matches and "A.GIF" does not. url must
        // be non-null; loadImage reaches this only after its empty check.
        return url.contains(".gif");
    }

    public void loadImage(final String url,
                          final String raw,
                          final int width,
                          final int height,
                          final int drawable,
                          final boolean notify) {
        // Covers both null and "". The placeholder uses the drawable argument as its mask, and
        // loadPath keeps its previous value.
        if (TextUtils.isEmpty(url)) {
            this.loadPlaceholder(R.drawable.message_item_round_bg, drawable);
            return;
        }

        // Recorded before the load starts, so getLoadPath returns the requested URL while loading
        // and also after a failure.
        this.loadPath = url;
        this.setBlendDrawable(drawable);

        // The same rounded white shape serves as placeholder and error image in both branches.
        RequestOptions imageOptions = new RequestOptions().centerCrop().placeholder(R.drawable.shape_r_6_round_white).error(R.drawable.shape_r_6_round_white);

        // GIF requests get no error fallback and no listener, so raw and notify have no effect for
        // them.
        if (isGif(url)) {
            Glide.with(this.getContext()
                            .getApplicationContext())
                    .asGif()
                    .apply(imageOptions)
                    .load(url)
                    .into(MsgThumbImageView.this);
        } else {
            Glide.with(this.getContext()
                            .getApplicationContext())
                    .asBitmap()
                    .apply(imageOptions)
                    .load(url)
                    .error(Glide.with(this.getContext()).asBitmap().apply(imageOptions)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean b) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .load(raw))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean b) {
                            // Returning false lets Glide carry on with its own failure handling.
                            TimedLogger.logInfo("图片加载异常 : " + e.getMessage() + "  error URL: " + o, System.currentTimeMillis());
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Posted on the default EventBus only when notify is true; returning
                            // false still lets Glide set the bitmap into this view.
                            if (notify) {
                                // 发送一个成功加载的通知
                                EventBus.getDefault().post(new ImageLoadedEvent());
                            }
                            return false;
                        }
                    })
                    .into(MsgThumbImageView.this);
        }
    }


    public void loadPlaceholder(final int drawable, int resource) {
        // resource is the mask and drawable is the image to load; passing 0 as resource draws the
        // placeholder unmasked.
        this.setBlendDrawable(resource);

        Glide.with(this.getContext()
                        .getApplicationContext())
                .load(drawable)
                .into(this);


    }

    public String getLoadPath() {
        return loadPath;
    }

    @Override
    public boolean isOpaque() {
        // Masked drawing leaves transparent pixels, so the view never reports itself as opaque.
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (blendDrawable != null) {
            final int width = getWidth(), height = getHeight();
            int left = 0, top = 0;
            // The first layer holds the mask. The second, opened with blendPaint, keeps the image
            // only where the mask has coverage, and the two restores composite them back in that
            // order.
            canvas.saveLayer(
                    left, top, width, height,
                    null,
                    Canvas.ALL_SAVE_FLAG);

            if (blendDrawable != null) {
                blendDrawable.setBounds(left, top, width, height);
                blendDrawable.draw(canvas);
            }

            canvas.saveLayer(
                    0, 0, width, height, blendPaint,
                    Canvas.ALL_SAVE_FLAG);
            super.onDraw(canvas);

            canvas.restore();
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

}
