package com.vallano.moment.module.live

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import androidx.fragment.app.FragmentPagerAdapter

import com.alibaba.fastjson.JSON
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.SuperActivity
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.ShareDownData
import com.vallano.moment.entity.live.LiveDetailsData
import com.vallano.moment.entity.live.TVUser
import com.vallano.moment.entity.socket.SocketScoreBean
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.widget.DanmakuVideoPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer


import app.dialog.FloatingWindowDialog
import app.event.JoinRoomEvent
import app.event.LoginEvent
import app.event.MatchEvent
import app.event.MessageEvent
import app.event.RoomMessageEvent
import app.event.RoomSubscribeEvent
import app.event.ScoreEvent
import app.chat.firstMatch
import app.chat.showFloatPlayer
import app.live.info.AnchorInfoFragment
import app.live.info.chatTypeNames
import app.login.LoginCheckKt
import app.media2.MediaHelper
import app.media2.PreferenceHelper
import app.media2.PrefsUtil
import app.media2.overlay.RomPermissionHelper
import lib.base.app.media2.screen.PlayStateCallback
import lib.base.app.media2.screen.ScreenDevice
import app.net.HttpHelper
import app.res.ResourceIds
import app.net.ResponseCallback
import app.net.UrlChecker
import app.net.UrlConfig
import app.push.ChatRoomState
import lib.base.app.ui.keyboard.WindowInsetsHelper
import app.download.AvatarUrlHelper

import java.util.regex.Pattern

import okhttp3.FormBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import com.yhao.floatwindow.FloatWindow
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vallano.moment.widget.TransLayout
import com.vallano.moment.widget.BadgeTabStrip

/**
 * Live-match screen with an inline player, casting through screenDevice, and a pager of up to four
 * tabs: room chat, anchor info, league list and friend chat. Tab indexes 0 to 3 are hard-coded
 * throughout, and index 3 exists only when frags holds four entries.
 */
class LiveActivity : SuperActivity() {
    private val jz_video by lazy { findViewById<DanmakuVideoPlayer>(R.id.jz_video) }
    private val layout_view_pager by lazy { findViewById<ViewPager>(R.id.layout_view_pager) }
    private val layout_tab_strip by lazy { findViewById<BadgeTabStrip>(R.id.layout_tab_strip) }
    private val layout_trans_view by lazy { findViewById<TransLayout>(R.id.layout_trans_view) }
    private val layout_parent by lazy { findViewById<ViewGroup>(R.id.layout_parent) }
    private val tv_title by lazy { findViewById<TextView>(R.id.tv_title) }
    private val iv_avatar by lazy { findViewById<ImageView>(R.id.iv_avatar) }
    private val rl_spinner by lazy { findViewById<View>(R.id.rl_spinner) }
    private val iv_no_video by lazy { findViewById<ImageView>(R.id.iv_no_video) }
    private val iv_control by lazy { findViewById<View>(R.id.iv_control) }
    private val rl_download by lazy { findViewById<View>(R.id.rl_download) }
    private val tv_download by lazy { findViewById<TextView>(R.id.tv_download) }
    private val ll_download by lazy { findViewById<View>(R.id.ll_download) }
    private val tv_link_content by lazy { findViewById<TextView>(R.id.tv_link_content) }
    private val iv_line by lazy { findViewById<View>(R.id.iv_line) }
    private val ll_copy by lazy { findViewById<View>(R.id.ll_copy) }
    private var currentUser: ExtUserBean? = null
    private lateinit var gsyVideoOption: GSYVideoOptionBuilder
    private var orientationUtils: OrientationUtils? = null
    private var mMatchId: String? = null
    private var mType: String? = null
    private var mUserBean: TVUser? = null
    private var mPlayUrl: String? = null
    private var mScreenUrl: String? = null
    private var mAnchorUid: String? = null
    private var mState = 0
    private val mChatFragment = ChatRoomFrag()
    private val mInfoFragment = AnchorInfoFragment()
    private val mLeagueFragment = LeagueListFrag()
    private val mChatFrag = ChatFrag()
    private var backFromBackground: Boolean = false
    private var shareUrl: String? = null
    private val screenDevice: ScreenDevice by lazy {
        ScreenDevice(this)
    }
    private var headers = hashMapOf("referer" to UrlConfig.liveUrl)
    private lateinit var frags: MutableList<Fragment>
    private lateinit var manager: WindowInsetsHelper
    private var mDeviceListener = object : DanmakuVideoPlayer.OnDevicesListener {
        override fun onRetry() {
            try {
                mScreenUrl?.let { screenDevice.search(it) }
            } catch (e: Exception) {
            }
        }

        override fun onClose() {
            pause = false
            screenDevice.stop()
            getVideoPlayer()?.findViewById<View>(R.id.deviceView)?.visibility = View.GONE
        }

        override fun onSearch() {
            mScreenUrl?.let { screenDevice.search(it) }
        }
    }
    private var mStateListener = object : PlayStateCallback {
        override fun onFailure() {
            pause = false
            (getVideoPlayer() as DanmakuVideoPlayer?)?.hideScreenView()
        }

        override fun onSuccess() {
            pause = true
            (getVideoPlayer() as DanmakuVideoPlayer?)?.showScreenView()
        }
    }
    private var pageIndex = 1
    private var downloadUrl: String? = null
    /**
     * Each extension must follow a literal dot and end at a word boundary, and find() accepts
     * such a token, or "rtmp:", anywhere in the URL.
     */
    private val mVideoSrcRegex = "(\\.(mp4|flv|avi|rm|rmvb|wmv|m3u8)\\b|rtmp:)"
    private var videoStarted = false
    private var closeApp = false
    // Set while the video is being cast to a screen device
    private var pause = false
    private var mRoomId: String? = null
    private var mMatchBean: LiveDetailsData.LiveDetailsBean? = null

