/*
 * Video player built on StandardGSYVideoPlayer with its own layout. It has a cover image loaded by
 * Glide, which is hidden once prepareVideo runs, and a start button icon that follows the play
 * state.
 */
package com.vallano.moment.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import app.res.ResourceIds
import com.bumptech.glide.Glide
import com.vallano.moment.R
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView

class MediaGsyPlayer : StandardGSYVideoPlayer {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun getLayoutId(): Int {
        return R.layout.media_gsy_player
    }

    override fun prepareVideo() {
        super.prepareVideo()
        findViewById<ImageView>(ResourceIds.ivCover).visibility = View.GONE
    }

    fun setCover(path: String) {
        Glide.with(context).load(path).into(findViewById<ImageView>(ResourceIds.ivCover))
    }

    /**
     * Shows the pause icon only while the state is playing and the play icon in every other state;
     * a start button that is not an ImageView is left unchanged.
     */
    override fun updateStartImage() {
        if (mStartButton is ImageView) {
            val imageView = mStartButton as ImageView
            if (mCurrentState == GSYVideoView.CURRENT_STATE_PLAYING) {
                imageView.setImageResource(R.drawable.video_click_pause_selector)
            } else {
                imageView.setImageResource(R.drawable.video_click_play_selector)
            }
        }
    }
}
