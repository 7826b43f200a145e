/*
 * Draws a scan frame: four corner brackets and a horizontal bar that sweeps down and back up. A
 * ValueAnimator started in init writes progress and posts a redraw on each frame. onDraw turns
 * progress and the size saved in onSizeChanged into the bar's y position. An attach listener
 * cancels the animator on detach and restarts it on reattach.
 */
package com.vallano.zxing.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.animation.ValueAnimator

/**
 * 扫描效果截取查找
 */
class FindView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var progress = 0f
    private var viewWidth = 0
    private var viewHeight = 0
    private var mDensity = 0f
    private val mPaint = Paint()
    override fun onDraw(canvas: Canvas?) {
        // Each bracket arm is 16 dp long, for example 48 px at density 3, and all four brackets
        // are stroked in one path.
        val path = Path()
        path.moveTo(mDensity * 16, 0f)
        path.lineTo(0f, 0f)
        path.lineTo(0f, mDensity * 16)
        path.moveTo(viewWidth - mDensity * 16, 0f)
        path.lineTo(viewWidth.toFloat(), 0f)
        path.lineTo(viewWidth.toFloat(), mDensity * 16)
        path.moveTo(viewWidth.toFloat(), viewHeight - mDensity * 16)
        path.lineTo(viewWidth.toFloat(), viewHeight.toFloat())
        path.lineTo(viewWidth - mDensity * 16, viewHeight.toFloat())
        path.moveTo(mDensity * 16, viewHeight.toFloat())
        path.lineTo(0f, viewHeight.toFloat())
        path.lineTo(0f, viewHeight - 16 * mDensity)
        canvas?.drawPath(path, mPaint)
        // The 2 px bar is drawn downward from its y, except at the very bottom, where it is drawn
        // upward so it stays inside the view. With height 400, that gives 200..202 at progress 0.5
        // and 398..400 at 1.
        if (progress == 1f) {
            canvas?.drawRect(2f, viewHeight * progress - 2, viewWidth - 2f, viewHeight * progress, mPaint)
        } else {
            canvas?.drawRect(2f, viewHeight * progress, viewWidth - 2f, viewHeight * progress + 2, mPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
    }

    init {
        mDensity = context.resources.displayMetrics.density
        mPaint.isAntiAlias = true //抗锯齿
        mPaint.isDither = true
        mPaint.color = Color.parseColor("#7AD522") //颜色
        mPaint.style = Paint.Style.STROKE //只描边
        // The STROKE style also applies to the bar, so the bar is outlined with this width.
        mPaint.strokeWidth = 5f
        // Each pass from 0 to 1 takes 2400 ms at a linear pace. The mode and count below set it
        // going back and forth without end from construction; it stops while the view is off
        // the window.
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(2400)
        animator.setRepeatMode(2) //动画的重复模式：往返
        animator.setRepeatCount(-1) //动画循环播放
        animator.setInterpolator(LinearInterpolator())  //线性
        animator.addUpdateListener { valueAnimator: ValueAnimator ->
            progress = valueAnimator.animatedValue as Float
            // postInvalidate queues the redraw on the UI thread.
            postInvalidate() //获取动画的过程值，刷新view绘制的效果
        }
        animator.start()
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The check avoids restarting an animator that is already running, as on the first
                // attach right after init started it.
                if (!animator.isStarted) animator.start()
            }

            override fun onViewDetachedFromWindow(v: View) {
                animator.cancel()
            }
        })
    }
}
