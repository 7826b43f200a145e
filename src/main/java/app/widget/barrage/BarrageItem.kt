package app.widget.barrage

import android.graphics.Canvas
import android.graphics.Paint
import java.util.Random

/**
 * One danmaku line: it enters at the right edge on a random row and moves left at a random speed
 * each frame; once it has fully left the view its title is cleared. An item with an empty title
 * is idle and counts as finished, so reset can give it the next message.
 */
class BarrageItem(
    title: String,
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val random: Random,
    private val charWidth: Float
) {
    var title: String = title
        private set
    private var x = 0f
    private var y = 0f
    private var speed = 0f

    init {
        reset(title)
    }

    fun reset(title: String) {
        this.title = title
        x = viewWidth.toFloat()
        val rowHeight = charWidth * 1.5f
        val rows = maxOf(1, ((viewHeight - rowHeight) / rowHeight).toInt())
        y = rowHeight * (1 + random.nextInt(rows))
        speed = charWidth / 8f * (1 + random.nextInt(3))
    }

    fun isFinished(): Boolean = title.isEmpty()

    fun draw(canvas: Canvas, paint: Paint) {
        if (title.isEmpty()) return
        canvas.drawText(title, x, y, paint)
        x -= speed
        if (x + paint.measureText(title) < 0f) title = ""
    }
}