    fun setCurrentUser(tvUser: TVUser) {
        PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
        // Before switching streams the current room is signalled with flag 1, the same flag
        // finish() posts, while loginEvent posts 0.
        if (mRoomId != null) {
            EventBus.getDefault().post(RoomSubscribeEvent(arrayOf("room-$mRoomId"), 1))
        }
        mUserBean = tvUser
        if (!ChatRoomState.isRestricted()) {
            // The friend-chat tab is shown only when the viewer's uid differs from the room id.
            // Adding or removing it requires a fresh adapter.
            if (currentUser?.uid == mUserBean?.roomid) {
                if (frags.contains(mChatFrag)) {
                    frags.remove(mChatFrag)
                    layout_view_pager.adapter = TabAdapter(supportFragmentManager)
                    // Index 2 is the league tab, which is valid with either three or four pages.
                    layout_view_pager.setCurrentItem(2, false)
                }
            } else {
                if (!frags.contains(mChatFrag)) {
                    frags.add(mChatFrag)
                    layout_view_pager.adapter = TabAdapter(supportFragmentManager)
                    layout_view_pager.setCurrentItem(2, false)
                }
            }
        }
        loadData()
        loadShareInfo()
    }

    /**
     * The switch to match s1 of type s happens only after the current match reports state -1.
     * Errors are ignored.
     */
    fun refreshMatchState(s: String?, s1: String?) {
        val request = FormBody.Builder().add("member_id", mUserBean?.member_id.toString()).build()
        HttpHelper.postInActivity(this, "get_match/" + mType + "/detail/" + mMatchId, request, LiveDetailsData::class.java, object : ResponseCallback {
            override fun onSuccess(resMsg: Any?) {
                val data = resMsg as LiveDetailsData
                if (data.data?.detail?.state == -1) {
                    mType = s
                    mMatchId = s1
                    loadData()
                }
            }

            override fun onError(errMsg: Any?) {}
        })
    }

    /**
     * Index 3 is the friend-chat badge. A missing session or a non-positive count clears it, and
     * any exception leaves it unchanged.
     */
    private fun updateUnreadBadge(uid: String) {
        try {
            val dao = DbDao.getInstance(applicationContext)
            val session = dao.getRecentChatListTable("friend$uid")
            if (session == null) {
                layout_tab_strip.setBadge(3, 0)
                return
            }
            if (session.bean != null && session.bean.unread_count > 0) {
                layout_tab_strip.setBadge(3, session.bean.unread_count)
            } else {
                layout_tab_strip.setBadge(3, 0)
            }
        } catch (e: Exception) {
        }
    }

