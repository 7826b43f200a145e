/*
 * Draws a read-only 3x3 dot preview of a LockPatternView pattern. setIndicator marks each cell's
 * index in lit and asks for a redraw, and onDraw colors all nine dots from those flags. reset runs
 * the same path with null.
 */
package com.vallano.moment.widget.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/** Small 3x3 preview of a gesture pattern: dots in the pattern are filled blue, others grey. */
public class LockPatternIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indexed as Cell.getIndex gives it (row * 3 + column), so 0 is the top-left dot and 8 the
     * bottom-right.
     */
    private final boolean[] lit = new boolean[9];

    public LockPatternIndicator(Context context) {
        this(context, null);
    }

    public LockPatternIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicator(List<? extends LockPatternView.Cell> pattern) {
        // Cleared first so dots from an earlier, longer pattern do not stay lit; a null list
        // leaves all nine off.
        java.util.Arrays.fill(lit, false);
        if (pattern != null) {
            for (LockPatternView.Cell cell : pattern) {
                lit[cell.getIndex()] = true;
            }
        }
        invalidate();
    }

    public void reset() {
        setIndicator(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Square cells come from the shorter side and the grid is centered: a 300x200 view gives
        // size 66.7, left 50, top 0.
        float size = Math.min(getWidth(), getHeight()) / 3f;
        float left = (getWidth() - size * 3) / 2f;
        float top = (getHeight() - size * 3) / 2f;
        for (int i = 0; i < 9; i++) {
            paint.setColor(lit[i] ? Color.parseColor("#439DFC") : Color.parseColor("#D5D8DD"));
            // Dot i sits at column i % 3 and row i / 3 with a quarter-cell radius; i = 5 is column
            // 2, row 1.
            canvas.drawCircle(left + size * (i % 3) + size / 2f, top + size * (i / 3) + size / 2f, size / 4f, paint);
        }
    }
}
