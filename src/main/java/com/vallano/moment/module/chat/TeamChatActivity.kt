/*
 * Adapts BaseChatActivity to group chats. readExtras sets the group id and title from the intent
 * and DB, wires the @-mention watcher once, and fetches the group details from the server. That
 * fetch fills managerUids and adminInfo and refreshes the cached group, avatar and title. It may
 * also show the notice banner, then redraws the adapter so role-dependent views update. Mentions
 * go out to GroupAtActivity and return in onActivityResult, and textRemark sends the mention list
 * with the text. As with the friend chat, the companion records the open group, and onDestroy
 * clears it only while this instance owns it.
 */
package com.vallano.moment.module.chat

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.FrameLayout
import android.widget.TextView
import app.chat.deleteGroupMessage
import app.event.GroupInfoEvent
import app.net.HttpHelper
import app.net.ResponseCallback
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.AdminBean
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.group.GroupInfoData
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.module.chat.group.GroupDetailsActivity
import com.vallano.moment.module.chat.group.VoiceCallSelectActivity
import com.vallano.moment.widget.GroupNoticeView
import okhttp3.FormBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Group chat of the `gid` extra (`name` is the title). Typing "@" picks a member to mention, the
 * latest unread notice shows as a banner, and the owner and admins may recall or delete anyone's
 * message. Settings open GroupDetailsActivity, the call button VoiceCallSelectActivity.
 */
class TeamChatActivity : BaseChatActivity() {
    override val chatType: String = "group"
    private var groupAvatar: String? = null
    private var noticeView: GroupNoticeView? = null

    /** Where the picked member's name goes: right after the "@" that was typed. */
    private var atPosition = 0

    override fun readExtras(intent: Intent) {
        chatId = intent.getStringExtra("gid") ?: ""
        current = this
        currentGid = chatId
        val details = DbDao.getInstance(applicationContext).getGroupDetails(chatId)
        groupAvatar = details?.avatar
        chatTitle = intent.getStringExtra("name") ?: details?.groupname ?: chatId
        // The banner and text watcher are created only on the first call, so a later readExtras
        // from onNewIntent does not stack a second watcher. onNewIntent swaps the banner itself.
        if (noticeView == null) {
            noticeView = GroupNoticeView(this).also { findViewById<FrameLayout>(R.id.flNotice).addView(it) }
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The picker opens only for a single typed @; pasting text that holds an @
                    // (count above 1) or deleting does not open it. Typing @ at index 4 sets
                    // atPosition to 5.
                    if (count == 1 && s?.getOrNull(start) == '@') {
                        atPosition = start + 1
                        startActivityForResult(Intent(this@TeamChatActivity, GroupAtActivity::class.java)
                            .putExtra("gid", chatId), REQ_AT)
                    }
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        }
        loadGroupInfo()
    }

