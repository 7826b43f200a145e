/*
 * Draws LETTERS in equal rows down the view and maps each touch to a row by its y position. chosen
 * holds the row under the finger and changes only when the finger enters another row, which is
 * when the listener and hint view are told. It resets to -1 when the finger lifts or the gesture
 * is cancelled. Both the listener and the hint view are optional.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A-Z index bar ("@" first, "#" last). Touching a letter reports it and shows it in the hint
 * TextView; lifting the finger hides the hint and reports the last letter once more.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);

        /** The finger left the bar; s is the last letter touched. */
        default void onUpEvent(String s) {
        }
    }

    private static final String[] LETTERS = {"@", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView hintView;
    /**
     * Index into LETTERS of the highlighted row, or -1 when no finger is down.
     */
    private int chosen = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setTextView(TextView hintView) {
        this.hintView = hintView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.parseColor("#439DFC") : Color.parseColor("#666666"));
            // Centres the text vertically in its row by shifting the baseline by half of ascent
            // plus descent.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Row from the touch position: in a 560px bar each of the 28 rows is 20px, so y 45 gives
        // row 2, "B".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // Clamped because a drag can leave the bar, giving a negative y or one past its height.
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (hintView != null) {
                hintView.setVisibility(INVISIBLE);
            }
            // Sent only if a row was chosen during this gesture, and with that row's letter.
            if (listener != null && chosen >= 0) {
                listener.onUpEvent(LETTERS[chosen]);
            }
            chosen = -1;
            invalidate();
            return true;
        }
        // Further moves inside the same row report nothing.
        if (index != chosen) {
            chosen = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (hintView != null) {
                hintView.setText(LETTERS[index]);
                hintView.setVisibility(VISIBLE);
            }
            invalidate();
        }
        // Every event is consumed, so the bar keeps receiving the rest of the gesture.
        return true;
    }
}
