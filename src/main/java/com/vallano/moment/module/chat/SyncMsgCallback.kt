/*
 * Handles the server's answer to an offline-message sync for the recent-contacts screen and
 * applies it to the local database, preferences and event bus. onSuccess first checks the activity
 * and payload, then starts a background thread running handleOfflineData. While that thread runs,
 * onSuccess records friend-apply uids and badge counts and applies read receipts on the calling
 * thread. The fragment's syncing flag is shared state: it is set false when onError runs, when the
 * payload has no data, when starting the thread fails, and as the final step of handleOfflineData.
 */
package com.vallano.moment.module.chat

import android.app.Activity
import com.vallano.moment.core.App
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.OffLineData
import com.vallano.moment.entity.socket.SocketEventBean
import com.vallano.moment.module.MainActivity
import com.vallano.moment.module.contact.NewNotifyActivity
import com.google.gson.Gson
import app.chat.downloadVoiceIfMissing
import app.download.AvatarUrlHelper
import app.media2.PrefsUtil
import app.media2.TagLog
import app.media2.TimedLogger
import app.net.ResponseCallback
import app.event.ApplyCountEvent
import app.event.ChatListUpdateEvent
import app.event.FriendEvent
import app.event.JsonMsgEvent
import app.event.RefreshEvent
import org.greenrobot.eventbus.EventBus
import kotlin.math.ceil

/**
 * Callback for one sync request. The activity may be null, in which case frag.activity is used
 * each time a context or activity is needed.
 */
