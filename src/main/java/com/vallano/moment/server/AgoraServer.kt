package com.vallano.moment.server

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.chat.leaveGroupVoice
import app.chat.pushVoiceEvent
import app.event.AgoraEvent
import app.event.VoiceSignalEvent
import com.vallano.moment.core.App
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.module.chat.VoiceCallActivity
import com.yhao.floatwindow.FloatWindow
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Keeps one voice call alive while its screen comes and goes: the engine, the call's target,
 * type ("friend"/"group") and side (callStatus 0 caller, 1 callee), who joined, mute and
 * speaker. Engine callbacks reach the call screen as AgoraEvent: 0 joined, 1 a uid left,
 * 2 a uid joined, 3 this side ended, 10 the other side ended, 4 elapsed seconds while connected.
 */
class AgoraServer private constructor() : IRtcEngineEventHandler() {
    private var context: Context? = null
    private var engine: RtcEngine? = null
    private val handler = Handler(Looper.getMainLooper())

    private var targetId: String? = null
    private var callType = VoiceCallActivity.TYPE_FRIEND
    private var callStatus = 0
    private var connected = false
    private var startTime = 0L
    private var micMuted = false
    private var members: List<ExtUserBean>? = null
    private var memberIds: List<String>? = null
    private val joinedUids = ArrayList<Int>()

    private val ticker = object : Runnable {
        override fun run() {
            if (!connected) return
            EventBus.getDefault().post(AgoraEvent(4, 0, (System.currentTimeMillis() - startTime) / 1000))
            handler.postDelayed(this, 1000)
        }
    }

    fun initialize(context: Context) {
        this.context = context.applicationContext
        engine = RtcEngine.create(context, APP_ID, this)
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    fun startCall(id: String, callType: String, callStatus: Int) {
        targetId = id
        this.callType = callType
        this.callStatus = callStatus
    }

    fun joinChannel(token: String?, channel: String) {
        engine?.joinChannel(token, channel, null, App.userId?.toIntOrNull() ?: 0)
    }

    /**
     * Leaves the channel and ends this call object; the screen finishes itself. The foreground
     * service, the floating call view and the call notification (111) go with it.
     */
    fun leaveCall() {
        handler.removeCallbacks(ticker)
        connected = false
        engine?.leaveChannel()
        RtcEngine.destroy()
        engine = null
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        App.sessionKey = null
        context?.let {
            it.stopService(Intent(it, TalkingServer::class.java))
            (it.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(111)
        }
        FloatWindow.destroy()
        if (VoiceCallActivity.agoraServer === this) VoiceCallActivity.agoraServer = null
        if (instanceRef === this) instanceRef = null
    }

    /**
     * Hang up during the call: the other side is told, then the call ends. A group call ends for
     * all only when nobody else is in it; otherwise this member just leaves it.
     */
    fun hangUp() {
        val id = targetId
        if (VoiceCallActivity.TYPE_FRIEND != callType && joinedUids.isNotEmpty() && id != null) {
            context?.leaveGroupVoice(id)
        } else {
            notifyPeer("end_voice")
        }
        leaveCall()
        EventBus.getDefault().post(AgoraEvent(3))
    }

    /** The caller gives up before an answer. */
    fun cancelCall() {
        notifyPeer("end_voice")
        leaveCall()
        EventBus.getDefault().post(AgoraEvent(3))
    }

    /** The callee turns the invite down; a group call goes on without this member. */
    fun refuseCall() {
        if (VoiceCallActivity.TYPE_FRIEND == callType) notifyPeer("end_voice")
        leaveCall()
        EventBus.getDefault().post(AgoraEvent(3))
    }

    private fun notifyPeer(event: String) {
        val id = targetId ?: return
        context?.pushVoiceEvent(id, event, if (VoiceCallActivity.TYPE_FRIEND == callType) 1 else 2, IgnoreCallback)
    }

    fun muteMic(muted: Boolean) {
        micMuted = muted
        engine?.muteLocalAudioStream(muted)
    }

    fun isMicMuted(): Boolean = micMuted

    fun setSpeakerOn(on: Boolean) {
        engine?.setEnableSpeakerphone(on)
    }

    fun isSpeakerOn(): Boolean = engine?.isSpeakerphoneEnabled ?: false

    fun getTargetId(): String? = targetId

    fun getCallType(): String = callType

    fun getCallStatus(): Int = callStatus

    fun isConnected(): Boolean = connected

    fun getStartTime(): Long = startTime

    fun getMembers(): List<ExtUserBean>? = members

    fun setMembers(members: List<ExtUserBean>) {
        this.members = ArrayList(members)
    }

    fun getJoinedUids(): List<Int> = joinedUids

    fun getMemberIds(): List<String>? = memberIds

    fun setMemberIds(ids: List<String>?) {
        memberIds = ids
    }

    override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
        EventBus.getDefault().post(AgoraEvent(0, uid))
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        if (!joinedUids.contains(uid)) joinedUids.add(uid)
        if (!connected) {
            connected = true
            startTime = System.currentTimeMillis()
            handler.postDelayed(ticker, 1000)
        }
        EventBus.getDefault().post(AgoraEvent(2, uid))
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        joinedUids.remove(uid)
        EventBus.getDefault().post(AgoraEvent(1, uid))
    }

    /** The other side of a one-to-one call ended or let it time out, or this group call ended. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVoiceSignal(event: VoiceSignalEvent) {
        if (callType != event.scope) return
        if (VoiceCallActivity.TYPE_FRIEND == callType) {
            if (event.action != "end_voice" && event.action != "time_out_voice" || event.userId != targetId) return
        } else if (event.action != "end_voice" || event.groupId != targetId) return
        leaveCall()
        EventBus.getDefault().post(AgoraEvent(10))
    }

    companion object {
        private const val APP_ID = "moment-voice"
        private var instanceRef: AgoraServer? = null

        /** The call in progress, or a new one. */
        @JvmStatic
        val instance: AgoraServer
            get() = instanceRef ?: AgoraServer().also { instanceRef = it }
    }
}
