/*
 * Draws sticky section headers over a RecyclerView for a subclass that supplies a title for each
 * adapter position. getItemOffsets reserves headerHeight above each row that starts a section, and
 * onDrawOver paints a band into that gap. It also paints a pinned band for the first titled child,
 * which the next section's band pushes upward. Both passes use startsSection, so the gaps and the
 * bands always agree.
 */
package app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Sticky section headers: a row whose title differs from the row before it gets a header band
 * above it, and the current section's band stays pinned to the top until the next one pushes it
 * up. A null title means no header.
 */
abstract class SectionDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val density = context.resources.displayMetrics.density
    /**
     * 28 dp converted to pixels. setHeaderHeight replaces it with raw pixels, and row offsets
     * change only on the next layout pass.
     */
    private var headerHeight = (28 * density).toInt()
    private val bgPaint = Paint().apply { color = Color.parseColor("#F5F8FF") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#333333")
        textSize = 13 * density
    }

    abstract fun getSectionTitle(position: Int): String?

    fun setHeaderColor(color: Int) {
        bgPaint.color = color
    }

    fun setHeaderHeight(height: Int) {
        headerHeight = height
    }

    /**
     * A section starts at position 0 or where the title changes. For example, titles A, A, B start
     * sections at 0 and 2. A null title never starts one.
     */
    private fun startsSection(position: Int): Boolean {
        val title = getSectionTitle(position) ?: return false
        return position == 0 || title != getSectionTitle(position - 1)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && startsSection(position)) {
            outRect.top = headerHeight
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        var pinnedDrawn = false
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val title = getSectionTitle(position) ?: continue
            if (!pinnedDrawn) {
                // The first visible row's section is pinned; the next section's band pushes it up.
                pinnedDrawn = true
                // The pinned band's bottom follows the row's top but never rises above
                // headerHeight, so the band stays fully visible after its first row scrolls off.
                var bottom = maxOf(headerHeight, child.top).toFloat()
                val next = parent.getChildAt(i + 1)
                if (next != null) {
                    val nextPosition = parent.getChildAdapterPosition(next)
                    if (nextPosition != RecyclerView.NO_POSITION && startsSection(nextPosition)) {
                        // Example with headerHeight 84: the pinned row's top is -50, so bottom
                        // starts at 84. The next section's row sits at 120, so its own band covers
                        // 36 to 120. bottom becomes min(84, 36) = 36, and the pinned band slides
                        // up as that row rises.
                        bottom = minOf(bottom, (next.top - headerHeight).toFloat())
                    }
                }
                drawHeader(c, left, right, bottom, title)
            } else if (startsSection(position)) {
                drawHeader(c, left, right, child.top.toFloat(), title)
            }
        }
    }

    private fun drawHeader(c: Canvas, left: Float, right: Float, bottom: Float, title: String) {
        c.drawRect(left, bottom - headerHeight, right, bottom, bgPaint)
        val fm = textPaint.fontMetrics
        // Centres the text vertically. ascent is negative, so subtracting (ascent + descent) / 2
        // moves the baseline down until the glyphs' middle meets the band's middle.
        val baseline = bottom - headerHeight / 2f - (fm.ascent + fm.descent) / 2f
        c.drawText(title, left + 16 * density, baseline, textPaint)
    }
}
