/*
 * Runs the voice call screen for one-to-one ("friend") and group calls, using a static AgoraServer
 * that lives longer than any one activity instance. initViews checks whether that server already
 * exists, which sets firstLaunch. initData then reads the call state either from the intent (a
 * fresh call) or back from the server (a reopened call), builds the channel name and member list,
 * and on the calling side asks loadCallData(0) for a token before joining. After that, EventBus
 * AgoraEvent and VoiceSignalEvent messages drive connection, members joining and leaving, and
 * hang-up. Friend calls write a call-record message and a recent-chat entry through
 * sendCallRecord. initViews must run before initData, because initData branches on firstLaunch.
 */
package com.vallano.moment.module.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseEmptyActivity
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.group.AllGroupUserData
import com.vallano.moment.entity.group.GroupInfoData
import com.vallano.moment.entity.msg.AgoreTokenData
import com.vallano.moment.entity.msg.RecentChatBean
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.module.NotificationImportance
import com.vallano.moment.module.createNotification
import com.vallano.moment.module.live.LiveActivity
import com.vallano.moment.server.AgoraServer
import com.vallano.moment.server.TalkingServer
import com.vallano.moment.widget.CircleLayoutImage
import com.mob.pushsdk.MobPush

import app.download.AvatarUrlHelper
import app.event.AgoraEvent
import app.event.CallTimeoutEvent
import app.event.MsgEvent
import app.event.OperatorEvent
import app.event.VoiceSignalEvent
import app.chat.createMsg
import app.chat.endCallRecord
import app.chat.firstMatch
import app.chat.leaveGroupVoice
import app.chat.pushVoiceEventWithCallback
import app.chat.showFloatCall
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.common.base.timer.CountDownTimerCompat
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.MediaHelper
import app.media2.PreferenceHelper
import app.media2.RepeatTimer
import app.media2.RingtonePlayer
import app.media2.TimeUtils
import app.media2.overlay.RomPermissionHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import okhttp3.FormBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.alibaba.fastjson.JSON

/**
 * The call state is split between this activity's fields and agoraServer. When firstLaunch is
 * false, the fields are refilled from the server so that a screen reopened from the floating
 * window or the notification shows the call in progress.
 */
class VoiceCallActivity : BaseEmptyActivity() {
    /**
     * Built in initData only for non-friend calls. refreshJoinList and loadCallData(3) check
     * isInitialized before notifying it, because they can run before it exists.
     */
    lateinit var memberAdapter: ViewHolderAdapter<ExtUserBean>

    /**
     * Hosts timeoutRunnable through postDelayed and removeCallbacks, and start() is called on it
     * when the call first connects. onDestroy clears all of its messages.
     */
    val callTickHandler = CallTickHandler()
    /**
     * Posted with the intent's "time" value on an incoming invite, and again for 10000 ms when the
     * invite is accepted. A first connection (AgoraEvent 2) or finish() removes it. If it runs, a
     * friend call records status 1, then the call is left and the screen closes.
     */
    private val timeoutRunnable = Runnable {
        if (TYPE_FRIEND == callType) {
            sendCallRecord(1)
        }
        agoraServer?.leaveCall()
        this.finish()
    }

    /**
     * Started only in loadCallData(0) after a successful token request, so only the side that
     * starts the call uses it. It is cancelled on the first connection and in onDestroy.
     */
    private val timer = object : CountDownTimerCompat(30000, 1000) {
        public override fun onFinish() {
            // If the call connected at any point, the timer finishing does nothing, even if
            // cancel() raced with it.
            if (connected) return

            val isFriend = TYPE_FRIEND == callType
            if (isFriend) {
                // Status 4 is recorded when the other side reported busy through voiceEvent;
                // otherwise status 3. Group calls instead close the call record on the server.
                sendCallRecord(if (busy) 4 else 3)
            } else {
                this@VoiceCallActivity.endCallRecord(id!!)
            }
            this@VoiceCallActivity.showToast("无人接听")

            // The activity leaves the channel and finishes only in the server callback, so the
            // time_out_voice event is sent before the screen goes away. The last argument is 1 for
            // friend calls and 2 for group calls, the same encoding used at the other push sites.
            this@VoiceCallActivity.pushVoiceEventWithCallback(id!!, "time_out_voice", if (TYPE_FRIEND == callType) 1 else 2) { _, _ ->
                agoraServer?.leaveCall()
                this@VoiceCallActivity.finish()
            }
        }
    }

    /**
     * A bracketed uid list sent as user_list in the token request. It comes from the intent's
     * "uidList" or, for an outgoing friend call, is set to "[" + userId + "]", for example "[7]".
     */
    var extraUidList: String? = null

    /**
     * Compared with TYPE_FRIEND and TYPE_GROUP, and also used inside the channel name. If the
     * intent has no "type", it stays TYPE_FRIEND.
     */
    private var callType = TYPE_FRIEND
    /**
     * 0 is the side starting the call: it fetches the token, sees lvAccept and is recorded as the
     * sender. 1 is the side that received an invite, with the token taken from the intent.
     */
    private var callStatus = 0

    private var id: String? = null

    private var channel = ""

