/*
 * Draws scrolling barrage text over a fixed pool of 30 BarrageItem lines. addBarrage queues text
 * and invalidates the view. Each onDraw paints the lines that hold text and hands the next queued
 * message to any finished line. It schedules another frame while some line still has text, so
 * drawing stops by itself once all lines are empty.
 */
package com.vallano.moment.widget.barrage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import app.chat.firstMatch
import app.widget.barrage.BarrageItem
import java.util.LinkedList
import java.util.Random

/**
 * 弹幕实现类
 */
class BarrageFloatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val mPaint = Paint()
    private val messageQueue: LinkedList<String> =
        LinkedList<String>()
    private val barrages: ArrayList<BarrageItem> =
        ArrayList<BarrageItem>()
    private val random: Random = Random()

    init {
        mPaint.isDither = true
        mPaint.isAntiAlias = true
        // Text size is 15 dp in pixels, for example 45 px at density 3.
        mPaint.textSize = 15 * context.resources.displayMetrics.density
        mPaint.color = Color.parseColor("#ffffff")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before the first size change the pool is empty, so nothing is drawn and queued text
        // waits.
        if(barrages.isEmpty()) return else {
            barrages.filter { it.title.isNotEmpty() }.forEach { it.draw(canvas, mPaint) }
            //新添加弹幕
            barrages.forEach {
                if (it.isFinished()) {
                    try {
                        // pop throws on an empty queue; the catch leaves that line finished until
                        // text arrives.
                        messageQueue.pop().apply { it.reset(this) }
                    } catch (e: Exception) {
                    }
                }
            }
            //只有在有弹幕时刷新
            if (barrages.firstMatch { !TextUtils.isEmpty(it.title) } != null){
                postInvalidateOnAnimation()
            }
        }
    }

    /** Queues a message; it flies in as soon as a line is free. */
    fun addBarrage(text: String) {
        messageQueue.add(text)
        invalidate()
    }

    /** Drops queued messages and empties every line. */
    fun clear() {
        messageQueue.clear()
        barrages.forEach { it.reset("") }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The width of one full-width character is passed to each line. The pool is rebuilt on
        // every size change, which drops lines in flight.
        val width = mPaint.measureText("哦")
        barrages.clear()
        for (i in 0..29) {
            barrages.add(BarrageItem("", w, h, random, width))
        }
    }
}
