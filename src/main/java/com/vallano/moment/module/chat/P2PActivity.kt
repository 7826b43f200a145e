/*
 * Runs a one-to-one chat on top of BaseChatActivity. It takes the friend id and title from the
 * intent and the local DB, and routes recall, details and call actions to the server and to other
 * screens. The companion records the live instance and its friend id so other code can tell which
 * chat is open. readExtras sets these and onDestroy clears them, but only while this instance
 * still owns them.
 */
package com.vallano.moment.module.chat

import android.content.Intent
import android.widget.TextView
import app.net.HttpHelper
import com.vallano.moment.R
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.msg.MsgBean
import okhttp3.FormBody

/**
 * One-to-one chat with the friend in the `uid` extra (`name` is the title). Settings open
 * P2PDetailsActivity, the call button VoiceCallActivity.
 */
class P2PActivity : BaseChatActivity() {
    override val chatType: String = "friend"
    private var peerAvatar: String? = null

    override fun readExtras(intent: Intent) {
        // A missing uid leaves chatId as an empty string, not null.
        chatId = intent.getStringExtra("uid") ?: ""
        current = this
        currentUid = chatId
        val friend = DbDao.getInstance(applicationContext).getFriendInfo(chatId)
        peerAvatar = friend?.avatar
        // Title order: the name extra, then the friend's remark if it is non-empty, then the
        // friend's name, and last the raw id.
        chatTitle = intent.getStringExtra("name")
            ?: friend?.let { if (!it.remark.isNullOrEmpty()) it.remark else it.name } ?: chatId
    }

    /** Opened again for another friend: the screen switches to that chat. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uid = intent.getStringExtra("uid") ?: return
        // For the same friend nothing is reloaded, so the open conversation keeps its state.
        if (uid == chatId) return
        // setIntent runs first so that later getIntent calls see the new friend.
        setIntent(intent)
        readExtras(intent)
        findViewById<TextView>(R.id.tvTitle).text = chatTitle
        reload()
        markRead()
    }

    override fun openDetails() {
        startActivityForResult(Intent(this, P2PDetailsActivity::class.java).putExtra("uid", chatId), REQ_DETAILS)
    }

    override fun startCall() {
        startActivity(Intent(this, VoiceCallActivity::class.java)
            .putExtra("id", chatId).putExtra("type", "friend").putExtra("callStatus", 0))
    }

    override fun requestWithdraw(msg: MsgBean) {
        HttpHelper.postInActivity(this, "revoke",
            FormBody.Builder().add("to", chatId).add("type", "1").add("mid", msg.mid).build(),
            BaseResData::class.java, RevokeCallback(msg, this))
    }

    override fun rowAvatar(): String? = peerAvatar

    override fun onDestroy() {
        // Only the owning instance clears the shared fields, because a newer P2PActivity may
        // already have replaced them.
        if (current === this) {
            current = null
            currentUid = null
        }
        super.onDestroy()
    }

    companion object {
        private var current: P2PActivity? = null
        private var currentUid: String? = null

        @JvmStatic
        fun getCurrentInstance(): P2PActivity? = current

        @JvmStatic
        fun getCurrentUid(): String? = currentUid

        /**
         * currentUid can be set with no instance open, but getCurrentChatId still returns null
         * until a P2PActivity is current.
         */
        @JvmStatic
        fun setCurrentUid(uid: String?) {
            currentUid = uid
        }

        /** The friend whose chat is open, or null. */
        @JvmStatic
        fun getCurrentChatId(): String? = if (current != null) currentUid else null
    }
}