    /**
     * Set to true by the first AgoraEvent 2 or restored from agoraServer. It gates the no-answer
     * timer, the float-window button and the choice of call-record status.
     */
    @Volatile
    private var connected = false
    /**
     * Comes from the set_agora_token response on the calling side, or from the intent's "token" on
     * an invite or a re-join. It is passed to joinChannel.
     */
    private var agoraToken: String? = null

    val memberList by lazy { ArrayList<ExtUserBean>() }
    /**
     * Integer uids that Agora reported as joined. In a group call, once this list is empty after a
     * leave, the whole group call is ended.
     */
    private val joinedUids by lazy { ArrayList<Int>() }

    /**
     * String user ids of the people in the call, parsed from the intent's "idList", taken from
     * memberList uids, or restored from agoraServer. Joins and leaves change it with plus and
     * minus.
     */
    var memberIds: List<String>? = null

    /**
     * Set by a friend-scope "busy_voice" signal. It blocks lvAccept and the float button, and
     * makes the no-answer timer record status 4 instead of 3.
     */
    private var busy = false

    private var avatar: String? = null

    /**
     * Time in milliseconds when the call first connected, used for the duration in sendCallRecord
     * and passed to showFloatCall. It is 0 until then, unless it is restored from agoraServer.
     */
    private var startTs: Long = 0

    /**
     * Becomes true after the first duration record (status 0), so later status-0 calls in
     * sendCallRecord return early and a call is recorded once.
     */
    private var calling = false

    /**
     * True when this instance created and initialised agoraServer. False when a server already
     * existed, which means the call is being resumed.
     */
    var firstLaunch: Boolean = true
    /**
     * Makes sure refreshJoinList triggers at most one lists_member_group request per activity when
     * a member is missing from the local database.
     */
    private var fetchedGroup = false

    override fun getLayoutId(): Int = R.layout.activity_voice_call

    public override fun initViews() {
        // An existing static server means a call is already running, so this instance resumes it
        // instead of initialising a new one.
        if (agoraServer == null) {
            agoraServer = AgoraServer.instance
            agoraServer?.initialize(applicationContext)
        } else {
            firstLaunch = false
        }
        // Posted before any of this instance's state is set up; its receivers are not in this
        // class.
        EventBus.getDefault().post(CallTimeoutEvent())

        findViewById<RecyclerView>(R.id.rv).layoutManager = GridLayoutManager(this, 3)

        try {
            // Exceptions from the push SDK are ignored, so a failure to clear its notifications
            // does not stop the call screen from opening.
            MobPush.clearAllNotification()
            MobPush.clearLocalNotifications()
        } catch (e: Exception) {
        }


        Glide.with(this)
            .load(R.drawable.draw_voice_bg)
            .apply(RequestOptions().centerCrop())
            .into(findViewById<ImageView>(R.id.ivMainBg))
    }

