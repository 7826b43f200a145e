/*
 * Two-step live guide overlay: tvNext hides the intro and shows the detail block and its image,
 * while tvClose forwards its click to the listener stored by setOnClickListener. The init block
 * offsets the header, the user info block and the image by the status bar height plus fixed dp
 * amounts.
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

class GuideHomeLive @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BaseLayout(context, attrs, defStyleAttr) {
    @JvmField
    var clickListener: View.OnClickListener? = null

    override fun getLayoutId(): Int {
        return R.layout.layout_home_guide_live_1
    }

    /**
     * Stored rather than set on this view, so only tvClose clicks reach it.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        clickListener = listener
    }

    private fun dispatchClick(v: View) {
        clickListener?.onClick(v)
    }

    private fun showLivePanel(v: View) {
        findViewById<LinearLayout>(ResourceIds.ltLiveIntro).visibility = View.GONE
        findViewById<LinearLayout>(ResourceIds.ltLiveDetail).visibility = View.VISIBLE
        findViewById<ImageView>(ResourceIds.ivLive).visibility = View.VISIBLE
    }

    init {
        var layoutParams = findViewById<ImageView>(ResourceIds.ltUserInfo)
                .layoutParams as LinearLayout.LayoutParams
        // The sum is truncated once, after the float dp value is added to the status bar height.
        layoutParams.topMargin = (MediaHelper.getStatusBarHeight(context)
                + MediaHelper.dpToPx(context, 201f)
                ).toInt()
        layoutParams = findViewById<RelativeLayout>(ResourceIds.ltLiveInfo)
                .layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = MediaHelper.getStatusBarHeight(context)
        // This cast needs ivLive's parent to give it FrameLayout params, while the two blocks
        // above need LinearLayout params.
        val imageParams = findViewById<ImageView>(ResourceIds.ivLive)
                .layoutParams as FrameLayout.LayoutParams
        imageParams.topMargin = MediaHelper.getStatusBarHeight(context) +
                MediaHelper.dpToPx(context, 45f).toInt()
        findViewById<TextView>(ResourceIds.tvClose).setOnClickListener { dispatchClick(it) }
        findViewById<TextView>(ResourceIds.tvNext).setOnClickListener { showLivePanel(it) }
    }
}
