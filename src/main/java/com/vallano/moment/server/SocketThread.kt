/*
 * Keeps one long-lived WebSocket and turns the server's frames into local database writes and
 * EventBus events. The thread is started by onAppForeground, builds its Handler in
 * onLooperPrepared and then connects. WebSocket callbacks and EventBus handlers are all posted
 * onto that Handler, and callbacks from a socket that has since been replaced are dropped. Frames
 * are routed in onFrame, and connection_established is what marks the link usable and starts
 * subscriptions and pings. Outgoing chat messages do not use the socket: they go over HTTP
 * send_msg, and the top-level helpers record the result. getInstance hands out one thread until
 * release() clears it.
 */
package com.vallano.moment.server

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import app.chat.downloadVoiceIfMissing
import app.chat.pushVoiceEvent
import app.chat.requestOssToken
import app.common.core.event.SendMsgInfo
import app.event.FriendEvent
import app.event.GroupEvent
import app.event.GroupVoiceEvent
import app.event.JoinRoomEvent
import app.event.MatchEvent
import app.event.MessageEvent
import app.event.MsgListEvent
import app.event.RoomMessageEvent
import app.event.RoomMsgDeleteEvent
import app.event.RoomSubscribeEvent
import app.event.ScoreEvent
import app.event.UserOfflineEvent
import app.event.VoiceSignalEvent
import app.media2.MediaHelper
import app.media2.PrefsUtil
import app.media2.TimedLogger
import app.net.HttpHelper
import app.net.UrlChecker
import app.net.UrlConfig
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.vallano.moment.core.App
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.OssToken
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.msg.SingleMsgData
import com.vallano.moment.entity.socket.SocketData
import com.vallano.moment.entity.socket.SocketEventBean
import com.vallano.moment.module.MainActivity
import com.vallano.moment.module.chat.P2PActivity
import com.vallano.moment.module.chat.TeamChatActivity
import com.vallano.moment.module.chat.VoiceCallActivity
import com.vallano.moment.module.contact.NewNotifyActivity
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.concurrent.TimeUnit

/**
 * The real-time channel: one WebSocket to UrlConfig.wsUrl that speaks the Pusher protocol (v7).
 * Everything runs on this thread's looper. Once connected it subscribes, with a user signed in,
 * the user's own channel (user-<uid>) and every stored group (group-<gid>); for guests too, the
 * live score channel and the rooms asked for with JoinRoomEvent/RoomSubscribeEvent. Incoming
 * events are stored and handed on as EventBus events. A lost connection is retried until release().
 */
class SocketThread : HandlerThread("SocketThread") {
    /**
     * Null until onLooperPrepared, so anything passed to post() before then is dropped.
     */
    private var handler: Handler? = null
    private var socket: WebSocket? = null
    /**
     * True only after connection_established, not when the socket merely opens; subscribe() sends
     * nothing while it is false.
     */
    private var connected = false
    /**
     * Never reset once set; connect and reconnectLater stop, and getInstance builds a fresh thread
     * after release has cleared current.
     */
    private var released = false
    /**
     * Drives the backoff in reconnectLater and goes back to 0 on connection_established.
     */
    private var retries = 0
    /**
     * Ping interval in seconds, taken from the server's activity_timeout.
     */
    private var activityTimeout = 120L
    /**
     * Decides whether an incoming call opens the call screen at once or is parked in pendingCall.
     */
    private var foreground = true
    /**
     * Written on this thread and taken from other threads, so every access locks on this object.
     */
    private var pendingCall: SocketData? = null

    /** Channels asked for (groups joined, rooms); kept across reconnects. */
    private val rooms by lazy { BindListFactory() }

    /** Channels subscribed on the current connection. */
    private val bound by lazy { BindListFactory() }

    /**
     * Kept as fields so removeCallbacks can cancel exactly the scheduled ping or retry.
     */
    private val pingTask = Runnable { ping() }
    private val connectTask = Runnable { connect() }

    /**
     * The Handler is created before EventBus registration, so events that arrive right after
     * registering already have a Handler to post to.
     */
    override fun onLooperPrepared() {
        handler = Handler(looper)
        EventBus.getDefault().register(this)
        connect()
    }

    private fun post(action: () -> Unit) {
        handler?.post(action)
    }

