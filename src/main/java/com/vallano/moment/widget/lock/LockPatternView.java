/*
 * Turns touches on a 3x3 grid into an ordered list of cells and draws it. ACTION_DOWN resets the
 * grid and starts drawing, ACTION_MOVE adds each newly hit dot, and ACTION_UP hands the listener a
 * copy of the list. pattern and used hold the same cells and are always cleared together. The
 * caller then picks the color with setPattern and removes the drawing with resetPattern,
 * clearPattern or clearPatternDelayed.
 */
package com.vallano.moment.widget.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 3x3 gesture-lock grid. Dragging across dots builds the pattern; lifting the finger reports it.
 * DisplayMode.ERROR draws the pattern in red until it is cleared.
 */
public class LockPatternView extends View {

    public enum DisplayMode { DEFAULT, ERROR }

    /** One dot of the grid; index is row * 3 + column (0 to 8). Instances are shared, one per dot. */
    public static final class Cell {
        /**
         * Built once for the nine positions; the constructor is private, so these are the only
         * Cell objects and cells can be compared by identity.
         */
        private static final Cell[] CELLS = new Cell[9];

        static {
            for (int i = 0; i < 9; i++) {
                CELLS[i] = new Cell(i / 3, i % 3);
            }
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * row and column are each expected in 0..2. The same shared instance is returned on every
         * call.
         */
        public static Cell of(int row, int column) {
            return CELLS[row * 3 + column];
        }

        public int getIndex() {
            return row * 3 + column;
        }

        @Override
        public String toString() {
            return "Cell(" + row + "," + column + ")";
        }
    }

    public interface OnPatternListener {
        default void onPatternStart() {
        }

        default void onPatternCleared() {
        }

        void onPatternDetected(List<Cell> pattern);
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Cell> pattern = new ArrayList<>();
    /**
     * Parallel to pattern, indexed by getIndex, so add can reject an already-used dot without
     * searching the list.
     */
    private final boolean[] used = new boolean[9];
    private DisplayMode mode = DisplayMode.DEFAULT;
    private OnPatternListener listener;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. It gates the adds on ACTION_MOVE and
     * the trailing line in onDraw.
     */
    private boolean drawing;
    /**
     * The latest touch point, stored on every event so onDraw can run the trailing line to the
     * finger.
     */
    private float touchX;
    private float touchY;

    /**
     * Kept as one instance so removeCallbacks can cancel a clear that is still pending.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp converted to pixels, so the line has the same physical width on every screen
        // density.
        linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the color used for lines and picked dots; the cells themselves stay as they
     * are.
     */
    public void setPattern(DisplayMode mode) {
        this.mode = mode;
        invalidate();
    }

    /** Clears the drawn pattern without telling the listener. */
    public void resetPattern() {
        // Cancels a pending delayed clear so it cannot wipe a pattern the user starts drawing
        // afterwards.
        removeCallbacks(clearRunnable);
        pattern.clear();
        java.util.Arrays.fill(used, false);
        mode = DisplayMode.DEFAULT;
        drawing = false;
        invalidate();
    }

    /**
     * Same as resetPattern, but the listener also gets onPatternCleared.
     */
    public void clearPattern() {
        resetPattern();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    public void clearPatternDelayed(long delayMillis) {
        // Removing before posting means only the latest call's delay counts.
        removeCallbacks(clearRunnable);
        postDelayed(clearRunnable, delayMillis);
    }

    private float cellSize() {
        // A third of the shorter side of the padded content area, so cells stay square.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        float size = cellSize();
        // Centers the three cells inside the padding. Width 360, height 300 and no padding give
        // size 100, left 30, and centerX(1) = 30 + 100 + 50 = 180.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size * 3) / 2f;
        return left + size * column + size / 2f;
    }

    private float centerY(int row) {
        float size = cellSize();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size * 3) / 2f;
        return top + size * row + size / 2f;
    }

    private Cell hit(float x, float y) {
        // The hit radius is a third of a cell, so two neighbouring circles (centers one cell
        // apart) never overlap and at most one dot matches.
        float radius = cellSize() / 3f;
        for (int i = 0; i < 9; i++) {
            Cell cell = Cell.CELLS[i];
            float dx = x - centerX(cell.column);
            float dy = y - centerY(cell.row);
            if (dx * dx + dy * dy <= radius * radius) {
                return cell;
            }
        }
        return null;
    }

    private void add(Cell cell) {
        // Skips misses and dots already in the pattern, so each dot appears at most once and the
        // list holds at most nine cells.
        if (cell == null || used[cell.getIndex()]) {
            return;
        }
        used[cell.getIndex()] = true;
        pattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled view pass the touch on instead of consuming it.
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Resets quietly (no onPatternCleared) and cancels any pending delayed clear
                // before onPatternStart is called.
                resetPattern();
                if (listener != null) {
                    listener.onPatternStart();
                }
                drawing = true;
                add(hit(touchX, touchY));
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    add(hit(touchX, touchY));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    if (listener != null) {
                        // A copy, wrapped so it cannot be changed, so the listener's list is not
                        // altered by later touches or resets. The drawn pattern stays on screen
                        // until it is cleared.
                        listener.onPatternDetected(Collections.unmodifiableList(new ArrayList<>(pattern)));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                // Unlike ACTION_DOWN, a cancel tells the listener the pattern was cleared.
                clearPattern();
                break;
            default:
                break;
        }
        // Redraws after every event so the trailing line follows the finger.
        invalidate();
        // Consuming ACTION_DOWN is what makes the view receive the MOVE and UP events that follow.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = mode == DisplayMode.ERROR ? Color.parseColor("#FF433B") : Color.parseColor("#439DFC");
        float size = cellSize();
        linePaint.setColor(color);
        // One segment for each pair of consecutive cells, in the order the cells were picked;
        // fewer than two cells draw none.
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1);
            Cell b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), linePaint);
        }
        // The segment from the last picked dot to the finger is drawn only while a drag is in
        // progress.
        if (drawing && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            Cell cell = Cell.CELLS[i];
            dotPaint.setColor(used[i] ? color : Color.parseColor("#D5D8DD"));
            // Picked dots are drawn at a fifth of a cell and others at an eighth, so the pattern
            // stands out.
            canvas.drawCircle(centerX(cell.column), centerY(cell.row), used[i] ? size / 5f : size / 8f, dotPaint);
        }
    }
}
