/*
 * Displays one collected message on a detail screen, showing one of several hidden layout sections
 * according to the message's content_type and filling it from content and remark. initData reads
 * the MsgBean from the "data" intent extra and keeps it in message. The click handlers in the
 * companion object later read it through the activity passed to them. Voice playback runs through
 * a lazily built AudioPlayer whose listener drives the wave view; earpiece-state changes restart
 * it and onStop halts it. The More menu forwards, edits, copies, deletes or saves the message, and
 * delete also removes the database row, posts a MsgDeleteEvent and closes the screen.
 */
package com.vallano.moment.module.user.userInfo.collection

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import com.alibaba.fastjson.JSON
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseSensorActivity
import com.vallano.moment.db.DbDao
import app.dialog.CollectionDialog
import app.dialog.DeleteFriendsDialog
import com.vallano.moment.entity.msg.MsgBean
import app.event.MsgDeleteEvent
import app.download.AvatarUrlHelper
import app.shared.common.listener.PlaybackListener
import com.vallano.moment.module.chat.FileBrowserActivity
import com.vallano.moment.module.chat.ForwardActivity
import com.vallano.moment.module.chat.ShowPicActivity
import com.vallano.moment.module.chat.ShowVideoActivity
import app.net.UrlChecker
import app.media2.AudioPlayer
import app.media2.MediaHelper
import app.media2.PrefsUtil
import com.vallano.moment.widget.CustomRoundImageView
import com.vallano.moment.widget.EmojiTextView
import com.vallano.moment.widget.PlayVoiceWaveView
import com.vallano.moment.widget.RectRelativeView
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import java.io.File
import app.chat.readExifRotation
import app.chat.getAudioCachePath
import app.chat.downloadVoiceIfMissing
import app.download.saveImage
import app.download.downloadFile

/**
 * Shows one collected message, choosing the view from content_type. It registers on EventBus in
 * initData and unregisters in onDestroy, so it receives MsgDeleteEvent only while it exists.
 */
class CollectionDetailsActivity : BaseSensorActivity() {

    /**
     * Built on first access, which can be onStop or isEarModeForced as well as a play tap. All
     * three callbacks look up the same wave view: prepared starts its animation, and both stopped
     * and completion end it.
     */
    private val audioPlayer: AudioPlayer by lazy {
        AudioPlayer(this).apply {

            setListener(object : PlaybackListener {
                override fun onStopped() {
                    findViewById<PlayVoiceWaveView>(R.id.chat_msg_right_voice_wave).setPlaying(false)
                }

                override fun onPrepared() {
                    findViewById<PlayVoiceWaveView>(R.id.chat_msg_right_voice_wave).setPlaying(true)
                }

                override fun onCompletion() {
                    findViewById<PlayVoiceWaveView>(R.id.chat_msg_right_voice_wave).setPlaying(false)
                }

            })
        }
    }
    /**
     * Set only in initData when the "data" extra is present. If it stays null, every handler
     * guarded by message?.let does nothing. onDeleteEvent rewrites its content in place.
     */
    private var message: MsgBean? = null

    override fun getLayoutId(): Int =
        R.layout.activity_collection_details

    override fun initViews() {}