    /** Back in front: starts the thread if it never ran, reconnects at once if the link is down. */
    fun onAppForeground(force: Boolean) {
        // Recorded even after release, so later invites still know the app state.
        foreground = true
        if (released) return
        if (state == Thread.State.NEW) {
            // A fresh thread connects from onLooperPrepared, so nothing is posted here.
            start()
        } else if (force || !connected) {
            post {
                // Cancels a scheduled backoff retry so it cannot open a second socket after this
                // one.
                handler?.removeCallbacks(connectTask)
                connect()
            }
        }
    }

    fun onAppBackground() {
        foreground = false
    }

    /** Takes the call offered while the app was in the background, if any. */
    @Synchronized
    fun getPendingCall(): SocketData? {
        // Reading and clearing under the same lock hands each parked call out only once.
        val call = pendingCall
        pendingCall = null
        return call
    }

    /** After a login or logout: reconnects for the user now signed in, or for a guest; the rooms asked for stay. */
    fun restart() {
        // Drops group channels from the wanted list and keeps rooms; the user and group channels
        // are rebuilt by subscribeAll for whoever is signed in after the forced reconnect.
        post { rooms.retainAll { it.startsWith("room-") } }
        onAppForeground(true)
    }

    /** At logout: closes the socket and ends the thread. */
    fun release() {
        // Set first, so socket callbacks still in flight stop at the released checks instead of
        // scheduling a reconnect.
        released = true
        connected = false
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        socket?.close(1000, "release")
        socket = null
        // Drops pending pings, retries and posted actions before the looper quits.
        handler?.removeCallbacksAndMessages(null)
        quitSafely()
        synchronized(SocketThread::class.java) {
            // Only clears the shared instance if it is still this thread, so a newer one is not
            // lost.
            if (current === this) current = null
        }
    }

