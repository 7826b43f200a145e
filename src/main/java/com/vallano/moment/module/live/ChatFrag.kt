/*
 * Runs the viewer's text chat with the anchor of a live room. It loads stored messages of the
 * conversation "friend" plus the anchor's uid and keeps the text ones, adds new text messages that
 * arrive through EventBus, and sends typed text by storing it, showing it and passing it to
 * SocketThread. mData holds the newest message first, and both reload and show write to it. Until
 * setFriendInfo supplies a non-empty uid, reload and send do nothing. The EventBus registration
 * made in initData is removed in onDestroy.
 */
package com.vallano.moment.module.live

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.MessageEvent
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.login.LoginCheckKt
import app.media2.PreferenceHelper
import app.push.BaseFragment
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.server.SocketThread
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID

/**
 * The live room's private-message tab (私信): the one-to-one chat with the room's anchor, read
 * from and stored in the same table as the friend chat ("friend<uid>") and sent through the
 * socket thread. LiveActivity opens it only for a logged-in viewer who is not the anchor.
 */
class ChatFrag : BaseFragment() {
    /**
     * Keys the conversation as "friend<uid>"; when it is null or empty, loading and sending are
     * skipped.
     */
    private var anchorUid: String? = null
    /**
     * Only the value 1 hides tvHint; any other value shows it.
     */
    private var isFriend = 0
    /**
     * Avatar put on messages from the anchor as they arrive in onMessageEvent.
     */
    private var face: String? = null
    private val mData: ArrayList<MsgBean> by lazy { ArrayList() }
    private lateinit var adapter: ViewHolderAdapter<MsgBean>

    override fun getLayoutId(): Int = R.layout.frag_live_private_chat