class SyncMsgCallback(private val activity: Activity?, private val frag: RecentContactFrag) : ResponseCallback {
    companion object {

        /**
         * Runs off the main thread and does the whole offline merge in order: it normalizes and
         * stores new messages, reports their mids, and rebuilds recent rows and unread counts. It
         * then applies mentions, confirmations of own sent messages, group deletions and revokes,
         * refreshes the list or the badge, and finally clears the syncing flag.
         */
        private fun handleOfflineData(
            offlineData: OffLineData.OffLineBean,
            response: Any?,
            frag: RecentContactFrag,
            activity: Activity?
        ) {
            TagLog.log("Mozator", "offLine mid: ${ offlineData.msg?.joinToString(",") { "${it.content_type}---${it.content}---${it.timestamp}" } }")
            // Sorts messages in ascending time order, breaking timestamp ties by mid, so later
            // steps see them in time order.
            offlineData.msg?.sortWith { o1, o2 ->
                if (o2.timestamp == o1.timestamp) {
                    return@sortWith o1.mid.compareTo(o2.mid)
                }
                o1.timestamp - o2.timestamp
            }
            val revokedMids = offlineData.revoke?.map { it.mid }
            offlineData.msg?.takeIf { it.isNotEmpty() }?.let { TagLog.log("Mozator", "offLine mid: ${it.joinToString(",") { item -> "${item.content_type}---${item.content}---${item.timestamp}" }}") }
            offlineData.msg?.forEach { msg ->
                val act = activity ?: frag.activity ?: return
                if (act.isDestroyed) return
                // The conversation key is the type plus the peer id: a friend message from uid 42
                // gets friend42, and a group message to gid 7 gets group7.
                msg.key = msg.type + if (msg.type == "friend") msg.from else msg.to
                if (revokedMids != null && revokedMids.contains(msg.mid)) {
                    msg.content_type = "notice"
                    msg.content = "此消息已撤回"
                    msg.sub_type = "notice"
                }
                AvatarUrlHelper.normalize(msg)
                if (msg.content_type == "voice") msg.downloadVoiceIfMissing()
                msg.isVoicePlay = false
                msg.avatar = msg.from_avatar
                // Prefers the locally known name for the sender and falls back to the name sent by
                // the server when the lookup gives null.
                msg.nickname = DbDao.getInstance(App.appContext ?: frag.activity?.applicationContext)
                    .getNameFromUid(msg.from)
                if (msg.nickname == null) msg.nickname = msg.from_name
            }

            // The response is the same OffLineData object whose data field was passed in as
            // offlineData.
            val serverMids = (response as OffLineData).data.msg?.map { it.mid }
            val friendMsgs = offlineData.msg
            friendMsgs?.takeIf { it.isNotEmpty() }?.let { msgs ->
                val dao = DbDao.getInstance(App.appContext ?: frag.activity?.applicationContext)
                // Only messages from other users are inserted here, and the user's own messages
                // are reconciled further down by sendId.
                dao.insertChatTx(msgs.filter { it.from != App.userId })
            }
            if (!serverMids.isNullOrEmpty()) {
                // Large batches are posted in pages of 5000 mids
                if (serverMids.size > 5000) {
                    // For example, 12001 mids give ceil(2.4002) = 3 pages covering 0–5000,
                    // 5000–10000 and 10000–12001, and each page is posted as one JSON array.
                    val pages = ceil(serverMids.size / 5000.toDouble()).toInt()
                    for (i in 0 until pages) {
                        val end = if ((i + 1) * 5000 > serverMids.size) serverMids.size else (i + 1) * 5000
                        EventBus.getDefault().post(JsonMsgEvent(Gson().toJson(serverMids.subList(i * 5000, end))))
                    }
                } else {
                    try {
                        EventBus.getDefault().post(JsonMsgEvent(Gson().toJson(serverMids)))
                    } catch (e: Exception) {
                    }
                }
            }
            // Clears the offline cache once the batch has been stored.
            PrefsUtil.putString(frag.context, "cache_offline_cache", "")
            // The filter calls queryUserFromAllTable for every message, including the user's own,
            // before it keeps only messages from others and maps them to distinct conversation
            // keys.
            val recentKeys = friendMsgs?.filter { msg ->
                val dao = DbDao.getInstance(App.appContext ?: frag.activity)
                dao.queryUserFromAllTable(msg.from, msg.from_avatar, msg.from_name, force = true)
                msg.from != App.userId
            }?.map { msg ->
                msg.type + if (msg.type == "friend") msg.from else msg.to
            }?.distinct()
            if (!recentKeys.isNullOrEmpty()) {
                PrefsUtil.putString(App.appContext, "recent_cached", recentKeys.joinToString(","))
            }
            // Each friend who sent something gets its conversation passed to markAsRead once.
            val readKeys = friendMsgs?.asSequence()?.filter { it.type == "friend" }?.map { it.from }?.distinct()?.toList()
            readKeys?.forEach { from ->
                DbDao.getInstance(App.appContext ?: frag.activity).markAsRead("friend$from", "")
            }
            if (!recentKeys.isNullOrEmpty()) {
                recentKeys.forEach { key ->
                    val dao = DbDao.getInstance(App.appContext ?: frag.activity)
                    // Each affected conversation's recent row is moved to its newest stored
                    // message, with countAsUnread set.
                    dao.getLatestMsg(key)?.let { latest ->
                        DbDao.getInstance(App.appContext ?: frag.activity).updateRecentFromId(
                            latest.type + if (latest.type == "friend") latest.from else latest.to,
                            latest.timestamp,
                            countAsUnread = true,
                            msgBean = latest
                        )
                    }
                    // Splits the key back into type and id, so group7 posts a ChatListUpdateEvent
                    // with group and 7.
                    val msgType = if (key.contains("friend")) "friend" else "group"
                    val fromId = key.replace("friend", "").replace("group", "")
                    EventBus.getDefault().post(ChatListUpdateEvent(msgType, fromId))
                }
            }
            PrefsUtil.putString(App.appContext, "recent_cached", "")
            try {
                // Finds group text messages whose remark contains the current user id, keeps one
                // per group, and marks that group for a reminder.
                val atGroups = App.userId?.let { myId ->
                    offlineData.msg?.asSequence()?.filter { msg ->
                        msg.type == "group" && msg.content_type == "txt" && !msg.remark.isNullOrEmpty() && msg.remark!!.contains(myId)
                    }?.distinctBy { it.to }?.toList()
                }
                atGroups?.forEach { msg ->
                    val act = activity ?: frag.activity
                    if (act == null || !act.isDestroyed) {
                        DbDao.getInstance(App.appContext).markRemind("group${msg.to}")
                    }
                }
            } catch (e: Exception) {
            }
            try {
                val selfMsgs = offlineData.msg?.takeIf { it.isNotEmpty() }?.filter { it.from == App.userId }
                selfMsgs?.forEach { msg ->
                    val dao = DbDao.getInstance(App.appContext ?: frag.activity)
                    val entity = dao.getMsgBySendId(msg.sendId)
                    // An own message found by sendId and still in a nonzero status is confirmed:
                    // it takes the server mid, status 0 and verifyStatus 1.
                    if (entity != null && entity.msgStatus != 0) {
                        entity.mid = msg.mid
                        entity.msgStatus = 0
                        entity.verifyStatus = 1
                        if (entity.content_type == "video") {
                            entity.remark = msg.remark
                        }
                        if (entity.content_type != "txt") {
                            // For any non-text message the server content is copied into
                            // localAudioPath.
                            entity.localAudioPath = msg.content
                        }
                        DbDao.getInstance(App.appContext ?: frag.activity).updateMsg(entity)
                    }
                }
            } catch (e: Exception) {
            }


            offlineData.group_del_msg?.forEach { del ->
                DbDao.getInstance(App.appContext ?: frag.activity).deleteFromMid(del.mid)
                // The delete event is only posted while TeamChatActivity has a current group id.
                if (TeamChatActivity.currentGid != null) {
                    EventBus.getDefault().post(
                        FriendEvent(
                            "group_del_msg",
                            SocketEventBean().apply {
                                gid = del.gid
                                mid = del.mid
                            },
                            true
                        )
                    )
                }
            }
            val groupDels = offlineData.group_del_msg
            groupDels?.map { it.gid }?.distinct()?.forEach { gid ->
                val act = activity ?: frag.activity ?: return
                if (act.isDestroyed) return
                // Groups without a recent row are skipped, while the bare return on the lines
                // above ends the whole handler.
                val table = DbDao.getInstance(App.appContext ?: frag.activity).getRecentChatListTable("group$gid") ?: return@forEach
                val msgs = DbDao.getInstance(App.appContext ?: frag.activity).queryMsgPage("group$gid", 0)
                // If the group has no messages left, the preview content and mid are cleared, and
                // otherwise the first message of page 0 becomes the preview.
                if (msgs.isNullOrEmpty()) {
                    table.bean.content = ""
                    table.bean.mid = ""
                } else {
                    table.bean.mid = msgs[0].mid
                    table.bean.content_type = msgs[0].content_type
                    table.bean.sub_type = msgs[0].sub_type
                    table.bean.content = msgs[0].content
                }
                DbDao.getInstance(App.appContext ?: frag.activity).updateRecentChatTable(table)
            }
            // Mids of deleted group messages and of revoked messages are each posted as a JSON
            // array, the same event type used for new message mids.
            groupDels?.takeIf { it.isNotEmpty() }?.let { dels ->
                EventBus.getDefault().post(JsonMsgEvent(Gson().toJson(dels.map { it.mid })))
            }
            offlineData.revoke?.takeIf { it.isNotEmpty() }?.let { revokes ->
                EventBus.getDefault().post(JsonMsgEvent(Gson().toJson(revokes.map { it.mid })))
            }
            offlineData.revoke?.forEach { entry ->
                val act = activity ?: frag.activity ?: return
                if (act.isDestroyed) return
                // Revoke keys use id for groups and uid otherwise, not the from and to fields used
                // for messages.
                entry.key = entry.type + if (entry.type == "group") entry.id else entry.uid
                DbDao.getInstance(App.appContext ?: frag.activity).findMsgByMid(entry.mid)?.let { msg ->
                    msg.content_type = "notice"
                    msg.content = "此消息已撤回"
                    msg.sub_type = "notice"
                    DbDao.getInstance(App.appContext ?: frag.activity).updateMsg(msg)
                }
            }
            // Unread counts are recomputed once per distinct revoke key, using the full list of
            // revoked mids.
            offlineData.revoke?.map { it.key }?.distinct()?.forEach { key ->
                DbDao.getInstance(App.appContext ?: frag.activity).updateRecentUnread(key, revokedMids)
            }
            try {
                // With an adapter present the list and unread counts are reloaded on the UI
                // thread. Otherwise the total unread count goes straight to the MainActivity
                // badge, and if the activity is not a MainActivity the cast throws and the catch
                // absorbs it.
                if (RecentContactFrag.getAdapterOf(frag) != null) {
                    frag.requireActivity().runOnUiThread {
                        RecentContactFrag.invokeLoadRecent(frag)
                        RecentContactFrag.invokeUpdateUnread(frag)
                        EventBus.getDefault().post(RefreshEvent())
                    }
                } else {
                    val unreadCount =
                        DbDao.getInstance(App.appContext ?: activity ?: frag.activity).getTotalUnreadCount()
                    val mainActivity = (activity ?: frag.activity) as MainActivity?
                    mainActivity?.setApplyBadge(0, unreadCount)
                }
            } catch (e: Exception) {
            }
            // Clearing the flag last marks the sync as finished only after every step above has
            // run.
            RecentContactFrag.getSyncingOf(frag).set(false)
        }
    }