    /** Roles (for badges and admin actions), the group notice, and the title when no name was known. */
    private fun loadGroupInfo() {
        HttpHelper.getInActivity(this, "detail_group/$chatId", GroupInfoData::class.java, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                // Any code other than 200, or null data, leaves roles and views as they were.
                val data = (result as GroupInfoData).takeIf { it.code == 200 }?.data ?: return
                val managers = ArrayList<String>()
                // The owner id plus the supervisor ids make up managerUids. The current user
                // counts as admin when listed there.
                data.manager_uid?.let { managers.add(it) }
                data.supervise_uid?.let { managers.addAll(it) }
                managerUids = managers
                adminInfo = AdminBean().apply { isAdmin = managers.contains(App.userId) }
                val dao = DbDao.getInstance(applicationContext)
                data.group?.let {
                    dao.saveGroupDetails(it)
                    groupAvatar = it.avatar
                    // The title is replaced only when it fell back to the raw group id.
                    if (chatTitle == chatId && !it.groupname.isNullOrEmpty()) {
                        chatTitle = it.groupname
                        findViewById<TextView>(R.id.tvTitle).text = chatTitle
                    }
                }
                data.noticeBean?.takeIf { !it.content.isNullOrEmpty() }?.let { notice ->
                    if (notice.to == null) notice.to = chatId
                    // A notice with no target is given this group's id. The banner shows only when
                    // its mid differs from nearbyNoticeMid in the stored group details.
                    if (notice.mid != dao.getGroupDetails(chatId)?.nearbyNoticeMid) noticeView?.showNotice(notice)
                }
                adapter.notifyDataSetChanged()
            }

            override fun onError(error: Any?) {}
        })
    }

    /** This group renamed in its details (GroupDetailsActivity.updateGroupInfo). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGroupInfoEvent(event: GroupInfoEvent) {
        // Events for other groups are ignored.
        if (event.gid != chatId) return
        chatTitle = event.groupName
        findViewById<TextView>(R.id.tvTitle).text = chatTitle
    }

    override fun onIncoming(msg: MsgBean) {
        if (msg.content_type == "group_notice") noticeView?.showNotice(msg)
    }

    override fun textRemark(): String? = input.getAtList()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result of the picker request that carries data goes on.
        if (requestCode != REQ_AT || resultCode != Activity.RESULT_OK || data == null) return
        val uid = data.getStringExtra("uid") ?: return
        val name = data.getStringExtra("name") ?: uid
        val text = input.text ?: return
        // The position is clamped to the current text length, because the text may have shrunk
        // while the picker was open. With atPosition 5 and a 3-character text, the name goes in at
        // 3. The "@name " mention is then recorded with the uid.
        text.insert(atPosition.coerceIn(0, text.length), "$name ")
        input.addMention("@$name ", uid)
    }

    override fun openDetails() {
        startActivityForResult(Intent(this, GroupDetailsActivity::class.java).putExtra("gid", chatId), REQ_DETAILS)
    }

    override fun startCall() {
        startActivity(Intent(this, VoiceCallSelectActivity::class.java).putExtra("gid", chatId))
    }

    override fun requestWithdraw(msg: MsgBean) {
        // Same endpoint as the friend chat, but with type 2.
        HttpHelper.postInActivity(this, "revoke",
            FormBody.Builder().add("to", chatId).add("type", "2").add("mid", msg.mid).build(),
            BaseResData::class.java, TeamRevokeCallback(msg, this))
    }

    /** Delete for everyone (owner and admins). */
    override fun onGroupDelete(msgBean: MsgBean?) {
        msgBean ?: return
        // deleteGroupMessage gets the group and message id, then onDelete removes the message from
        // this screen.
        deleteGroupMessage(chatId, msgBean.mid)
        onDelete(msgBean)
    }

    override fun rowAvatar(): String? = groupAvatar

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val gid = intent.getStringExtra("gid") ?: return
        // The same group is a no-op.
        if (gid == chatId) return
        setIntent(intent)
        // The old banner is replaced here because readExtras creates one only when noticeView is
        // null.
        noticeView?.let { findViewById<FrameLayout>(R.id.flNotice).removeView(it) }
        noticeView = GroupNoticeView(this).also { findViewById<FrameLayout>(R.id.flNotice).addView(it) }
        readExtras(intent)
        findViewById<TextView>(R.id.tvTitle).text = chatTitle
        reload()
        markRead()
    }

    override fun onDestroy() {
        // Only the owning instance clears the shared fields.
        if (current === this) {
            current = null
            currentGid = null
        }
        super.onDestroy()
    }

    companion object {
        private var current: TeamChatActivity? = null

        /** The group whose chat is open (set early by a push click), or null. */
        @get:JvmName("currentGidValue")
        var currentGid: String? = null

        /**
         * Returns the same value as getCurrentInstance.
         */
        @JvmStatic
        fun getInstance(): TeamChatActivity? = current

        @JvmStatic
        fun getCurrentInstance(): TeamChatActivity? = current

        @JvmStatic
        fun getCurrentGid(): String? = currentGid

        /**
         * currentGid counts only while an instance is current, since it may be set early by a push
         * click before any chat is open.
         */
        @JvmStatic
        fun getCurrentChatId(): String? = if (current != null) currentGid else null
    }
}
