/*
 * Draws a spinner of twelve rounded bars set 30 degrees apart around the centre of a square view,
 * with a bright head of five bars stepping one position per frame and every other bar in the
 * palest shade. onMeasure fixes the square side and the bar width and length. onDraw reads those
 * sizes to build the bar rectangle, paints one frame, advances frame and schedules the next draw
 * 50 ms later, so the animation keeps running for as long as the view keeps being drawn.
 */
package com.vallano.moment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class JuhuaLoading
        extends View {
    public int viewSize; // 这个view的总大小

    public int viewHeight; // 父容器传递过来的高度

    public Paint paint;
    public RectF dotRect;

    /**
     * Index of the bar that gets colors[0]; cycles through 0 to 11.
     */
    public int frame = 0;
    /**
     * Six shades of one colour, the first opaque and each later one with a lower alpha prefix;
     * index 5 is the resting shade.
     */
    public String[] colors = new String[]{
            "#4398FF",
            "#bf4398FF",
            "#a64398FF",
            "#594398FF",
            "#404398FF",
            "#264398FF"
    };

    public boolean auto = true;
    public int progress = 0;
    public int dotSize;
    public int dotLength;

    public JuhuaLoading(final Context context) {
        this(context, null);
    }

    public JuhuaLoading(final Context context,
                        final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JuhuaLoading(final Context context,
                        final AttributeSet attrs,
                        final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * 初始化画笔
     */
    public final void initPaint() {
        // 实例化画笔并打开抗锯齿
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStrokeCap(Paint.Cap.ROUND); // 设置线冒样式,为圆形样式
        this.paint.setStrokeJoin(Paint.Join.ROUND); // 设置绘制时各图形的结合方式,如平滑效果等
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (null == this.dotRect) {
            // Built once, on the first draw, from the sizes onMeasure stored: a bar centred
            // horizontally at the top edge. For viewSize 120 it spans 55 to 65 across and 0 to 30
            // down.
            this.dotRect = new RectF((this.viewSize - this.dotSize) / 2, 0, (this.viewSize + this.dotSize) / 2, this.dotLength);
        }
        for (int i = 0; i < 12; i++) {
            // d = i - frame picks the shade. d from 0 to 4 gives colors[d]. d from -11 to -8 wraps
            // to colors[d + 12], so the head continues past bar 11 onto bars 0 to 3. Every other d
            // gets colors[5]. With frame 10: bar 10 gets 0, bar 11 gets 1, bar 0 gets 2, bar 1
            // gets 3, bar 2 gets 4, bar 3 gets 5.
            if (i - this.frame < 5) {
                if (i - this.frame >= 0 && i - this.frame < 5) {
                    this.paint.setColor(Color.parseColor(this.colors[i - this.frame]));
                } else if (i - this.frame >= -7 && i - this.frame < 0) {
                    this.paint.setColor(Color.parseColor(this.colors[5]));
                } else if (i - this.frame >= -11 && i - this.frame < -7) {
                    this.paint.setColor(Color.parseColor(this.colors[i + 12 - this.frame]));
                }
            } else {
                this.paint.setColor(Color.parseColor(this.colors[5]));
            }
            // Rotation accumulates, so bar i sits at (i + 1) * 30 degrees; after twelve turns the
            // canvas is back at a full 360 degrees.
            canvas.rotate(30, this.viewSize / 2, this.viewSize / 2);
            canvas.drawRoundRect(this.dotRect, this.dotRect.bottom - this.dotRect.top, this.dotRect.bottom - this.dotRect.top, this.paint);
        }
        this.frame++;
        if (this.frame > 11) {
            this.frame = 0;
        }
        // Requests the next frame, so one full cycle of twelve frames takes about 600 ms.
        postInvalidateDelayed(50);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec,
                          final int heightMeasureSpec) {
        // 宽度模式
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // 高度模式
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // 计算父容器传递过来的宽度值大小
        this.viewSize = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec); // 计算父容器传递过来的高度值大小
        // 这里直接用长宽最小值
        this.viewSize = Math.min(this.viewSize, this.viewHeight);
        // Bar width is a twelfth of the side and bar length is three widths: a side of 120 gives
        // 10 by 30.
        this.dotSize = this.viewSize / 12;
        this.dotLength = dotSize * 3;

        this.setMeasuredDimension(this.viewSize, this.viewSize);
    }

    public void setAuto(final boolean auto) {
        this.auto = auto;
    }

    /**
     * 根据百分比设置动画进行到的进度
     *
     * @param percent 百分比,0.0f-1.0f
     */
    public void setCurrent(final float percent) {
        // Truncates toward zero: 0.5 gives 6, 0.99 gives 11, 1.0 gives 12.
        this.progress = (int) (12 * percent);
    }
}