    /**
     * Each listener hands the activity to a companion function, so those functions reach views and
     * state through that parameter rather than through this.
     */
    override fun initListeners() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { onBackClick(this, it) }
        findViewById<ImageView>(R.id.btnMore).setOnClickListener { onMoreClick(this, it) }
        findViewById<CardView>(R.id.cardVideo).setOnClickListener { onVideoClick(this, it) }
        findViewById<RelativeLayout>(R.id.rlFile).setOnClickListener { onFileClick(this, it) }
        findViewById<RelativeLayout>(R.id.rlPlay).setOnClickListener { onPlayClick(this, it) }
        findViewById<CustomRoundImageView>(R.id.ivImage).setOnClickListener { onPictureClick(this, it) }
        findViewById<SubsamplingScaleImageView>(R.id.scaleImageView).setOnClickListener { onScaledPictureClick(this, it) }
    }

    override fun initData() {
        // Registration here pairs with the unregister in onDestroy. If the extra is missing, no
        // content section is made visible and the screen shows only its fixed chrome.
        EventBus.getDefault().register(this)
        intent.getParcelableExtra<MsgBean>("data")?.let {
            message = it
            when (it.content_type) {
                "txt" -> {
                    findViewById<EmojiTextView>(R.id.tvContent).apply {
                        visibility = View.VISIBLE
                        findViewById<EmojiTextView>(R.id.tvContent).setEmojiText(it.content)
                    }
                }
                "img" -> {
                    findViewById<FrameLayout>(R.id.flImg).visibility = View.VISIBLE
                    // The match ignores case and can occur anywhere in content, so "a.GIF?x=1"
                    // counts as a GIF. GIFs load straight into the round image view with
                    // placeholder(0), which sets no placeholder resource.
                    if (it.content.contains(".gif", true)) {
                        Glide.with(this).applyDefaultRequestOptions(
                            RequestOptions().placeholder(0)
                        )
                            .load(AvatarUrlHelper.buildUrl(it.content))
                            .into(findViewById<CustomRoundImageView>(R.id.ivImage))
                    } else {
                        val path: String
                        // localAudioPath is used only when it is non-empty and http or https;
                        // otherwise content is used. onPictureClick and onScaledPictureClick apply
                        // the same rule, so the viewer opens the source that was displayed here.
                        if (!TextUtils.isEmpty(it.localAudioPath) && UrlChecker.Companion.isHttpOrHttps(it.localAudioPath))
                            path = it.localAudioPath
                        else
                            path = it.content
                        // The picture is first fetched as a file through preload, with no target
                        // view. The listener then picks the view that shows it. Returning false
                        // from both callbacks leaves Glide's normal handling in place.
                        Glide.with(this).applyDefaultRequestOptions(RequestOptions())
                            .asFile()
                            .load(AvatarUrlHelper.buildUrl(path))
                            .listener(object : RequestListener<File> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>, isFirstResource: Boolean): Boolean =
                                    false

                                override fun onResourceReady(resource: File, model: Any, target: Target<File>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                    val options = BitmapFactory.Options()
                                    // Bounds-only decoding fills outWidth and outHeight without
                                    // allocating pixel memory.
                                    options.inJustDecodeBounds = true
                                    BitmapFactory.decodeFile(resource?.absolutePath, options)
                                    val screenMinHeightFactor = 2
                                    // Smaller pictures go into the fixed view, larger ones into the zoomable view
                                    if (options.outWidth.toFloat() < MediaHelper.getScreenWidth(this@CollectionDetailsActivity) * MediaHelper.getDensity(this@CollectionDetailsActivity) && options.outHeight < MediaHelper.getScreenHeight(this@CollectionDetailsActivity) * screenMinHeightFactor) {
                                        findViewById<RectRelativeView>(R.id.rlImg).visibility = View.VISIBLE
                                        findViewById<NestedScrollView>(R.id.scrollZoom).visibility = View.GONE
                                        Glide.with(this@CollectionDetailsActivity).asBitmap()
                                            .apply(RequestOptions().error(R.drawable.drawable_default_empty).placeholder(R.drawable.drawable_default_empty))
                                            .load(resource)
                                            .into(findViewById<CustomRoundImageView>(R.id.ivImage))
                                    } else {
                                        findViewById<NestedScrollView>(R.id.scrollZoom).visibility = View.VISIBLE
                                        findViewById<RectRelativeView>(R.id.rlImg).visibility = View.GONE
                                        // Tiling lets the zoomable view decode a large image in
                                        // sections. The initial state uses scale 0f, a center of
                                        // PointF() at (0,0), and an orientation read from the
                                        // file's EXIF data.
                                        findViewById<SubsamplingScaleImageView>(R.id.scaleImageView).setImage(
                                            ImageSource.uri(resource!!.absolutePath).tiling(true),
                                            ImageViewState(0f, PointF(), resource.absolutePath.readExifRotation())
                                        )
                                    }
                                    return false
                                }
                            }).preload()
                    }
                }

                "video" -> {
                    findViewById<CardView>(R.id.cardVideo).visibility = View.VISIBLE
                    // The thumbnail comes from remark, while onVideoClick plays the address in
                    // content.
                    Glide.with(this).load(it.remark).into(findViewById<ImageView>(R.id.ivVideoThumbnail))
                }
                "voice" -> {
                    findViewById<RelativeLayout>(R.id.rlPlay).visibility = View.VISIBLE
                    // remark is treated as a seconds string. Null or empty shows "00:01"; a single
                    // character is zero-padded, so "7" gives "00:07"; longer values are appended
                    // unchanged, so "42" gives "00:42" and "125" gives "00:125".
                    findViewById<TextView>(R.id.tvVoiceTime).text =
                        if (it.remark.isNullOrEmpty()) "00:01" else "00:${if (it.remark.length == 1) "0${it.remark}" else it.remark}"

                }
                "file" -> {
                    findViewById<RelativeLayout>(R.id.rlFile).visibility = View.VISIBLE
                    // remark is parsed as a JSON object. A missing fileName or fileSize key shows
                    // as the text "null". fileType is matched against fixed strings, and any other
                    // or absent value falls through to icon_undefine.
                    val obj = JSON.parseObject(it.remark)
                    findViewById<TextView>(R.id.tvFileName).text = obj["fileName"].toString()
                    findViewById<TextView>(R.id.tvFileSize).text = obj["fileSize"].toString()
                    findViewById<ImageView>(R.id.ivFileIcon).setImageResource(when {
                        obj["fileType"] == "word" -> R.mipmap.icon_word
                        obj["fileType"] == "excel" -> R.mipmap.icon_excel
                        obj["fileType"] == "ppt" -> R.mipmap.icon_ppt
                        obj["fileType"] == "pdf" -> R.mipmap.icon_pdf
                        obj["fileType"] == "zip" -> R.mipmap.icon_zip
                        obj["fileType"] == "txt" -> R.mipmap.icon_txt
                        else -> R.mipmap.icon_undefine
                    })
                }
                else -> {}
            }

        }
    }

    // State 1 restarts playback on stream 3, any other state on stream 0
    override fun onEarStateChanged(i: Int) {
        if (i == 1) {
            // Only a player that is already playing is restarted, with stop before play. An idle
            // player is left alone, so a state change never starts playback by itself.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop()
                audioPlayer.play(3)
            }
        } else {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop()
                audioPlayer.play(0)
            }
        }
    }

    override fun isEarModeForced(): Boolean =
        try {
            // True when AudioManager reports a wired headset, Bluetooth A2DP or Bluetooth SCO as
            // on. Any exception falls back to the base class answer.
            audioPlayer.getAudioManager().isWiredHeadsetOn || audioPlayer.getAudioManager().isBluetoothA2dpOn || audioPlayer.getAudioManager().isBluetoothScoOn
        } catch (e: Exception) {
            super.isEarModeForced()
        }

    /**
     * Delivered on the main thread because it writes to views. Only type 1 events are handled:
     * their content replaces the displayed text and the stored message's content, so later copy,
     * send or forward actions use the new text. Other types, such as the type 0 event this screen
     * posts on delete, are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteEvent(event: MsgDeleteEvent) {
        if (event.type == 1) {
            findViewById<EmojiTextView>(R.id.tvContent).text = event.content
            message?.content = event.content
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onStop() {
        super.onStop()
        // Playback is halted when the screen leaves the foreground, so a voice clip does not keep
        // playing behind other screens.
        if (audioPlayer.isPlaying())
            audioPlayer.stop()
    }

    companion object {
        private fun onBackClick(context: CollectionDetailsActivity, it: View) {
            context.finish()
        }

        private fun onMoreClick(context: CollectionDetailsActivity, it: View) {
            // The menu opens only when a message was loaded. The dialog receives content_type, and
            // each confirmed view is routed by its id to onMenuItemClick.
            context.message?.let { msg ->
                CollectionDialog(context)
                    .setType(msg.content_type)
                    .setOnConfirmListener { v ->
                        onMenuItemClick(context, msg, v)
                    }
                    .show()
            }
        }

        private fun onMenuItemClick(context: CollectionDetailsActivity, msg: MsgBean, v: View) {
            when (v.id) {
                R.id.tvSend -> {
                    // Both send and forward open ForwardActivity with the message under the "data"
                    // key. context.message and msg refer to the same object here, because
                    // onDeleteEvent changes its content but never replaces it.
                    context.startActivity<ForwardActivity>("data" to context.message)
                }
                R.id.tvForward -> {
                    context.startActivity<ForwardActivity>("data" to msg)
                }
                R.id.tvEdit -> {
                    context.startActivity<EditCollectionTxtActivity>("data" to msg)
                }
                R.id.tvCopy -> {
                    val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies msg.content as plain text, including any text applied by a type 1
                    // MsgDeleteEvent.
                    cmb.setPrimaryClip(ClipData.newPlainText("Label", msg.content))
                    context.toast("文本复制成功")
                }
                R.id.tvDelete -> {
                    DeleteFriendsDialog(context)
                        .setTitleAndButton("是否确定删除？", null)
                        .setOnConfirmListener { view ->
                            val db = DbDao.getInstance(context.applicationContext)
                            // The row is removed by mid first, then a type 0 MsgDeleteEvent with that
                            // mid tells other subscribers. The screen closes last.
                            db.deleteCollections(msg.mid)
                            EventBus.getDefault().post(MsgDeleteEvent(0, msg.mid))
                            context.finish()
                        }
                        .show()
                }
                R.id.tvSave -> {
                    // Saving requires content to be an http or https address; any other value ends
                    // with a toast and no download. Images go to saveImage. Other types show the
                    // loading overlay while downloadFile runs.
                    if (!UrlChecker.Companion.isHttpOrHttps(msg.content)) {
                        context.toast("视频已存在本地")
                        return
                    }
                    if (msg.content_type == "img") {
                        context.saveImage(msg.content) {
                            context.toast(it)
                        }
                    } else if (UrlChecker.Companion.isHttpOrHttps(msg.content)) {
                        context.findViewById<TransLayout>(R.id.loadingPop).showLoading()
                        try {
                            context.downloadFile(msg.content) {
                                // The callback is posted to the UI thread before it hides the
                                // overlay and shows the result toast.
                                context.runOnUiThread {
                                    context.findViewById<TransLayout>(R.id.loadingPop).showContent()
                                    context.toast(it)
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }

        private fun onVideoClick(context: CollectionDetailsActivity, it: View) {
            context.message?.let {
                // The video address or path in content is passed under the "video" key.
                context.startActivity<ShowVideoActivity>("video" to it.content)
            }
        }

        private fun onFileClick(context: CollectionDetailsActivity, it: View) {
            context.message?.let {
                context.startActivity<FileBrowserActivity>("path" to it.content)
            }
        }

        private fun onPlayClick(context: CollectionDetailsActivity, it: View) {
            // A tap while playing only stops playback, so the same control toggles between play
            // and stop.
            if (context.audioPlayer.isPlaying()) {
                context.audioPlayer.stop()
                return
            }
            context.message?.let {
                // For a remote voice, playback uses the cached file path. If that file does not
                // exist, downloadVoiceIfMissing starts and this tap plays nothing; a later tap
                // plays the cached copy.
                if (UrlChecker.Companion.isHttpOrHttps(it.content)) {
                    val url = getAudioCachePath(it.content)
                    if (!File(url).exists()) {
                        it.downloadVoiceIfMissing()
                        return
                    }
                    context.audioPlayer.setDataSource(getAudioCachePath(it.content))
                    // The preference key is "modelEar" plus App.userId. When the value is true,
                    // playback uses play(0); when it is false or absent, playback uses play(3).
                    if (PrefsUtil.getBoolean(context, "modelEar" + App.userId, false)) {
                        context.audioPlayer.play(0)
                    } else {
                        context.audioPlayer.play(3)
                    }
                } else {
                    // For a local voice, content is the file path itself. A missing file only
                    // shows a toast.
                    if (!File(it.content).exists()) {
                        context.toast("文件不存在")
                        return
                    }
                    context.audioPlayer.setDataSource(it.content)
                    if (PrefsUtil.getBoolean(context, "modelEar" + App.userId, false)) {
                        context.audioPlayer.play(0)
                    } else {
                        context.audioPlayer.play(3)
                    }
                }
            }
        }

        private fun onPictureClick(context: CollectionDetailsActivity, it: View) {
            context.message?.let {
                val path: String
                if (!TextUtils.isEmpty(it.localAudioPath) && UrlChecker.Companion.isHttpOrHttps(it.localAudioPath))
                    path = it.localAudioPath
                else
                    path = it.content
                context.startActivity<ShowPicActivity>("path" to path)
                // The viewer enters with a fade-in animation, and 0 gives this screen no exit
                // animation.
                context.overridePendingTransition(R.anim.act_enter_alpha, 0)
            }
        }

        private fun onScaledPictureClick(context: CollectionDetailsActivity, it: View) {
            // Does the same as onPictureClick, but is attached to the zoomable view used for
            // larger pictures.
            context.message?.let {
                val path: String
                if (!TextUtils.isEmpty(it.localAudioPath) && UrlChecker.Companion.isHttpOrHttps(it.localAudioPath))
                    path = it.localAudioPath
                else
                    path = it.content
                context.startActivity<ShowPicActivity>("path" to path)
                context.overridePendingTransition(R.anim.act_enter_alpha, 0)
            }
        }
    }
}