    /**
     * A failed request only logs the response and clears the syncing flag, so a later sync can
     * run.
     */
    override fun onError(response: Any?) {
        TimedLogger.logInfo("RecentContact: 数据解析异常 $response", System.currentTimeMillis())
        RecentContactFrag.getSyncingOf(frag).set(false)
    }

    override fun onSuccess(response: Any?) {
        val act = activity ?: frag.activity ?: return
        if (act.isDestroyed) return
        try {
            // When the stored apply count for this user is zero, the in-memory apply uid list is
            // emptied before new applies are merged.
            val count = PrefsUtil.getInt(activity ?: frag.activity, "applyFriendCount" + App.userId, 0)
            if (count == 0) {
                RecentContactFrag.getApplyUidsOf(frag).clear()
            }
        } catch (e: Exception) {
        }
        // A response without data ends the sync right away.
        val offlineData = (response as OffLineData).data ?: run {
            RecentContactFrag.getSyncingOf(frag).set(false)
            return
        }
        try {
            val currentActivity = activity
            // The thread gets the activity captured at this point, and the code after this block
            // runs concurrently with it.
            Thread {
                handleOfflineData(offlineData, response, frag, currentActivity)
            }.start()
        } catch (e: Exception) {
            TimedLogger.logInfo("RecentContact: 插入数据异常 ${e.message}", System.currentTimeMillis())
            RecentContactFrag.getSyncingOf(frag).set(false)
        }
        // Friend applies are counted only when the fragment is not silent.
        if (!RecentContactFrag.isSilentOf(frag)) {
            offlineData.apply?.takeIf { it.isNotEmpty() }?.let { applies ->
                try {
                    val incomingUids = applies.asSequence().map { it.uid }.distinct().toList()
                    val existingUids = RecentContactFrag.getApplyUidsOf(frag)
                    var addedCount: Int
                    if (existingUids.isNotEmpty()) {
                        // Only uids not already known are added: existing a,b and incoming b,c add
                        // c, so addedCount is 1.
                        val newUids = incomingUids.subtract(incomingUids.intersect(existingUids))
                        existingUids.addAll(newUids)
                        addedCount = newUids.size
                    } else {
                        existingUids.addAll(incomingUids)
                        addedCount = incomingUids.size
                    }
                    PrefsUtil.putString(App.appContext ?: frag.activity, "apply_friend_arrays" + App.userId, existingUids.joinToString(","))
                    val badgeCount = PrefsUtil.getInt(App.appContext ?: frag.activity, "applyFriendCount" + App.userId, 0)
                    // The stored count grows by the number of new uids, for example 1 plus a
                    // previous 2 gives 3.
                    PrefsUtil.putInt(App.appContext ?: frag.activity, "applyFriendCount" + App.userId, addedCount + badgeCount)
                    // While NewNotifyActivity is open the count is reset to 0, and otherwise the
                    // badge shows the stored count and an ApplyCountEvent is posted when that
                    // count is positive.
                    if (NewNotifyActivity.getActivity() != null) {
                        PrefsUtil.putInt(App.appContext ?: frag.activity, "applyFriendCount" + App.userId, 0)
                    } else {
                        val mainActivity = (activity ?: frag.activity) as MainActivity
                        val currentBadge = PrefsUtil.getInt(App.appContext ?: frag.activity, "applyFriendCount" + App.userId, 0)
                        mainActivity.setApplyBadge(1, currentBadge)
                        val finalBadge = PrefsUtil.getInt(App.appContext ?: frag.activity, "applyFriendCount" + App.userId, 0)
                        if (finalBadge > 0) {
                            EventBus.getDefault().post(ApplyCountEvent())
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
        // Read receipts mark each friend conversation as read up to the mid the receipt carries.
        offlineData.read?.takeIf { it.isNotEmpty() }?.let { reads ->
            TimedLogger.logInfo("已读的回执 : ${reads.map { it.mid }}", System.currentTimeMillis())
            reads.forEach { item ->
                DbDao.getInstance(App.appContext ?: frag.activity).markAsRead("friend${item.from}", item.mid)
            }
        }
    }
}