    private fun connect() {
        if (released) return
        // The old socket is replaced here, so the identity checks in Listener ignore anything it
        // still reports.
        socket?.cancel()
        connected = false
        // Subscriptions belong to one connection; clearing them lets subscribeAll send them again
        // after the handshake.
        bound.clear()
        HttpHelper.ensureClient()
        // A read timeout of 0 turns the timeout off for this long-lived socket; liveness comes
        // from pings instead.
        val client = HttpHelper.client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        val request = Request.Builder().url(UrlConfig.wsUrl).build()
        socket = client.newWebSocket(request, Listener())
    }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // OkHttp calls these on its own threads; posting moves the work onto this thread, and
            // the identity check skips frames from a superseded socket.
            post { if (webSocket === socket) onFrame(text) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            post { if (webSocket === socket) reconnectLater() }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            TimedLogger.logInfo("SocketThread failure ${t.message}", System.currentTimeMillis())
            post { if (webSocket === socket) reconnectLater() }
        }
    }

    /**
     * Called for both a clean close and a failure; each one that reaches here schedules one retry
     * unless released.
     */
    private fun reconnectLater() {
        connected = false
        socket = null
        if (released) return
        handler?.removeCallbacks(pingTask)
        // 2 s, 4 s, 8 s ... at most 30 s between tries.
        val delay = minOf(30_000L, 2_000L shl minOf(retries, 4))
        retries++
        handler?.postDelayed(connectTask, delay)
    }

    /**
     * Reschedules itself, so one chain runs per connection; it starts at connection_established
     * and stops in reconnectLater or release.
     */
    private fun ping() {
        send("pusher:ping", JSONObject())
        handler?.postDelayed(pingTask, activityTimeout * 1000)
    }

    /**
     * With no socket the frame is silently dropped.
     */
    private fun send(event: String, data: JSONObject) {
        val frame = JSONObject()
        frame["event"] = event
        frame["data"] = data
        socket?.send(frame.toJSONString())
    }

    private fun subscribe(channel: String) {
        // add() must report the channel as new, so each channel is subscribed at most once per
        // connection; a channel wanted while offline is picked up by subscribeAll later.
        if (!connected || !bound.add(channel)) return
        send("pusher:subscribe", JSONObject().apply { put("channel", channel) })
    }

    private fun unsubscribe(channel: String) {
        // Removed from the wanted list even if it is not bound, so it is not resubscribed on a
        // later reconnect; the server is told only when it was bound.
        rooms.remove(channel)
        if (bound.remove(channel)) send("pusher:unsubscribe", JSONObject().apply { put("channel", channel) })
    }

    /**
     * The user and group channels are derived again on every connection rather than stored in
     * rooms; guests skip both.
     */
    private fun subscribeAll() {
        if (!TextUtils.isEmpty(App.userId)) {
            subscribe("user-${App.userId}")
            DbDao.getInstance(appContext).getAllGroups()?.forEach { subscribe("group-${it.gid}") }
        }
        subscribe("live")
        rooms.toList().forEach { subscribe(it) }
    }

    /**
     * Remembered in rooms so it survives reconnects, and subscribed at once if the link is up.
     */
    private fun want(channel: String) {
        rooms.add(channel)
        subscribe(channel)
    }

    @Subscribe
    fun onJoinRoom(event: JoinRoomEvent) = post { want(event.room) }

    /** Action 1 leaves the channels; 0 and 2 (re)subscribe them. */
    @Subscribe
    fun onRoomSubscribe(event: RoomSubscribeEvent) = post {
        event.rooms.forEach {
            // Actions 0 and 2 take the same path, and want() skips channels already bound.
            if (event.action == 1) unsubscribe(it) else want(it)
        }
    }

    /** Messages written locally by the forward screens still have to be sent. */
    @Subscribe
    fun onMsgList(event: MsgListEvent) = post {
        // The event's id and type only fill fields the message lacks.
        event.list.forEach { msg ->
            if (msg.to == null) msg.to = event.id
            if (msg.type == null) msg.type = event.type
            sendMsg(msg)
        }
    }

    /**
     * A frame that does not parse is ignored.
     */
    private fun onFrame(text: String) {
        val frame = try {
            JSON.parseObject(text)
        } catch (e: Exception) {
            return
        }
        val event = frame.getString("event") ?: return
        // The payload comes as a string of JSON; anything that is not an object becomes an empty
        // object, and handlers that need beans parse raw again.
        val raw = frame.getString("data") ?: "{}"
        val data: JSONObject = try {
            if (raw.trim().startsWith("{")) JSON.parseObject(raw) else JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }
        // Events not matched below are treated as call signals when their data carries a "scope"
        // field.
        when (event) {
            "pusher:connection_established" -> {
                connected = true
                retries = 0
                // A missing or non-positive activity_timeout falls back to 120 s.
                activityTimeout = data.getLongValue("activity_timeout").takeIf { it > 0 } ?: 120L
                subscribeAll()
                // The old ping is removed first so only one ping chain runs.
                handler?.removeCallbacks(pingTask)
                handler?.postDelayed(pingTask, activityTimeout * 1000)
                EventBus.getDefault().post(FriendEvent("init", null))
            }
            "pusher:ping" -> send("pusher:pong", JSONObject())
            "pusher:error" -> TimedLogger.logInfo("SocketThread error $raw", System.currentTimeMillis())
            "new_message" -> onNewMessage(JSON.parseObject(raw, MsgBean::class.java))
            "revoke" -> onRevoke(JSON.parseObject(raw, SocketEventBean::class.java))
            "group_del_msg" -> {
                val bean = JSON.parseObject(raw, SocketEventBean::class.java)
                // The local copy is deleted before listeners hear of the deletion.
                DbDao.getInstance(appContext).deleteFromMid(bean.mid)
                EventBus.getDefault().post(FriendEvent("group_del_msg", bean, true))
            }
            "read_msg" -> {
                val bean = SocketEventBean().apply {
                    uid = data.getString("from")
                    mid = data.getString("mid")
                }
                // The key "friend" plus the sender's uid matches the key onNewMessage builds for
                // that friend's chat.
                DbDao.getInstance(appContext).markAsRead("friend${bean.uid}", bean.mid)
                EventBus.getDefault().post(FriendEvent("read_msg", bean))
            }
            "friendApply" -> onFriendApply(data.getString("uid"))
            "addFriend", "removeFriend" -> {
                val bean = SocketEventBean().apply { uid = data.getString("uid") }
                // Both events are forwarded under their own name; only removeFriend changes the
                // database.
                if (event == "removeFriend") DbDao.getInstance(appContext).deleteFriend(bean.uid)
                EventBus.getDefault().post(FriendEvent(event, bean))
            }
            "user_status" -> EventBus.getDefault().post(UserOfflineEvent(data.getString("uid"), data.getIntValue("status")))
            "add_group" -> want("group-${data.getString("gid")}")
            "remove_group" -> {
                // Also drops the group from the wanted list, so a reconnect does not rejoin it.
                unsubscribe("group-${data.getString("gid")}")
                EventBus.getDefault().post(GroupEvent(1, data.getString("gid")))
            }
            "group_apply" -> EventBus.getDefault().post(GroupEvent(1, data.getString("gid")))
            "group_voice" -> EventBus.getDefault().post(GroupVoiceEvent(MsgBean().apply {
                // Listeners get a bare MsgBean holding only the group id and the type.
                to = data.getString("gid")
                type = "group"
            }))
            "voice_invite" -> onVoiceInvite(frame.getString("channel"), data, raw)
            "room_message" -> EventBus.getDefault().post(RoomMessageEvent(JSON.parseObject(raw, MsgBean::class.java)))
            "room_msg_delete" -> EventBus.getDefault().post(RoomMsgDeleteEvent(JSON.parseObject(raw, MsgBean::class.java)))
            "match_switch" -> EventBus.getDefault().post(MatchEvent(data.getString("roomId"), data.getString("matchId"),
                data.getString("memberId"), data.getString("type")))
            "score" -> EventBus.getDefault().post(ScoreEvent(raw))
            else -> if (data.containsKey("scope")) onVoiceSignal(event, data)
        }
    }

    /**
     * Stores a chat message and updates its conversation row. The echo of a message sent from
     * this device (same sendId) is left to the send callback.
     */
    private fun onNewMessage(msg: MsgBean) {
        val dao = DbDao.getInstance(appContext)
        val mine = msg.from == App.userId
        // A message from this user whose sendId is already stored is the echo of a local send, and
        // the send callback updates that row.
        if (mine && !msg.sendId.isNullOrEmpty() && dao.getMsgBySendId(msg.sendId) != null) return
        // Already stored (a notice this app wrote itself, or a repeat).
        if (dao.findMsgByMid(msg.mid) != null) return
        // A friend chat is keyed by the other side and a group chat by the group. User 5 sending
        // to 9 and 9 sending to 5 both give friend9; a message to group 3 gives group3.
        val peer = if (msg.type == "friend") (if (mine) msg.to else msg.from) else msg.to
        val key = msg.type + peer
        MsgBeanFiller(msg.from).invoke(msg)
        if (mine) msg.orientation = 1
        if (msg.avatar.isNullOrEmpty()) msg.avatar = msg.from_avatar
        if (msg.nickname.isNullOrEmpty()) msg.nickname = msg.from_name
        // Only this user's own messages are stored as read.
        msg.isRead = mine
        dao.insertMsg(key, msg)
        // The voice download starts only after the row is stored.
        if (msg.content_type == "voice") msg.downloadVoiceIfMissing()
        val open = if (msg.type == "friend") {
            P2PActivity.getCurrentInstance() != null && P2PActivity.getCurrentChatId() == peer
        } else {
            TeamChatActivity.getCurrentInstance() != null && TeamChatActivity.getCurrentChatId() == peer
        }
        // The message counts as unread only when it is not this user's own and its chat is not the
        // one open on screen.
        dao.updateRecentFromId(key, msg.timestamp, null, !open && !mine, msg)
        // A group text whose remark includes this user's id marks the chat with a reminder.
        if (msg.type == "group" && msg.content_type == "txt" && msg.remark?.contains(App.userId ?: "-") == true) {
            dao.markRemind(key)
        }
        // The badge is recounted from the database rather than incremented.
        MainActivity.getInstance()?.setApplyBadge(0, dao.getTotalUnreadCount())
        EventBus.getDefault().post(MessageEvent(msg))
    }

    private fun onRevoke(bean: SocketEventBean) {
        val dao = DbDao.getInstance(appContext)
        // The stored message stays in place as a notice instead of being deleted.
        dao.findMsgByMid(bean.mid)?.let {
            it.content_type = "notice"
            it.sub_type = "notice"
            it.content = "此消息已撤回"
            dao.updateMsg(it)
        }
        // A friend chat is keyed by the other side: the receiver when the sender is this user.
        bean.key = bean.type + if (bean.type == "group") bean.id else if (bean.uid == App.userId) bean.id else bean.uid
        // The chat-list row is rewritten only while it still shows the revoked message.
        dao.getRecentChatListTable(bean.key)?.takeIf { it.bean?.mid == bean.mid }?.let {
            it.bean.content_type = "notice"
            it.bean.sub_type = "notice"
            it.bean.content = "此消息已撤回"
            dao.updateRecentChatTable(it)
        }
        EventBus.getDefault().post(FriendEvent("revoke", bean))
    }

    /** A new requester raises the friend-request count, as the offline sync does. */
    private fun onFriendApply(uid: String?) {
        val ctx = appContext
        // The requester uids are kept per user as one comma-joined string.
        val uids = PrefsUtil.getString(ctx, "apply_friend_arrays" + App.userId, "")
            ?.split(",")?.filter { it.isNotEmpty() }?.toMutableList() ?: mutableListOf()
        // A repeated requester changes nothing, though the event below is still posted. For
        // example, with "7,8" stored and a count of 2, uid 9 gives "7,8,9" and a count of 3.
        if (uid != null && !uids.contains(uid)) {
            uids.add(uid)
            PrefsUtil.putString(ctx, "apply_friend_arrays" + App.userId, uids.joinToString(","))
            // While the notification screen is open, the count is reset to 0 instead.
            val count = if (NewNotifyActivity.getActivity() != null) 0
            else PrefsUtil.getInt(ctx, "applyFriendCount" + App.userId, 0) + 1
            PrefsUtil.putInt(ctx, "applyFriendCount" + App.userId, count)
            MainActivity.getInstance()?.setApplyBadge(1, count)
        }
        EventBus.getDefault().post(FriendEvent("friendApply", SocketEventBean().apply { this.uid = uid }))
    }

    /**
     * A call offer. During another call the caller is told this user is busy. In the foreground
     * the call screen opens at once; otherwise the offer waits for getPendingCall().
     */
    private fun onVoiceInvite(channel: String?, data: JSONObject, raw: String) {
        val call = SocketData().apply {
            // The channel inside the data wins over the frame's channel.
            this.channel = data.getString("channel") ?: channel
            this.data = raw
            event = "voice_invite"
        }
        val group = call.channel?.startsWith("group-") == true
        // "group-12" gives 12 and "presence-34" gives 34; any other channel name is left
        // unchanged.
        val id = if (group) call.channel.removePrefix("group-") else call.channel?.removePrefix("presence-")
        if (App.isInVoiceCall()) {
            // Without an id there is no one to reply to, so the offer is just dropped.
            if (id != null) appContext.pushVoiceEvent(id, "busy_voice", if (group) 2 else 1, IgnoreCallback)
            return
        }
        // Set before the background check, so a parked call already marks the session.
        App.sessionKey = (if (group) "group-" else "friend-") + id
        if (!foreground) {
            // The call stays parked until getPendingCall takes it or onVoiceSignal clears it.
            synchronized(this) { pendingCall = call }
            return
        }
        val users = data.getJSONArray("user")?.toJavaList(String::class.java) ?: emptyList()
        // Starting from the application context needs NEW_TASK; callStatus 1 opens the screen as
        // the callee.
        appContext.startActivity(Intent(appContext, VoiceCallActivity::class.java)
            .putExtra("id", id)
            .putExtra("type", if (group) "group" else "friend")
            .putExtra("callStatus", 1)
            .putExtra("idList", MediaHelper.run { users.joinList() })
            .putExtra("token", data.getString("uid_token"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Call signals (join, busy, leave, end, timeout ...). An ended offer is no longer pending. */
    private fun onVoiceSignal(event: String, data: JSONObject) {
        val scope = data.getString("scope")
        val uid = data.getString("uid")
        // Group signals may carry the group under "id" instead of "gid".
        val gid = data.getString("gid") ?: data.getString("id")
        val call = synchronized(this) { pendingCall }
        // An end, timeout or refusal for the parked call's channel cancels it. For example, parked
        // presence-34 with end_voice from uid 34 is cleared.
        if (call != null && (event.contains("end") || event.contains("time_out") || event.startsWith("refuse")) &&
            (call.channel == "presence-$uid" || call.channel == "group-$gid")
        ) {
            // Checked again under the lock, because getPendingCall may have taken the call since
            // it was read.
            synchronized(this) { if (pendingCall === call) pendingCall = null }
        }
        // Every signal is forwarded, whether or not a parked call matched.
        EventBus.getDefault().post(VoiceSignalEvent(event, scope, uid, gid))
    }

    /**
     * Sends a message already stored locally: text and uploaded files go straight to the server,
     * a local file is uploaded first.
     */
    fun sendMsg(msg: MsgBean) {
        // A message without a sendId falls back to its mid as the server's verify value.
        val type = msg.type ?: "friend"
        val verify = msg.sendId ?: msg.mid
        // Text, or content that is already a URL, is posted directly; anything else is treated as
        // a local file that needs an upload token first.
        if (msg.content_type == "txt" || UrlChecker.isUrl(msg.content)) {
            val token = OssToken().apply {
                uid = msg.to
                this.type = type
                contentType = msg.content_type
                mid = msg.mid
                remark = msg.remark
                this.verify = verify
                // Text sends no resource address.
                resourceUrl = if (msg.content_type == "txt") null else msg.content
            }
            postSendRequest(this, sendForm(msg, verify), token)
        } else {
            appContext.requestOssToken(msg.to, msg.mid, msg.content_type, type, msg.remark, verify,
                SendMsgHandler(SendMsgInfo(msg.mid, msg.to, type, msg.content_type, msg.content), this))
        }
    }

    /** Sends a failed message again; a file whose upload never finished is uploaded again. */
    fun resend(msg: MsgBean) {
        // A direct resend reports through ResendCallback instead of MessageSendCallback.
        if (msg.content_type == "txt" || UrlChecker.isUrl(msg.content)) {
            HttpHelper.postAsync(appContext, "send_msg", sendForm(msg, msg.sendId ?: msg.mid),
                SingleMsgData::class.java, ResendCallback(msg, this))
        } else {
            sendMsg(msg)
        }
    }

    /**
     * A missing remark is sent as an empty string and a missing type as "friend".
     */
    private fun sendForm(msg: MsgBean, verify: String): FormBody = FormBody.Builder()
        .add("to", msg.to)
        .add("type", msg.type ?: "friend")
        .add("content_type", msg.content_type)
        .add("content", msg.content)
        .add("remark", msg.remark ?: "")
        .add("verify", verify)
        .build()

    companion object {
        private var current: SocketThread? = null

        @JvmStatic
        fun getInstance(): SocketThread = synchronized(SocketThread::class.java) {
            current ?: SocketThreadFactory().also { current = it }
        }

        // Gives Java callers a getter named instanceRef.
        @get:JvmName("instanceRef")
        val instance: SocketThread
            get() = getInstance()
    }
}

/** The application context, for the send helpers that run outside any screen. */
val appContext: Context
    get() = App.appContext!!

/** Posts a send request over HTTP; MessageSendCallback records the answer. */
fun postSendRequest(thread: SocketThread, form: FormBody, token: OssToken) {
    // The reply is delivered asynchronously to MessageSendCallback along with the token.
    HttpHelper.postAsync(appContext, "send_msg", form, SingleMsgData::class.java, MessageSendCallback(token, thread))
}

/**
 * Records the send result of the local message mid: status 0 sent (it takes the server's mid and,
 * for files, the uploaded address, keeping the local file in localAudioPath), 2 failed.
 */
fun updateMsgStatus(
    thread: SocketThread,
    mid: String,
    newMid: String?,
    content: String?,
    status: Int,
    remark: String?,
    resourceUrl: String?
) {
    val dao = DbDao.getInstance(appContext)
    // An unknown local mid is ignored.
    val msg = dao.findMsgByMid(mid) ?: return
    // The server's content wins over the uploaded resource address.
    val url = content ?: resourceUrl
    if (url != null && url != msg.content) {
        // The local path is kept the first time a file message takes a remote address. For
        // example, a local file path in content becomes localAudioPath and content becomes the
        // uploaded address.
        if (msg.localAudioPath.isNullOrEmpty() && !UrlChecker.isUrl(msg.content)) msg.localAudioPath = msg.content
        msg.content = url
    }
    if (newMid != null) msg.mid = newMid
    if (remark != null) msg.remark = remark
    msg.msgStatus = status
    // Only a successful send sets verifyStatus.
    if (status == 0) msg.verifyStatus = 1
    dao.updateMsg(msg)
    // The chat-list row is found by the old mid, because msg.mid may already hold the server's
    // mid.
    dao.getRecentChatListTable(msg.key ?: return)?.takeIf { it.bean?.mid == mid }?.let {
        it.bean.mid = msg.mid
        it.bean.content = msg.content
        dao.updateRecentChatTable(it)
    }
}

/** Shows a server message a moment later on the main thread. */
fun showToastDelayed(thread: SocketThread, msg: String?) {
    // Empty or null messages show nothing.
    if (TextUtils.isEmpty(msg)) return
    // A Toast needs a Looper thread, so it is posted to the main thread.
    Handler(Looper.getMainLooper()).postDelayed({
        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show()
    }, 300)
}
