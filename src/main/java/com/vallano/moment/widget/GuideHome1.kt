/*
 * Full-screen guide overlay whose layout is pushed below the status bar; only its close text
 * reports clicks to the listener given to setOnClickListener.
 */
package com.vallano.moment.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.media2.MediaHelper
import app.res.ResourceIds
import com.vallano.moment.R

class GuideHome1 @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BaseLayout(context, attrs, defStyleAttr) {
    @JvmField
    var clickListener: OnClickListener? = null

    override fun getLayoutId(): Int {
        return R.layout.layout_home_guide_1
    }

    /**
     * Stores the listener instead of registering it on this view, so taps elsewhere on the overlay
     * never reach it.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    private fun dispatchClick(v: View) {
        clickListener?.onClick(v)
    }

    init {
        // These lookups run after the BaseLayout constructor; the casts require the views' parents
        // to give them LinearLayout and FrameLayout params.
        val layoutParams = findViewById<RelativeLayout>(ResourceIds.ltUserInfo)
                .layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = MediaHelper.getStatusBarHeight(context)
        val imageParams = findViewById<ImageView>(ResourceIds.ivHomeGuide)
                .layoutParams as FrameLayout.LayoutParams
        imageParams.topMargin = MediaHelper.getStatusBarHeight(context) +
                MediaHelper.dpToPx(context, 44f).toInt()
        findViewById<TextView>(ResourceIds.tvClose).setOnClickListener { dispatchClick(it) }
    }
}
