/*
 * Single-step guide overlay that places its user info block at a screen-width-derived offset below
 * the status bar and forwards only tvClose clicks to the stored listener.
 */
package com.vallano.moment.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.media2.MediaHelper
import app.res.ResourceIds
import com.vallano.moment.R

class GuideHomeUser @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BaseLayout(context, attrs, defStyleAttr) {
    @JvmField
    var clickListener: View.OnClickListener? = null

    override fun getLayoutId(): Int {
        return R.layout.layout_home_guide_user
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    private fun dispatchClick(v: View) {
        clickListener?.onClick(v)
    }

    init {
        // For a 1080 px screen at density 3: (1080 - 78) * 370 / 696 = 532.67, minus (1080 * 422 /
        // 750 - 153) = 454.68, gives 77.99. Adding a 63 px status bar and 231 px gives a margin of
        // 371.
        val rate = (MediaHelper.getScreenWidth(context) - MediaHelper.dpToPx(context, 26f)) * 370 / 696.0f - (MediaHelper.getScreenWidth(context) * 422 / 750.0f - MediaHelper.dpToPx(context, 51f))
        val layoutParams = findViewById<ImageView>(ResourceIds.ltUserInfo)
                .layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = (rate
                + MediaHelper.getStatusBarHeight(context)
                + MediaHelper.dpToPx(context, 77f)
                ).toInt()
        findViewById<TextView>(ResourceIds.tvClose).setOnClickListener { dispatchClick(it) }
    }
}
