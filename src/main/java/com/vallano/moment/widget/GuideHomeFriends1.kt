/*
 * Three-step friends guide overlay. tvNext swaps the intro for the friends list, tvNextStep swaps
 * the list for the detail panel, and tvClose forwards its click to the listener stored by
 * setOnClickListener. The init block places the header, image and side bar relative to the status
 * bar height.
 */
package com.vallano.moment.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.media2.MediaHelper
import app.res.ResourceIds
import com.vallano.moment.R

class GuideHomeFriends1 @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BaseLayout(context, attrs, defStyleAttr) {
    @JvmField
    var clickListener: View.OnClickListener? = null

    override fun getLayoutId(): Int {
        return R.layout.layout_home_friends_guide_1
    }

    /**
     * Kept here rather than set on the view itself, so only tvClose clicks reach it.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        clickListener = listener
    }

    private fun dispatchClick(v: View) {
        clickListener?.onClick(v)
    }

    private fun showFriendsList(v: View) {
        findViewById<LinearLayout>(ResourceIds.ltHomeFriends).visibility = View.GONE
        findViewById<LinearLayout>(ResourceIds.ll_friends).visibility = View.VISIBLE
    }

    private fun showFriendsDetail(v: View) {
        findViewById<LinearLayout>(ResourceIds.ll_friends).visibility = View.GONE
        findViewById<RelativeLayout>(ResourceIds.rl).visibility = View.VISIBLE
    }

    init {
        var layoutParams = findViewById<RelativeLayout>(ResourceIds.ltUserInfo)
                .layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = MediaHelper.getStatusBarHeight(context)
        layoutParams = findViewById<ImageView>(ResourceIds.ivFriends)
                .layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = MediaHelper.getStatusBarHeight(context) +
                MediaHelper.dpToPx(context, 110f).toInt()
        // The side bar sits at the image's offset plus a share of the screen width scaled by
        // 110/743. On a 1080 px screen that share is 1080 * 110 / 743 = 159 px after truncation,
        // and it is added to the status bar height and 110dp.
        val layout2 = findViewById<SideBar>(ResourceIds.sideBarFoo)
                .layoutParams as RelativeLayout.LayoutParams
        layout2.topMargin = MediaHelper.getStatusBarHeight(context) +
                MediaHelper.dpToPx(context, 110f).toInt() +
                (MediaHelper.getScreenWidth(context) * 110f / 743).toInt()
        findViewById<TextView>(ResourceIds.tvClose).setOnClickListener { dispatchClick(it) }
        findViewById<TextView>(ResourceIds.tvNext).setOnClickListener { showFriendsList(it) }
        findViewById<TextView>(ResourceIds.tvNextStep).setOnClickListener { showFriendsDetail(it) }
    }
}