    private fun loadData() {
        layout_trans_view.showLoading()
        val request = FormBody.Builder().add("member_id", mUserBean?.member_id.toString()).build()
        HttpHelper.postInActivity(this, "get_match/" + mType + "/detail/" + mMatchId, request, LiveDetailsData::class.java, object : ResponseCallback {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(resMsg: Any?) {
                val data = resMsg as LiveDetailsData
                if (data.data != null) {
                    mPlayUrl = AvatarUrlHelper.buildUrl(data.data!!.detail.url)
                    mScreenUrl = AvatarUrlHelper.buildUrl(data.data!!.detail.screen_url)
                    mMatchBean = (data.data!!.detail)
                    // An existing roomid is kept, and the detail only fills it when it is absent.
                    if (mUserBean != null && mUserBean?.roomid == null) {
                        mUserBean?.roomid = data.data!!.detail?.room_id
                    }
                    mUserBean?.url = data.data!!.detail.url
                    mAnchorUid = data.data!!.detail.uid
                    mState = data.data!!.detail.state
                    // The room join is posted before mRoomId is updated below, so until then
                    // finish() and setCurrentUser still refer to the previous room.
                    EventBus.getDefault().post(JoinRoomEvent("room-" + data.data!!.detail.room_id))
                    tv_title.text = (data.data!!.detail.username)
                    Glide.with(this@LiveActivity).load(data.data!!.detail.face)
                            .apply(RequestOptions().placeholder(R.mipmap.icon_default_avatar)).into(iv_avatar)
                    mRoomId = data.data!!.detail.room_id
                    try {
                        // There are three outcomes. A matching URL with no casting plays inline.
                        // While casting, the screen URL goes to the device and the inline player
                        // is only rebuilt, not started. Anything else resets the player and shows
                        // a placeholder.
                        if (Pattern.compile(mVideoSrcRegex).matcher(mPlayUrl).find() && !pause) {
                            gsyVideoOption.setUrl(mPlayUrl)
                                .setCacheWithPlay(false).setVideoTitle("").build(jz_video)
                            jz_video.startPlayLogic()
                            rl_spinner.visibility = View.GONE
                        } else if (pause) {
                            screenDevice.play(mScreenUrl)
                            gsyVideoOption.setUrl(mPlayUrl)
                                    .setCacheWithPlay(false).setVideoTitle("").build(jz_video)
                        } else {
                            jz_video.onVideoReset()
                            try {
                                // start_time_int is in seconds, and 20 * 60 = 1200. For a match
                                // with state 0 starting at now + 1500 s the "not started" image
                                // shows, while at now + 600 s the no-signal image shows.
                                if (data.data!!.detail.start_time_int - 20 * 60 > System.currentTimeMillis() / 1000 && data.data!!.detail.state == 0) {
                                    iv_no_video.setImageResource(R.mipmap.icon_un_start)
                                } else {
                                    iv_no_video.setImageResource(R.mipmap.video_no_signal)
                                }
                            } catch (e: Exception) {
                                iv_no_video.setImageResource(R.mipmap.video_no_signal)
                            }
                            rl_spinner.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                    }
                    // An ended match (state -1) overrides whichever image the branches above
                    // chose.
                    if (data.data!!.detail.state == -1) {
                        rl_spinner.visibility = View.VISIBLE
                        iv_no_video.setImageResource(R.mipmap.icon_video_end)
                    }
                    mChatFragment.enterRoom(data.data!!.detail.room_id, data.data!!.detail.uid, data.data!!.detail.username)
                    mChatFrag.setFriendInfo(data.data!!.detail.uid, data.data!!.detail.is_friend, data.data!!.detail.face)
                    mInfoFragment.setLiveDetails(data.data!!.detail)
                    // When the viewer is the anchor the friend tab is dropped. remove() is a no-op
                    // if the tab is already gone, but the adapter is still rebuilt.
                    if (data.data!!.detail.uid == currentUser?.uid) {
                        frags.remove(mChatFrag)
                        layout_view_pager.adapter = TabAdapter(supportFragmentManager)
                        layout_view_pager.setCurrentItem(2, false)
                    } else {
                        if (data.data!!.detail.is_friend == 1) {
                            updateUnreadBadge(data.data!!.detail.uid)
                        } else {
                            layout_tab_strip.setBadge(3, 0)
                        }
                    }
                    var list: List<TVUser>? = null
                    val more = data.data!!.more
                    if (more != null) {
                        // The entry in "more" matching the current member is flagged as playing.
                        // When "more" is null the league list receives null.
                        mUserBean?.let { user ->
                            more?.firstMatch { it.member_id == user.member_id }?.setPlaying(true)
                        }
                        list = more
                    }
                    mLeagueFragment.updateData(list, data.data!!.detail)
                }
                layout_trans_view.showContent()
            }

            override fun onError(errMsg: Any?) {
                layout_trans_view.showContent()
            }
        })
    }

    fun setTabBadge(index: Int, count: Int) {
        layout_tab_strip.setBadge(index, count)
    }

    fun restorePageIndex() {
        try {
            // pageIndex never holds 3, and the bound check covers a pager that has shrunk to three
            // pages. A null adapter throws and is ignored.
            if (pageIndex < layout_view_pager.adapter!!.count) {
                layout_view_pager.setCurrentItem(pageIndex, false)
            }
        } catch (e: Exception) {
        }
    }

    fun select(index: Int) {
        if (!LoginCheckKt.checkLogin(this, true)) {
            return
        }
        // A jump happens only when the friend tab exists and the user is logged in.
        if (frags.size == 4) {
            layout_view_pager.setCurrentItem(index, false)
        }
    }

    /**
     * The steps run in a fixed order. First the room subscription is posted with flag 1, and
     * closeApp skips all floating logic. If the overlay permission is missing, a dialog replaces
     * the finish. Otherwise the activity finishes and playback moves to a floating window.
     */
    override fun finish() {
        if (mRoomId != null) {
            EventBus.getDefault().post(RoomSubscribeEvent(arrayOf("room-$mRoomId"), 1))
        }
        if (closeApp) {
            super.finish()
            return
        }
        try {
            // The dialog appears only when inline playback is running, floating is enabled,
            // permission was not recorded as asked, and overlays are not allowed. Its close button
            // finishes through super, which bypasses this override.
            if (!pause && jz_video.isInPlayingState
                && PrefsUtil.getBoolean(this, "floatingEnable", true)
                && !PrefsUtil.getBoolean(this, "floatingWindowPermission", false)
                && !canDrawOverlays(this)
            ) {
                FloatingWindowDialog(this).setOnCloseClickListener { super@LiveActivity.finish() }
                        .show()
                return
            }
        } catch (e: java.lang.Exception) {
        }
        super.finish()
        try {
            if (!pause) {
                if (jz_video.isInPlayingState && canDrawOverlays(this)
                        && (Pattern.compile(mVideoSrcRegex).matcher(mPlayUrl).find() || UrlChecker.isUrl(mPlayUrl))
                        && PrefsUtil.getBoolean(this, "floatingEnable", true)) {
                    // The inline player is detached and fully released before showFloatingWindow
                    // receives the same user, match and type.
                    layout_parent.removeView(jz_video)
                    getVideoPlayer()?.getGSYVideoManager()?.releaseMediaPlayer()
                    getVideoPlayer()?.onVideoReset()
                    (getVideoPlayer() as DanmakuVideoPlayer?)?.releaseDanmaku()
                    getVideoPlayer()?.release()
                    applicationContext.showFloatPlayer(mUserBean, mMatchId, mType)
                }
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Setting the flag first makes finish() skip the overlay prompt and the floating window.
     */
    fun closeApp() {
        closeApp = true
        finish()
    }

    // Returns the fullscreen player while it is shown, otherwise the embedded one
    private fun getVideoPlayer(): GSYVideoPlayer? {
        var videoView: GSYVideoPlayer? = null
        try {
            videoView = if (jz_video.fullWindowPlayer != null) {
                jz_video.fullWindowPlayer
            } else {
                jz_video
            }
        } catch (e: Exception) {
        }
        return videoView
    }

    fun getChatState() {
        val request = FormBody.Builder().add("member_id", mUserBean?.member_id.toString()).build()
        HttpHelper.postInActivity(this, "get_match/" + mType + "/detail/" + mMatchId, request, LiveDetailsData::class.java, object : ResponseCallback {
            override fun onSuccess(resMsg: Any?) {
                val data = resMsg as LiveDetailsData
                if (data.data != null) {
                    mMatchBean = (data.data!!.detail)
                    mChatFrag.setFriendInfo(data.data!!.detail.uid, data.data!!.detail.is_friend, data.data!!.detail.face)
                    if (data.data!!.detail.uid == currentUser?.uid) {
                        if (frags.contains(mChatFrag)) {
                            frags.remove(mChatFrag)
                            layout_view_pager.adapter = TabAdapter(supportFragmentManager)
                            layout_view_pager.setCurrentItem(2, false)
                        }
                    }
                }
            }

            override fun onError(errMsg: Any?) {}
        })
    }

    /**
     * POSITION_NONE makes the pager recreate every page whenever the adapter changes.
     * getTabTitles() must have at least frags.size entries.
     */
    inner class TabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, 1) {
        override fun getItem(position: Int): Fragment {
            return frags[position]
        }

        override fun getCount(): Int {
            return frags.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return chatTypeNames[position]
        }

        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }

    fun initFloatingPlayer() {
        try {
            if (FloatWindow.get("float_window_video") != null) {
                FloatWindow.destroy("float_window_video")
            }
        } catch (e: java.lang.Exception) {
        }
        // Static handle returned by getActivity(), cleared in onDestroy.
        sInstance = this
        manager = WindowInsetsHelper(window.decorView, false)
    }

    fun loadShareInfo() {
        // A null id, type or member id is sent as the text "null" by toString().
        val body = FormBody.Builder().add("tournament_id", mMatchId.toString()).add("tournament_type", mType.toString()).add("member_id", mUserBean?.member_id.toString()).add("type", "3").build()
        HttpHelper.postInActivity(this, "download/178tiyu", body, ShareDownData::class.java, object : ResponseCallback {
            override fun onSuccess(resMsg: Any?) {
                val data = resMsg as ShareDownData
                // The download banner shows only for code 200 with data. Each row also needs its
                // own non-empty text.
                if (data.code == 200 && data.data != null) {
                    downloadUrl = data.data!!.url
                    shareUrl = data.data!!.share_url
                    rl_download.visibility = View.VISIBLE
                    tv_download.text = data.data!!.downloadwriting
                    tv_link_content.text = data.data!!.copywriting
                    if (!data.data!!.downloadwriting.isNullOrEmpty() && !ChatRoomState.isRestricted()) {
                        ll_download.visibility = View.VISIBLE
                    }
                    if (!data.data!!.copywriting.isNullOrEmpty()) {
                        iv_line.visibility = View.VISIBLE
                        ll_copy.visibility = View.VISIBLE
                    }
                } else {
                    rl_download.visibility = View.GONE
                }
            }

            override fun onError(errMsg: Any?) {}
        })
    }

    /**
     * After login the user is reloaded so getChatState can re-check whether the viewer is the
     * anchor, and the room is resubscribed with flag 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginEvent(event: LoginEvent) {
        if (event.isLoggedIn) {
            try {
                currentUser = PreferenceHelper.getObject(this, "userCache", ExtUserBean::class.java)
                getChatState()
                EventBus.getDefault().post(RoomSubscribeEvent(arrayOf("room-$mRoomId"), 0))
                mInfoFragment.refreshVisibility()
            } catch (e: java.lang.Exception) {
            }
        }
    }

    /**
     * Overlays are always allowed below API 23.
     */
    private fun canDrawOverlays(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(context)
        } else true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun matchEvent(event: MatchEvent) {
        // Only a match change for this room and this member counts. An ended current match
        // switches at once, and otherwise refreshMatchState checks first.
        if (event.roomId == mRoomId && event.matchId != mMatchId && event.memberId == mUserBean?.member_id) {
            if (mState == -1) {
                mType = event.type
                mMatchId = event.matchId
                loadData()
            } else {
                refreshMatchState(event.type, event.matchId)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun msgEvent(event: MessageEvent) {
        val bean = event.msg
        // Only friend messages sent by the anchor pass, and those addressed to the anchor are
        // dropped.
        if (bean.type != "friend" || bean.from != mAnchorUid) {
            return
        }
        bean.avatar = bean.from_avatar
        if (bean.to == mAnchorUid) {
            return
        }
        if ("file" == event.msg.content_type
                || "txt" == event.msg.content_type
                || "notice" == event.msg.content_type
                || "img" == event.msg.content_type) {
            // With the friend tab hidden, the stored unread count is shown. With it visible, the
            // count is zeroed and saved.
            if (layout_view_pager.currentItem != 3) {
                val session = DbDao.getInstance(applicationContext).getRecentChatListTable("friend$mAnchorUid")
                if (session != null) {
                    setTabBadge(3, session.bean.unread_count)
                }
            } else {
                val session = DbDao.getInstance(applicationContext).getRecentChatListTable("friend$mAnchorUid")
                if (session != null && session.bean != null && session.bean.unread_count > 0) {
                    session.bean.unread_count = 0
                    DbDao.getInstance(applicationContext).updateRecentChatTable(session)
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun initView() {
        EventBus.getDefault().register(this)
        mMatchId = intent.getStringExtra("id")
        mType = intent.getStringExtra("type")
        val tvUser = intent.getParcelableExtra<TVUser>("data")
        mUserBean = tvUser
        mPlayUrl = AvatarUrlHelper.buildUrl(tvUser?.url)
        mState = intent.getIntExtra("state", 0)
        currentUser = PreferenceHelper.getObject(this, "userCache", ExtUserBean::class.java)
        try {
            // A URL without ":" and state 0 shows "not started", and any other unplayable URL
            // shows no signal.
            if (mPlayUrl?.contains(":") != true && mState == 0) {
                iv_no_video.setImageResource(R.mipmap.icon_un_start)
                rl_spinner.visibility = View.VISIBLE
            } else if (!UrlChecker.isUrl(mPlayUrl)) {
                iv_no_video.setImageResource(R.mipmap.video_no_signal)
                rl_spinner.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
        }
        val player = jz_video
        orientationUtils = OrientationUtils(this@LiveActivity, player)
        orientationUtils!!.setEnable(false)
        gsyVideoOption = GSYVideoOptionBuilder()
        gsyVideoOption.setRotateViewAuto(false).setLockLand(false).setAutoFullWithSize(false).setShowFullAnimation(false).setNeedLockFull(true).setCacheWithPlay(false).setIsTouchWiget(false).setSoundTouch(false).setHideKey(true).setMapHeadData(headers).setUrl(mPlayUrl).setStartAfterPrepared(true).setIsTouchWigetFull(false).setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onPlayError(url: String?, vararg objects: Any?) {
                // The callback can arrive after the activity closes, so the views are touched only
                // while it is alive.
                if (!isFinishing && !isDestroyed) {
                    try {
                        if (mPlayUrl?.contains(":") == true && mState != 0) {
                            iv_no_video.setImageResource(R.mipmap.video_no_signal)
                        } else {
                            iv_no_video.setImageResource(R.mipmap.icon_un_start)
                        }
                    } catch (e: Exception) {
                    }
                    rl_spinner.visibility = View.VISIBLE
                    // The retry runs only while the state is positive, the network is up, and the
                    // current manager is not already the fallback. setCurrentUser and onCreate
                    // reset it to Exo2.
                    if (mState > 0 && MediaHelper.isNetworkAvailable(this@LiveActivity)
                            && PlayerFactory.getPlayManager() !is SystemPlayerManager) {
                        // Fall back to the other player engine and retry
                        PlayerFactory.setPlayManager(SystemPlayerManager::class.java)
                        getVideoPlayer()?.startPlayLogic()
                    }
                }
            }

            // videoStarted gates the release in onDestroy and the rotation handling in
            // onConfigurationChanged.
            override fun onPrepared(url: String, vararg objects: Any?) {
                super.onPrepared(url, *objects)
                rl_spinner.visibility = View.GONE
                orientationUtils?.setEnable(true)
                videoStarted = true
            }

            override fun onEnterFullscreen(url: String?, vararg objects: Any?) {
                super.onEnterFullscreen(url, *objects)
                try {
                    val player = getVideoPlayer() as DanmakuVideoPlayer?
                    player?.setOnDevicesListener(mDeviceListener)
                } catch (e: java.lang.Exception) {
                }
            }

            override fun onQuitFullscreen(url: String, vararg objects: Any?) {
                super.onQuitFullscreen(url, *objects)
                if (orientationUtils != null) {
                    orientationUtils?.backToProtVideo()
                }
                // While casting, the screen overlay is shown again.
                if (pause) {
                    val player = getVideoPlayer() as DanmakuVideoPlayer?
                    player?.showScreenView()
                }
            }
        }).setLockClickListener { _: View?, lock: Boolean -> orientationUtils?.setEnable(!lock) }.build(jz_video)
        jz_video.fullscreenButton.setOnClickListener {
            orientationUtils?.resolveByClick()
            jz_video.startWindowFullscreen(this@LiveActivity, true, true)
        }
        // The progress bar and both time labels are hidden, and seeking is disabled.
        val videoView = jz_video.findViewById<View>(R.id.progress)
        videoView.isEnabled = false
        videoView.visibility = View.INVISIBLE
        jz_video.findViewById<View>(R.id.layout_bottom).setBackgroundColor(Color.TRANSPARENT)
        jz_video.findViewById<View>(R.id.current).visibility = View.INVISIBLE
        jz_video.findViewById<View>(R.id.total).visibility = View.INVISIBLE
        layout_view_pager.adapter = TabAdapter(supportFragmentManager)
        layout_tab_strip.setViewPager(layout_view_pager)
        // The pager starts on the anchor-info tab.
        layout_view_pager.setCurrentItem(1, false)
        loadData()
        loadShareInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GSYVideoManager.instance().initContext(this@LiveActivity)
        window.navigationBarColor = ContextCompat.getColor(this@LiveActivity, R.color.color_new_bg)
        // This exits before setContentView, so none of the view setup runs. The return is required
        // because the synthetic views are not inflated yet.
        if (App.isInVoiceCall()) {
            showToast("语音通话不能观看直播")
            super.finish()
            return
        }
        // A restricted chat state leaves out the friend-chat tab, so the pager then has three
        // pages and index 3 never exists.
        frags = if (!ChatRoomState.isRestricted()) {
            mutableListOf(mChatFragment, mInfoFragment, mLeagueFragment, mChatFrag)
        } else {
            mutableListOf(mChatFragment, mInfoFragment, mLeagueFragment)
        }
        PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
        // The order matters: views must be inflated before initFloatingPlayer reads
        // window.decorView and initView touches the synthetic views, and setupListeners needs the
        // manager created in initFloatingPlayer.
        setContentView(R.layout.activity_live)
        initFloatingPlayer()
        initView()
        setupListeners()
    }

    override fun onBackPressed() {
        orientationUtils?.backToProtVideo()
        // Back first leaves fullscreen, and only a second press reaches super.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (videoStarted) {
            getVideoPlayer()?.release()
        }
        if (orientationUtils != null) orientationUtils?.releaseListener()
        sInstance = null
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        getVideoPlayer()?.onVideoPause()
        super.onPause()
        backFromBackground = true
    }

    override fun onResume() {
        // Inline playback is not restarted while the video is being cast.
        if (!pause) {
            getVideoPlayer()?.startPlayLogic()
        }
        super.onResume()
        backFromBackground = false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotation is ignored before the first start, while returning from the background, and
        // while casting.
        if (videoStarted && !backFromBackground && !pause)
            jz_video.onConfigurationChanged(this, newConfig, orientationUtils, true, true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRoomEvent(event: RoomMessageEvent) {
        if (!ChatRoomState.isRestricted()) {
            try {
                if (event.msg.roomId == "room-$mRoomId" && event.msg.content_type != "system") {
                    (getVideoPlayer() as DanmakuVideoPlayer?)?.addDanmaku(event.msg.content)
                }
            } catch (e: java.lang.Exception) {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScoreEvent(event: ScoreEvent) {
        try {
            val list = JSON.parseArray(event.json, SocketScoreBean::class.java)
            val bean = list.find { it.match_id == mMatchId }
            if (null != bean) {
                // A state of 0 in a score push never overwrites the known state.
                if (bean.state != 0) {
                    mState = bean.state
                }
            }
        } catch (e: java.lang.Exception) {
        }
    }

    @SuppressLint("SetTextI18n")
    fun setupListeners() {
        screenDevice.setCallback(mStateListener)
        jz_video.backButton.setOnClickListener { finish() }
        layout_view_pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The friend tab requires login. On refusal the pager returns to the last other
                // tab, so pageIndex never becomes 3.
                if (position == 3) {
                    if (!LoginCheckKt.checkLogin(this@LiveActivity, true)) {
                        restorePageIndex()
                        return
                    }
                    mChatFrag.onTabSelected(3)
                    val dao = DbDao.getInstance(applicationContext)
                    val session = dao.getRecentChatListTable("friend" + mMatchBean?.uid)
                    if (session != null) {
                        if (session.bean != null && session.bean.unread_count > 0) {
                            layout_tab_strip.setBadge(3, session.bean.unread_count)
                        } else {
                            layout_tab_strip.setBadge(3, 0)
                        }
                    }
                } else {
                    pageIndex = position
                }
                try {
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(window.decorView.windowToken, 0)
                } catch (e: java.lang.Exception) {
                }
            }
        })
        manager.addListener(object : WindowInsetsHelper.InsetsListener {
            override fun onKeyboardShown(height: Int, isBlockingKeyboard: Boolean) {
                val navigationHeight = MediaHelper.getNavigationBarHeight(this@LiveActivity)
                val statusBarHeight = MediaHelper.getStatusBarHeight(this@LiveActivity)
                // The navigation bar height is subtracted unless MIUI's gesture-nav setting is on.
                // EMUI or Flyme with a blocking keyboard subtracts nothing, and the status bar is
                // always subtracted. Example: 900 - 120 - 60 = 720.
                val decoration = if (RomPermissionHelper.isMiui() && Settings.Global.getInt(contentResolver, "force_fsg_nav_bar", 0) != 0) 0 else navigationHeight
                val pxHeight = height - (if ((RomPermissionHelper.isEmui() || RomPermissionHelper.isFlyme()) && isBlockingKeyboard) 0 else decoration) - statusBarHeight
                // Only tabs 0 and 3 have text input.
                if (layout_view_pager.currentItem == 0) {
                    mChatFragment.onVisibilityChanged(true, pxHeight)
                } else if (layout_view_pager.currentItem == 3) {
                    mChatFrag.onKeyboardChange(true, pxHeight)
                }
            }

            override fun onKeyboardHidden() {
                if (layout_view_pager.currentItem == 0) {
                    mChatFragment.onVisibilityChanged(false, 0)
                } else if (layout_view_pager.currentItem == 3) {
                    mChatFrag.onKeyboardChange(false, 0)
                }
            }
        })
        jz_video.setOnDevicesListener(mDeviceListener)
        iv_control.setOnClickListener { finish() }
        layout_tab_strip.setOnOtherBottonClick {
            downloadUrl?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
        ll_download.setOnClickListener {
            downloadUrl?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
        ll_copy.setOnClickListener {
            shareUrl?.let {
                (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Label", it))
                showToast("复制成功")
            }
        }
    }

    companion object {
        private var sInstance: LiveActivity? = null

        fun getActivity(): LiveActivity? {
            return sInstance
        }

    }
}
