/*
 * Draws a filled dot and up to two concentric 90-degree arcs to its right; step sets how many arcs
 * show. setPlaying starts or stops a tick that is posted every 300ms and cycles step through 0, 1
 * and 2. Attaching re-posts the tick and detaching removes it, so it runs only while the view is
 * on a window and playing.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Voice-message wave: a dot and two arcs. While playing, the arcs appear one after another in a
 * loop; when stopped, all three show.
 */
public class PlayVoiceWaveView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private boolean playing;
    /**
     * Number of arcs drawn, from 0 to 2. The value 2 is the full, idle look.
     */
    private int step = 2;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Starting from 0, the view shows one arc after 300ms, two after 600ms and none after
            // 900ms.
            step = (step + 1) % 3;
            invalidate();
            postDelayed(this, 300);
        }
    };

    public PlayVoiceWaveView(Context context) {
        this(context, null);
    }

    public PlayVoiceWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#202020"));
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setPlaying(boolean playing) {
        if (this.playing == playing) {
            return;
        }
        this.playing = playing;
        // Clearing any pending tick before posting keeps at most one in the queue.
        removeCallbacks(tick);
        if (playing) {
            step = 0;
            postDelayed(tick, 300);
        } else {
            step = 2;
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A tick removed on detach is restarted here if playback is still on.
        if (playing) {
            removeCallbacks(tick);
            postDelayed(tick, 300);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float cy = h / 2f;
        // Arc spacing is a third of the shorter side. In a 60x30 view, unit is 10, the dot's
        // radius is 2.5 and the arcs' radii are 10 and 20.
        float unit = Math.min(getWidth(), getHeight()) / 3f;
        float left = getPaddingLeft();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(left + unit / 3f, cy, unit / 4f, paint);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 1; i <= step; i++) {
            float r = unit * i;
            arc.set(left + unit / 3f - r, cy - r, left + unit / 3f + r, cy + r);
            // Sweeps from -45 to 45 degrees, the right-facing quarter around the dot.
            canvas.drawArc(arc, -45, 90, false, paint);
        }
    }
}
