/*
 * Plays one video full screen in a GSY player. initData resolves the source and starts playback,
 * the back button finishes, and onDestroy releases the player.
 */
package com.vallano.moment.module.chat

import android.widget.ImageView
import app.download.AvatarUrlHelper
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct

/**
 * Plays one video full screen: the "video" extra is a local path or a (relative or full) URL.
 */
class ShowVideoActivity : BaseAct() {
    private val player by lazy { findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer) }

    override fun getLayoutId(): Int = R.layout.activity_show_video

    override fun initViews() {}

    override fun initData() {
        // Without the extra, the activity closes before the player is set up.
        val video = intent.getStringExtra("video") ?: return finish()
        // A path starting with / plays as a local file; anything else goes through
        // AvatarUrlHelper.buildUrl.
        val url = if (video.startsWith("/")) video else AvatarUrlHelper.buildUrl(video)
        player.setUp(url, true, "")
        player.startPlayLogic()
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
