package lib.base.app.ui.keyboard

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches the visible frame of rootView's window and reports the soft keyboard as shown (with its
 * height in px) when more than a quarter of the window is covered, and hidden when it goes away.
 * blockingKeyboard is handed on to the listeners as is: whether the keyboard lies over the window
 * instead of resizing it.
 */
class WindowInsetsHelper(private val rootView: View, private val blockingKeyboard: Boolean) :
    ViewTreeObserver.OnGlobalLayoutListener {

    interface InsetsListener {
        fun onKeyboardShown(height: Int, isBlockingKeyboard: Boolean)

        fun onKeyboardHidden()
    }

    private val listeners = ArrayList<InsetsListener>()
    private var shown = false

    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun addListener(listener: InsetsListener) {
        listeners.add(listener)
    }

    override fun onGlobalLayout() {
        val frame = Rect()
        rootView.getWindowVisibleDisplayFrame(frame)
        val total = rootView.rootView.height
        val covered = total - frame.bottom
        if (!shown && covered > total / 4) {
            shown = true
            listeners.forEach { it.onKeyboardShown(covered, blockingKeyboard) }
        } else if (shown && covered <= total / 4) {
            shown = false
            listeners.forEach { it.onKeyboardHidden() }
        }
    }
}