    public override fun initListeners() {
        // hangUp is left to AgoraServer. Any record or leave handling follows from the AgoraEvent
        // it produces while the activity is still registered.
        findViewById<View>(R.id.lvHangUp).setOnClickListener {
            agoraServer?.hangUp()
            this.finish()
        }
        // The mute argument is the inverse of the current selection, and the selection is then
        // flipped. So a selected lvMic means the microphone is muted, which matches how initData
        // restores it from isMicMuted.
        findViewById<View>(R.id.lvMic).setOnClickListener {
            agoraServer?.muteMic(!findViewById<View>(R.id.lvMic).isSelected)
            findViewById<View>(R.id.lvMic).isSelected = !findViewById<View>(R.id.lvMic).isSelected
        }
        // The selection is set to the inverse of the server's current speaker state and then
        // applied, so the button and the audio route stay the same.
        findViewById<View>(R.id.lvVoice).setOnClickListener {
            findViewById<View>(R.id.lvVoice).isSelected = !agoraServer?.isSpeakerOn()!!
            agoraServer?.setSpeakerOn(findViewById<View>(R.id.lvVoice).isSelected)
        }

        // Shown only to the side starting the call (callStatus 0). It is disabled after one tap so
        // cancelCall is sent once. It does nothing while the other side is busy.
        findViewById<View>(R.id.lvAccept).setOnClickListener {
            if (busy) return@setOnClickListener
            findViewById<View>(R.id.lvAccept).isEnabled = false
            agoraServer?.cancelCall()
        }

        findViewById<View>(R.id.lvRefuse).setOnClickListener { agoraServer?.refuseCall() }

        // Accepting an invite gives the connection 10 seconds. A pending invite timeout is
        // replaced by that shorter window, and AgoraEvent 2 removes it once audio connects.
        findViewById<View>(R.id.lvFinish).setOnClickListener {
            callTickHandler.removeCallbacks(timeoutRunnable)
            callTickHandler.postDelayed(timeoutRunnable, 10000)

            RingtonePlayer.stopPlayer()
            // Uses the token and channel prepared in initData for callStatus 1. For a friend call,
            // for example, that is "gqj_friend_<own id>_<caller id>".
            agoraServer?.joinChannel(agoraToken, channel)

            findViewById<View>(R.id.lyInvite).visibility = View.GONE
            findViewById<View>(R.id.lyTalking).visibility = View.VISIBLE

            // The result is ignored. The VoiceSignalEvent below is posted straight away, without
            // waiting for the server.
            this@VoiceCallActivity.pushVoiceEventWithCallback(id!!, "join_voice", if (TYPE_FRIEND == callType) 1 else 2) { _, _ -> }

            if (LiveActivity.getActivity() != null) {
                LiveActivity.getActivity()?.closeApp()
            }

            EventBus.getDefault().post(VoiceSignalEvent("accept_voice", "group", "0", id))
            // The TalkingServer service is started only on this accept path, after the live screen
            // (if any) has been closed.
            this.startService(Intent(this, TalkingServer::class.java))
        }

        findViewById<View>(R.id.ivShowFloatWindow).setOnClickListener {
            // The screen can only be minimised during a connected call that is not busy.
            if (busy || !connected) return@setOnClickListener

            // Without overlay permission, N_MR1 and later open the system overlay settings and
            // stop. MIUI below N_MR1 opens either the same settings (M and later) or the ROM
            // permission page. On any other device below N_MR1 the code falls through and the
            // minimise still runs.
            if (!RomPermissionHelper.canDrawOverlays(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    this.openOverlaySettings()

                    return@setOnClickListener
                } else if (RomPermissionHelper.isMiui()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        this.openOverlaySettings()
                    } else {
                        RomPermissionHelper.openPermissionSettings(this)
                    }

                    return@setOnClickListener
                }
            }

            // Collapse the window towards its centre, then continue in the floating call
            val decorView = this.window.decorView
            // The start radius is half the window diagonal, so the reveal starts by covering the
            // whole window. For a 1080×1920 window: sqrt(540² + 960²) ≈ 1101.5.
            val radius = Math.sqrt(Math.pow(decorView.measuredWidth / 2.0, 2.0) + Math.pow(decorView.measuredHeight / 2.0, 2.0)).toFloat()
            val animator = ViewAnimationUtils.createCircularReveal(decorView, decorView.measuredWidth / 2, decorView.measuredHeight / 2, radius, 0f)

            // The button is disabled so a second tap cannot start another animation while this one
            // runs.
            findViewById<View>(R.id.ivShowFloatWindow).isEnabled = false
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    // The ongoing notification is posted first. It is the way back to this screen
                    // after finish(), and onResume cancels it again.
                    this@VoiceCallActivity.showCallNotification()

                    runOnUiThread {
                        decorView.visibility = View.GONE
                        showFloatCall(this@VoiceCallActivity.applicationContext, avatar, startTs)
                        this@VoiceCallActivity.finish()
                    }
                }
            })
            animator.duration = 500
            animator.start()
        }
    }

    /**
     * Registration here is matched by unregister in onDestroy. Any exception in the setup below
     * finishes the activity and skips the final token request.
     */
    public override fun initData() {
        EventBus.getDefault().register(this)

        try {
            // A resumed call reads id, type, status, connection state and start time from
            // agoraServer, because the new intent may not carry them.
            if (!firstLaunch) {
                id = agoraServer?.getTargetId()
                callType = agoraServer?.getCallType() ?: TYPE_FRIEND
                callStatus = agoraServer?.getCallStatus() ?: 0
                connected = agoraServer?.isConnected() ?: false
                startTs = agoraServer?.getStartTime() ?: 0L
            } else {
                // A fresh launch takes everything from the intent. If "type" is missing, the !!
                // throws inside its own try, and callType keeps its default of TYPE_FRIEND.
                callStatus = intent.getIntExtra("callStatus", 0)
                id = intent.getStringExtra("id")
                try {
                    callType = intent.getStringExtra("type")!!
                } catch (e: Exception) {
                }

            }

            // A resumed call always shows the in-call layout, and group calls also copy the member
            // and joined-uid lists back from the server.
            if (!firstLaunch) {
                findViewById<TextView>(R.id.tvTips).text = ""
                if (TYPE_FRIEND == callType) {
                    findViewById<View>(R.id.lyTalking).visibility = View.VISIBLE
                    findViewById<View>(R.id.lvAccept).visibility = View.GONE
                    findViewById<View>(R.id.lyInvite).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.lyTalking).visibility = View.VISIBLE
                    findViewById<View>(R.id.lvAccept).visibility = View.GONE
                    findViewById<View>(R.id.lyInvite).visibility = View.GONE

                    agoraServer?.getMembers()?.let { memberList.addAll(it) }
                    agoraServer?.getJoinedUids()?.let { joinedUids.addAll(it) }
                    agoraServer?.getMemberIds()?.let { memberIds = it }
                }

                findViewById<View>(R.id.lvMic).isSelected = agoraServer?.isMicMuted() ?: false
                findViewById<View>(R.id.lvVoice).isSelected = agoraServer?.isSpeakerOn() ?: false
            } else {
                // For a fresh launch, memberList is filled from the serialized "user" extra, and
                // memberIds is filled from "idList" or, failing that, from those members' uids.
                extraUidList = intent.getStringExtra("uidList")
                val isJoin = intent.getBooleanExtra("isJoin", false)


                val users = intent.getSerializableExtra("user")
                if (users != null) {
                    for (bean in users as ArrayList<*>) {
                        memberList.add(bean as ExtUserBean)
                    }
                }

                val idList = intent.getStringExtra("idList")
                if (!TextUtils.isEmpty(idList)) {
                    // Quotes are removed before parsing, so both string and numeric ids are read
                    // as strings. For example, ["7","9"] becomes [7,9], which parses to "7" and
                    // "9".
                    memberIds = JSON.parseArray(idList!!.replace("\"", ""), String::class.java)
                }

                if (!isJoin) {
                    RingtonePlayer.playRingtone(this)
                }

                // memberIds falls back to the member uids only when no idList was given, so an
                // explicit idList wins even if it differs from memberList.
                if (memberIds == null && memberList.isNotEmpty()) {
                    val ids = ArrayList<String>(memberList.size)
                    for (bean in memberList) {
                        ids.add(bean.uid)
                    }
                    memberIds = ids
                }

                // Saved on the server so that a later resumed instance can restore the ids.
                agoraServer?.setMemberIds(memberIds)

                // Group calls share one channel per group, for example "gqj_group_15" for group id
                // 15.
                if (TYPE_GROUP == callType) {
                    channel = "gqj_$callType" + "_" + id
                }

                // The starting side turns on the app flag, records the session key (for example
                // "friend-42"), and shows lvAccept. Its token is requested at the end of initData.
                if (callStatus == 0) {
                    App.setEnabledFlag(true)
                    App.sessionKey = "$callType-$id"

                    findViewById<View>(R.id.lvAccept).visibility = View.VISIBLE

                    if (TYPE_FRIEND == callType) {
                        // The caller builds "gqj_friend_<callee>_<caller>". With caller 7 and
                        // callee 42 that is "gqj_friend_42_7", the same string the callee builds
                        // on the receiving branch below.
                        channel = "gqj_$callType" + "_" + id + "_" + App.userId
                        extraUidList = "[" + App.userId + "]"
                    }
                } else {
                    agoraToken = intent.getStringExtra("token")

                    findViewById<View>(R.id.rv).visibility = View.GONE
                    findViewById<View>(R.id.lyInvite).visibility = View.VISIBLE

                    // On an invite, the friend id is replaced with the first entry of memberIds,
                    // so id then names the caller. The channel is built the other way round from
                    // the caller's, so both sides meet on "gqj_friend_42_7".
                    if (TYPE_FRIEND == callType) {
                        id = memberIds?.get(0)
                        channel = "gqj_$callType" + "_" + App.userId + "_" + id
                        findViewById<TextView>(R.id.tvTips).text = "邀请你语音通话"
                    } else {
                        findViewById<View>(R.id.lyAccept).visibility = View.VISIBLE

                        refreshJoinList()

                        findViewById<TextView>(R.id.tvTips).text = "邀请你加入语音通话"
                    }

                    // "time" is in seconds: a value of 45 posts the timeout for 45000 ms. A value
                    // of 0 or a missing value sets no timeout.
                    val timeout = intent.getLongExtra("time", 0)
                    if (timeout > 0) {
                        callTickHandler.postDelayed(timeoutRunnable, timeout * 1000)
                    }
                }

                // Registers the call on the shared server so that a later resumed instance can
                // read it back. A null id throws here and closes the screen through the outer
                // catch.
                agoraServer?.startCall(id!!, callType, callStatus)

                // isJoin skips the ringtone earlier and joins the channel straight away with the
                // intent's token through loadCallData(3).
                if (isJoin) {
                    agoraToken = intent.getStringExtra("token")
                    loadCallData(3)
                }
            }

            // Friend calls show the other person's header from the local database, preferring a
            // non-empty remark over the name.
            if (TYPE_FRIEND == callType) {
                findViewById<View>(R.id.rl).visibility = View.VISIBLE

                val bean = DbDao.getInstance(applicationContext).getUserInfoByRom(id!!)
                if (bean != null) {
                    findViewById<TextView>(R.id.tvName).text = if (bean.remark != null && bean.remark.isNotEmpty()) bean.remark else bean.name
                    loadAvatar(bean.avatar)
                }
            } else {
                // Only a fresh launch stores the member list on the server; a resumed one has just
                // copied it from there.
                if (firstLaunch) {
                    agoraServer?.setMembers(memberList)
                }
                memberAdapter = object : ViewHolderAdapter<ExtUserBean>(this, R.layout.item_call_group_user, memberList) {
                    override fun convert(holder: SparseViewHolder?, item: ExtUserBean?) {
                        Glide.with(this@VoiceCallActivity).asBitmap().load(AvatarUrlHelper.buildUrl(item!!.avatar)).apply(RequestOptions().centerCrop()).into(holder!!.findImage(R.id.ivAvatar))

                        // The overlay is shown only for other members whose isGroupMenu is false,
                        // meaning they have not joined (see refreshJoinList and AgoraEvent 2).
                        holder.findView(R.id.frameLayer).visibility = if (App.userId != item.uid && !item.isGroupMenu) View.VISIBLE else View.GONE
                    }
                }
                findViewById<RecyclerView>(R.id.rv).adapter = memberAdapter

                // The group name is shown only to an invited member (callStatus 1). If the group
                // is not in the local database, its avatar is fetched through loadCallData(4).
                val details = DbDao.getInstance(applicationContext).getGroupDetails(id!!)
                if (details != null) {
                    if (callStatus == 1) {
                        findViewById<TextView>(R.id.tvName).text = details.groupname
                        if (firstLaunch) {
                            findViewById<View>(R.id.rl).visibility = View.VISIBLE
                        }
                    }

                    loadAvatar(details.avatar)
                }

                if (details == null) {
                    loadCallData(4)
                }
            }
        } catch (e: Exception) {
            this.finish()
            return
        }

        // Only a fresh call started from this side requests a token. Invites and resumed calls
        // already have one or do not need one.
        if (callStatus == 0 && firstLaunch) {
            loadCallData(0)
        }
    }

    /**
     * Rebuilds memberList and the avatar strip from memberIds using the local user table. Ids that
     * are not in the table are skipped, but the first one missing starts a single group-member
     * fetch, and its success calls this method again.
     */
    private fun refreshJoinList() {
        memberList.clear()
        findViewById<LinearLayout>(R.id.ly).removeAllViews()

        // With no ids, the list and the strip are left empty and the adapter is not notified.
        if (memberIds == null) return

        for (mid in memberIds!!) {
            val bean = DbDao.getInstance(applicationContext).getUserInfoByRom(mid)
            if (bean != null) {
                val userBean = ExtUserBean()
                userBean.uid = mid
                userBean.avatar = bean.avatar
                // A member counts as joined if it is the current user or if its id matches a uid
                // in joinedUids (compared as strings).
                userBean.isGroupMenu = bean.uid == App.userId || joinedUids.any { it.toString() == mid }

                memberList.add(userBean)

                // The strip at R.id.ly shows other members only, as 42dp circles with a 12dp start
                // margin.
                if (bean.uid != App.userId) {
                    val imageView = CircleLayoutImage(this)
                    imageView.load(bean.avatar, bean.uid)
                    val params = LinearLayout.LayoutParams(MediaHelper.dpToPx(this, 42f).toInt(), MediaHelper.dpToPx(this, 42f).toInt())
                    params.marginStart = MediaHelper.dpToPx(this, 12f).toInt()

                    findViewById<LinearLayout>(R.id.ly).addView(imageView, params)
                }
            }

            if (bean == null && !fetchedGroup) {
                fetchedGroup = true
                loadCallData(1)
            }
        }

        // This can run before initData has built the adapter, for example from the invite branch,
        // which is why isInitialized is checked.
        if (::memberAdapter.isInitialized) memberAdapter.notifyDataSetChanged()
    }

    /**
     * The url is kept in the avatar field because showFloatCall and the received-call record reuse
     * it. The placeholder depends on whether this is a friend call or a group call.
     */
    private fun loadAvatar(avatar: String?) {
        this.avatar = avatar

        Glide.with(this).asBitmap().load(AvatarUrlHelper.buildUrl(avatar)).apply(RequestOptions().placeholder(if (TYPE_FRIEND == callType) R.mipmap.icon_default_avatar else R.mipmap.icon_default_group_avatar)).into(findViewById<ImageView>(R.id.iv))
    }

    /**
     * Its message handler does nothing. The activity only uses it to post timeoutRunnable and to
     * call start() when the call connects.
     */
    @SuppressLint("HandlerLeak")
    class CallTickHandler : RepeatTimer(500) {
        public override fun handleMessage(msg: Message) {
        }
    }

    /**
     * Code 0 requests the channel token, 1 refreshes group members, 2 reports that this user
     * joined the group voice, 3 re-joins with the intent's token and adds the current user, and 4
     * loads group details for the avatar.
     */
    fun loadCallData(code: Int) {
        when (code) {
            0 -> {
                val builder = FormBody.Builder()
                    .add("channel_name", channel)
                    .add("type", if (TYPE_FRIEND == callType) "1" else "2")
                    .add("to_uid", id!!)
                // user_list is sent only when extraUidList is set, for example "[7]" on an
                // outgoing friend call, or the intent's "uidList".
                if (!TextUtils.isEmpty(extraUidList)) {
                    builder.add("user_list", extraUidList!!)
                }

                HttpHelper.postInActivity(this, "set_agora_token", builder.build(), AgoreTokenData::class.java, object : ResponseCallback {
                    public override fun onError(data: Any?) {
                        agoraServer?.leaveCall()
                        showToast(ResponseUtils.getMessage(data))
                        this@VoiceCallActivity.finish()
                    }

                    public override fun onSuccess(data: Any?) {
                        val result = data as AgoreTokenData
                        // On code 200, the channel is joined, the ringtone starts and the
                        // 30000/1000 no-answer timer starts, unless the activity was destroyed
                        // while the request ran. Any other code leaves the call and closes the
                        // screen with the server message.
                        if (result.code == 200) {
                            val tokenData = result.data
                            if (tokenData != null) {
                                try {
                                    if (!this@VoiceCallActivity.isDestroyed) {
                                        agoraToken = tokenData.uid_token
                                        agoraServer?.joinChannel(agoraToken, channel)

                                        RingtonePlayer.playRingtone(this@VoiceCallActivity)
                                        timer.start()
                                    }
                                } catch (e: Exception) {
                                    agoraServer?.leaveCall()
                                    finish()
                                }
                            }
                        } else {
                            agoraServer?.leaveCall()
                            showToast(result.msg)
                            this@VoiceCallActivity.finish()
                        }
                    }
                })
            }
            // Each returned user is written into the local user table before refreshJoinList is
            // run again, so the second pass finds members that were missing the first time. Errors
            // are ignored.
            1 -> HttpHelper.getInActivity(this, "lists_member_group/$id", AllGroupUserData::class.java, object : ResponseCallback {
                public override fun onError(data: Any?) {
                }

                @SuppressLint("SetTextI18n")
                public override fun onSuccess(data: Any?) {
                    val groupData = (data as AllGroupUserData).data
                    if (groupData != null) {
                        val lists = groupData.lists
                        if (lists != null) {
                            for (user in lists) {
                                DbDao.getInstance(applicationContext).updateAllUser(user.uid, name = user.nickname, avatar = user.avatar)
                            }
                        }

                        refreshJoinList()
                    }
                }
            })
            // Called once per call, on the first connection of a non-friend call; both the result
            // and any error are ignored.
            2 -> HttpHelper.postInActivity(this, "group_voice_in", FormBody.Builder().add("gid", id!!).add("type", "add").build(), BaseResData::class.java, object : ResponseCallback {
                public override fun onError(data: Any?) {
                }

                public override fun onSuccess(data: Any?) {
                }
            })
            // Used when joining a call already in progress. The current user is added once and
            // marked as joined, unless memberIds already lists them or they are not in the local
            // table.
            3 -> {
                agoraServer?.joinChannel(agoraToken, channel)

                if (memberIds?.contains(App.userId) == true) return

                val bean = DbDao.getInstance(applicationContext).getUserInfoByRom(App.userId!!)
                if (bean == null) return

                val userBean = ExtUserBean()
                userBean.uid = bean.uid
                userBean.avatar = bean.avatar
                userBean.isGroupMenu = true
                memberList.add(userBean)

                // A re-join gets here before initData builds the adapter, which then shows the list.
                if (::memberAdapter.isInitialized) memberAdapter.notifyDataSetChanged()
            }
            // Only the group avatar is taken from the response. It is used when the group is not
            // in the local database, and failures keep the placeholder.
            4 -> HttpHelper.getInActivity(this, "detail_group/$id", GroupInfoData::class.java, object : ResponseCallback {
                public override fun onError(data: Any?) {
                }

                public override fun onSuccess(data: Any?) {
                    val result = data as GroupInfoData
                    if (result.code == 200) {
                        val info = result.data
                        if (info != null) {
                            val group = info.group
                            if (group != null) {
                                loadAvatar(group.avatar)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Events arrive on the main thread, so the views and lists are changed directly. The meaning
     * of each eventType comes from AgoraServer; the branches below show what this screen does for
     * each one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAgoraEvent(e: AgoraEvent) {
        when (e.eventType) {
            // For an invited group member this swaps the header for the member grid. lyAccept is
            // hidden in every call type.
            0 -> {
                if ("group" == callType && callStatus == 1) {
                    findViewById<View>(R.id.rl).visibility = View.GONE
                    findViewById<View>(R.id.rv).visibility = View.VISIBLE
                    memberAdapter.notifyDataSetChanged()
                }

                findViewById<View>(R.id.lyAccept).visibility = View.GONE
            }
            // A uid left. In a group call it is removed from joinedUids, memberIds and memberList,
            // and the server is told. The call ends here only when no joined uids remain. A friend
            // call always records its duration and ends.
            1 -> {
                if (TYPE_FRIEND != callType) {
                    joinedUids.remove(e.uid)
                    memberIds = memberIds?.minus(e.uid.toString())

                    val bean = memberList.firstMatch { it.uid == e.uid.toString() }
                    if (bean != null) {
                        memberList.remove(bean)
                        memberAdapter.notifyDataSetChanged()
                    }

                    applicationContext.leaveGroupVoice(id!!, e.uid.toString())

                    // While other members are still joined, the screen stays open and the channel
                    // is not left.
                    if (joinedUids.size != 0) return

                    this@VoiceCallActivity.pushVoiceEventWithCallback(id!!, "end_voice", if (TYPE_FRIEND != callType) 2 else 1) { _, _ -> }

                    applicationContext.endCallRecord(id!!)
                } else {
                    sendCallRecord(0)
                }

                agoraServer?.leaveCall()
                this@VoiceCallActivity.finish()
            }
            // A uid connected. The first such event starts the call clock and cancels the invite
            // timeout and the no-answer timer; later events only update the members.
            2 -> {
                // startTs is set only on the first connection, so the recorded duration is
                // measured from when audio first connected.
                if (!connected) {
                    callTickHandler.removeCallbacks(timeoutRunnable)
                    callTickHandler.start()

                    if (TYPE_FRIEND != callType) {
                        loadCallData(2)
                    }
                    startTs = System.currentTimeMillis()

                    timer.cancel()
                }

                // Set after the first-connection block, so that block runs only once per instance.
                connected = true
                RingtonePlayer.stopPlayer()

                if (TYPE_FRIEND == callType) {
                    findViewById<View>(R.id.lyTalking).visibility = View.VISIBLE
                    findViewById<View>(R.id.lvAccept).visibility = View.GONE
                    findViewById<View>(R.id.lyInvite).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.lyTalking).visibility = View.VISIBLE
                    findViewById<View>(R.id.lvAccept).visibility = View.GONE
                    findViewById<View>(R.id.lyInvite).visibility = View.GONE

                    joinedUids.add(e.uid)

                    // The uid is added to memberIds only when the list already exists; a null
                    // memberIds stays null.
                    if (memberIds?.contains(e.uid.toString()) != true) {
                        memberIds = memberIds?.plus(e.uid.toString())
                    }

                    val bean = memberList.firstMatch { it.uid == e.uid.toString() }

                    if (bean != null) {
                        bean.isGroupMenu = true
                        memberAdapter.notifyDataSetChanged()
                    }

                    // Unknown members are added only if memberIds knows them. If the local table
                    // has no entry, a bean with only the uid is added and the group-member request
                    // is sent. That request runs again on every such event.
                    if (bean == null && memberIds?.contains(e.uid.toString()) == true) {
                        val user = DbDao.getInstance(applicationContext).getUserInfoByRom(e.uid.toString())
                        if (user != null) {
                            val userBean = ExtUserBean()
                            userBean.uid = user.uid
                            userBean.avatar = user.avatar
                            userBean.isGroupMenu = true
                            memberList.add(userBean)

                            memberAdapter.notifyDataSetChanged()
                        }

                        if (user == null) {
                            val userBean = ExtUserBean()
                            userBean.uid = e.uid.toString()
                            memberList.add(userBean)

                            loadCallData(1)
                        }
                    }
                }
            }
            3, 10 -> {
                // A friend call leaves its record: the duration once connected, otherwise who
                // gave up (3 is this side, 10 the other side).
                if (TYPE_FRIEND == callType) {
                    sendCallRecord(if (connected) 0 else if ((e.eventType == 3) == (callStatus == 0)) 1 else 2)
                }
                this@VoiceCallActivity.finish()
            }
            // Shows the elapsed time formatted with TimeUtils.formatDuration, the same formatter
            // that sendCallRecord uses for seconds.
            4 -> {
                findViewById<TextView>(R.id.tvTips).text = TimeUtils.formatDuration(e.value.toInt())
            }
        }
    }

    /**
     * Uses the system MANAGE_OVERLAY_PERMISSION action with this app's package, so the settings
     * open on this app's own entry.
     */
    private fun openOverlaySettings() {
        val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION")
        intent.data = Uri.parse("package:" + this.packageName)
        this.startActivity(intent)
    }

    /**
     * Unregistering here stops any later call or signal event from touching this destroyed screen.
     * The timeout and the no-answer timer are stopped as well.
     */
    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
        callTickHandler.removeCallbacksAndMessages(null)

        timer.cancel()
    }

    /**
     * Busy signals are handled for friend calls only. Other signals must be for this group.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun voiceEvent(e: VoiceSignalEvent) {
        // Every friend-scope signal returns here; only "busy_voice" has an effect, setting busy
        // and showing a toast.
        if (TYPE_FRIEND == e.scope) {
            if ("busy_voice" == e.action) {
                busy = true
                this.showToast("对方正忙")
            }
            return
        }

        // Signals for other groups are ignored, because one app can receive events for several
        // groups.
        if (e.groupId != id) return

        // A member leaving by signal is removed only from memberList. joinedUids and memberIds are
        // changed only by AgoraEvent 1.
        if ("user_leave_voice" == e.action) {
            val bean = memberList.firstMatch { it.uid == e.userId }
            if (bean != null) {
                memberList.remove(bean)
                memberAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Reopens this activity with an empty intent. Because agoraServer still exists, initViews
     * treats the new instance as a resumed call. The request code matches the notification id, and
     * FLAG_UPDATE_CURRENT updates an existing PendingIntent.
     */
    private fun createCallPendingIntent(): PendingIntent {
        val intent = Intent(this, VoiceCallActivity::class.java)
        return PendingIntent.getActivity(
            this,
            CALL_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Posts an ongoing high-importance notification whose tap reopens the call. Posting errors are
     * ignored. onResume removes it again under the same id.
     */
    private fun showCallNotification() {
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(
                CALL_NOTIFICATION_ID,
                createNotification("callVoice", NotificationImportance.HIGH) {
                    setContentTitle("语音通话")
                    setContentText("点击查看详情")
                    setSmallIcon(R.mipmap.ic_launcher)
                    setContentIntent(createCallPendingIntent())
                    setOngoing(true)
                    setDefaults(4)
                }
            )
        } catch (e: Exception) {
        }

    }

    /**
     * An empty override, so the back key cannot leave the call screen. Leaving goes through
     * hang-up, minimising, or the end of the call.
     */
    override fun onBackPressed() {
    }

    /**
     * Removes the call notification when the screen is visible again, whether the user came back
     * through it or not.
     */
    override fun onResume() {
        super.onResume()
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(CALL_NOTIFICATION_ID)
        } catch (e: Exception) {
        }
    }

    /**
     * The notification is posted whenever the system saves the state, so a call screen sent to the
     * background stays reachable from the notification.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        showCallNotification()
    }

    /**
     * Every way out of the screen goes through here: the ringtone stops, a pending timeout is
     * dropped, and the exit animation is disabled.
     */
    override fun finish() {
        super.finish()
        RingtonePlayer.stopPlayer()
        callTickHandler.removeCallbacks(timeoutRunnable)
        overridePendingTransition(0, 0)
    }

    /**
     * Writes a friend-call result as a local chat message under the key TYPE_FRIEND + id (for
     * example "friend42") and updates or creates that chat's recent entry. 0 is the duration, 1
     * cancelled, 2 refused, 3 no answer and 4 busy; any other value gives empty content.
     */
    private fun sendCallRecord(status: Int) {
        // Only the duration record is protected against repeats, so the same call cannot log its
        // length twice.
        if (calling && status == 0) return

        val content: String
        when (status) {
            0 -> {
                calling = true
                // Seconds are computed from startTs. For example, a call that connected 95400 ms
                // ago is formatted from 95.
                content = "通话时间" + "  " + TimeUtils.formatDuration(((System.currentTimeMillis() - startTs) / 1000).toInt())
            }
            1 -> content = if (callStatus == 0) "已取消" else "对方已取消"
            2 -> content = if (callStatus == 0) "对方已拒绝" else "已拒绝"
            3 -> content = if (callStatus == 0) "对方无应答" else "未接听"
            4 -> content = "对方正忙"
            else -> content = ""
        }

        // The message is type 5. On the caller's side it comes from the cached user profile; on
        // the receiving side it is attributed to the friend, using the avatar kept by loadAvatar
        // and the name shown on screen.
        val m = createMsg(5, content, id!!) {
            if (callStatus == 1) {
                it.orientation = 0
            }
            val bean = PreferenceHelper.getObject(this, "userCache", ExtUserBean::class.java)
            it.msgStatus = 0
            it.from = if (callStatus == 0) bean.uid else id
            it.avatar = if (callStatus == 0) bean.avatar else avatar
            it.nickname = if (callStatus == 0) bean.nickname else findViewById<TextView>(R.id.tvName).text.toString().trim()
        }

        // The MsgEvent is posted after the insert, so its listeners can read the stored message.
        DbDao.getInstance(applicationContext).insertMsg(TYPE_FRIEND + id, m)
        EventBus.getDefault().post(MsgEvent(m))

        // An existing recent entry only gets a new preview text and a timestamp in seconds. A new
        // one also takes do-not-disturb, pinning and the friend's name from local tables, starting
        // with unread_count 1.
        val bean = DbDao.getInstance(applicationContext).getRecentChatListTable(TYPE_FRIEND + id)

        if (bean != null) {
            bean.bean.content = "[语音通话]"
            bean.bean.content_type = "txt"
            bean.bean.timestamp = (System.currentTimeMillis() / 1000).toInt()

            DbDao.getInstance(applicationContext).updateRecentChatTable(bean)
        } else {
            val recent = RecentChatBean()

            recent.content = "[语音通话]"
            recent.timestamp = (System.currentTimeMillis() / 1000).toInt()
            recent.unread_count = 1
            recent.id = id
            recent.type = TYPE_FRIEND
            val relation = DbDao.getInstance(applicationContext).getChatRelation(TYPE_FRIEND + id)
            if (relation != null) {
                recent.is_disturb = relation.isDisturb
                recent.is_top = relation.isTop
                recent.topTime = relation.topTime
            }
            recent.content_type = "txt"
            recent.mid = m.mid

            val userInfo = DbDao.getInstance(applicationContext).getFriendInfo(id!!)
            if (userInfo != null) {
                recent.avatar = userInfo.avatar
                recent.name = if (!TextUtils.isEmpty(userInfo.remark)) userInfo.remark else userInfo.name
                recent.nickname = userInfo.name
            }

            DbDao.getInstance(applicationContext).insertRecent(TYPE_FRIEND + id, recent)
        }


        // Posted after the recent-chat table is written, with code 11 and the chat key.
        EventBus.getDefault().post(OperatorEvent(11, TYPE_FRIEND + id, null))
    }

    /**
     * TYPE_FRIEND doubles as the prefix of the local chat key.
     */
    companion object {
        const val TYPE_FRIEND = "friend"
        const val TYPE_GROUP = "group"

        /**
         * Kept outside the activity on purpose, so the call and its state survive the activity
         * being finished for the floating window and then recreated.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmField
        var agoraServer: AgoraServer? = null

        /**
         * Shared by notify, cancel and the PendingIntent request code, which is why reopening the
         * call and clearing the notification refer to the same entry.
         */
        private const val CALL_NOTIFICATION_ID = 111
    }
}