    override fun initView() {
        // Reversed: index 0, the newest message, sits at the bottom.
        mView!!.findViewById<RecyclerView>(R.id.rvChat).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, true)
    }

    override fun initData() {
        EventBus.getDefault().register(this)
        adapter = object : ViewHolderAdapter<MsgBean>(activity, R.layout.item_room_chat, mData) {
            override fun convert(helper: SparseViewHolder, item: MsgBean) {
                // Rows sent by the current user are labelled "我" on blue, all others "主播" on
                // purple.
                val mine = item.from == App.userId
                helper.findView(R.id.tv_type).visibility = View.VISIBLE
                helper.findText(R.id.tv_type).text = if (mine) "我" else "主播"
                helper.findText(R.id.tv_type).setBackgroundResource(
                    if (mine) R.drawable.shape_round_r_3_blue else R.drawable.shape_round_r_3_purple)
                helper.findText(R.id.tv_content).text = item.content
                // A msgStatus of 2 draws the text red and any other value dark grey; send creates
                // messages with status 1.
                helper.findText(R.id.tv_content).setTextColor(Color.parseColor(if (item.msgStatus == 2) "#FF4444" else "#202020"))
            }
        }
        mView!!.findViewById<RecyclerView>(R.id.rvChat).adapter = adapter
        // Returns early while no anchor is set; setFriendInfo reloads later once a new uid
        // arrives.
        reload()
    }

    override fun initListeners() {
        mView!!.findViewById<TextView>(R.id.tvSend).setOnClickListener {
            // The login check comes before the input is read, so a failed check leaves the typed
            // text in the box.
            if (!LoginCheckKt.checkLogin(requireContext(), true)) return@setOnClickListener
            val input = mView!!.findViewById<EditText>(R.id.etInput)
            val text = input.text.toString()
            if (text.isBlank() || anchorUid.isNullOrEmpty()) return@setOnClickListener
            input.setText("")
            send(text)
        }
    }

    /**
     * May be called before the view exists: the values are only stored then, and initData's reload
     * uses them. With a view, the hint is updated on every call but the list reloads only when the
     * uid changes; for example, the same uid with isFriend going from 0 to 1 just hides the hint.
     */
    fun setFriendInfo(uid: String?, isFriend: Int, face: String?) {
        val changed = uid != anchorUid
        anchorUid = uid
        this.isFriend = isFriend
        this.face = face
        if (mView != null) {
            mView!!.findViewById<View>(R.id.tvHint).visibility = if (isFriend == 1) View.GONE else View.VISIBLE
            if (changed) reload()
        }
    }

    /** The tab was opened: the chat is read again and its unread count cleared. */
    fun onTabSelected(index: Int) {
        // The index is ignored. The reload runs outside the try, while any exception from the
        // unread reset, including requireContext on a detached fragment, is swallowed there.
        reload()
        try {
            val dao = DbDao.getInstance(requireContext().applicationContext)
            val session = dao.getRecentChatListTable("friend$anchorUid")
            // Writes to the database only when there is a count to clear.
            if (session?.bean != null && session.bean.unread_count > 0) {
                session.bean.unread_count = 0
                dao.updateRecentChatTable(session)
            }
        } catch (e: Exception) {
        }
    }

    fun onKeyboardChange(shown: Boolean, height: Int) {
        // Position 0 is the newest message at the bottom of the reversed list, so the latest line
        // stays in view above the keyboard; height is not used.
        if (shown && mView != null) mView!!.findViewById<RecyclerView>(R.id.rvChat).scrollToPosition(0)
    }

    private fun reload() {
        if (mView == null || anchorUid.isNullOrEmpty()) return
        mView!!.findViewById<View>(R.id.tvHint).visibility = if (isFriend == 1) View.GONE else View.VISIBLE
        mData.clear()
        // The filter runs on what the query returns, so messages of other content types in that
        // result are dropped, not replaced.
        DbDao.getInstance(requireContext().applicationContext).queryMsgPage("friend$anchorUid", null, null, 20)
            ?.filter { it.content_type == "txt" }?.let { mData.addAll(it) }
        adapter.notifyDataSetChanged()
    }

    private fun send(text: String) {
        val user = PreferenceHelper.getObject(requireContext(), "userCache", ExtUserBean::class.java)
        val now = System.currentTimeMillis()
        val msg = MsgBean().apply {
            // Built from the anchor uid, the current millis and the first 8 characters of a random
            // UUID, e.g. "42_<millis>_1a2b3c4d"; show matches messages by this mid.
            mid = "${anchorUid}_${now}_" + UUID.randomUUID().toString().substring(0, 8)
            sendId = "verify:$now:$mid"
            from = App.userId
            to = anchorUid
            type = "friend"
            content_type = "txt"
            content = text
            // Whole seconds, truncated from the millisecond clock.
            timestamp = (now / 1000).toInt()
            orientation = 1
            msgStatus = 1
            avatar = user?.avatar
            from_avatar = user?.avatar
            nickname = user?.nickname
            from_name = user?.nickname
            isRead = true
        }
        // The message is stored before it is shown and handed to the socket, so a later reload
        // from the database includes it.
        DbDao.getInstance(requireContext().applicationContext).insertMsg("friend$anchorUid", msg)
        show(msg)
        SocketThread.getInstance().sendMsg(msg)
    }

    private fun show(msg: MsgBean) {
        // Skips any message whose mid is already listed, so a later event carrying the same mid is
        // not added a second time.
        if (mData.any { it.mid == msg.mid }) return
        // Inserted at index 0 because the list keeps the newest message first.
        mData.add(0, msg)
        adapter.notifyDataSetChanged()
        mView?.findViewById<RecyclerView>(R.id.rvChat)?.scrollToPosition(0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        val msg = event.msg
        // Only text messages of type "friend" pass, and only while the view exists.
        if (mView == null || msg.type != "friend" || msg.content_type != "txt") return
        // Both directions count: messages from the anchor and messages to the anchor; only those
        // from the anchor get the anchor's avatar.
        if (msg.from == anchorUid || msg.to == anchorUid) {
            if (msg.from == anchorUid) msg.avatar = face
            show(msg)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the register call in initData.
        EventBus.getDefault().unregister(this)
    }
}
