/*
 * Keeps the conversation list in mData in step with the local DB. loadRecent reads all rows,
 * reloadRow refreshes one, and saveRow writes a changed row back; each of these then re-sorts.
 * EventBus events from the socket, chat screens and settings find the matching row and delete,
 * edit or reload it. initData has to run first, because it registers for events and builds the
 * adapter that sort and the handlers notify. The companion hands the adapter, the syncing flag and
 * applyUid to SyncMsgCallback, which receives this fragment when the offline fetch starts.
 */
package com.vallano.moment.module.chat

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.firstMatch
import app.dialog.HomeOperatorDialog
import app.dialog.MoreMenuDialog
import app.download.AvatarUrlHelper
import app.event.FriendEvent
import app.event.GroupEvent
import app.event.GroupInfoEvent
import app.event.GroupVoiceEvent
import app.event.MessageEvent
import app.event.OperatorEvent
import app.event.UserOfflineEvent
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.time.TimeFormatter
import app.net.HttpHelper
import app.net.ResponseCallback
import app.push.BaseFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.msg.OffLineData
import com.vallano.moment.entity.msg.RecentChatBean
import com.vallano.moment.module.MainActivity
import com.vallano.moment.module.chat.group.CreateGroupChatActivity
import com.vallano.moment.module.chat.newFriends.NewFriendsActivity
import com.vallano.moment.module.chat.search.SearchAllActivity
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The chats tab: one row per conversation, pinned rows first. Rows come from the DB, which the
 * socket and the offline sync (get_off_line_msg → SyncMsgCallback) keep up to date.
 */
class RecentContactFrag : BaseFragment() {
    private val mData by lazy { RecentContactFragMData2.invoke() }
    private val applyUid by lazy { RecentContactFragApplyUid2.invoke() }
    /**
     * Set when an offline fetch starts, and syncOffline will not start another while it is true.
     * This class never sets it back to false; SyncMsgCallback reaches it through getSyncingOf.
     */
    private val syncing = AtomicBoolean(false)
    private var silent = false
    private var adapter: ViewHolderAdapter<RecentChatBean>? = null

    override fun getLayoutId(): Int = R.layout.frag_recent_contact

    override fun initData() {
        EventBus.getDefault().register(this)
        adapter = object : ViewHolderAdapter<RecentChatBean>(requireActivity(), R.layout.item_recent_contact, mData) {
            override fun convert(helper: SparseViewHolder, item: RecentChatBean) = bindRow(helper, item)
        }
        // Click handlers index mData directly, so mData must match what the adapter shows. Changes
        // to mData here are followed by sort or a notify call.
        adapter?.setOnItemClickListener { _, position -> openChat(mData[position]) }
        adapter?.setOnItemLongClickListener { _, position -> showOperator(mData[position]) }
        val rv = requireView().findViewById<RecyclerView>(R.id.rvList)
        rv.layoutManager = LinearLayoutManager(activity)
        rv.adapter = adapter
        // Order: DB rows first, then the badge, then the server fetch for missed messages, whose
        // results reach the list through SyncMsgCallback.
        loadRecent()
        updateUnread()
        syncOffline()
    }

    override fun initListener() {
        requireView().findViewById<View>(R.id.ivMore).setOnClickListener { v ->
            val dialog = MoreMenuDialog(requireActivity())
            dialog.setClickListener { item ->
                when (item?.id) {
                    R.id.llMenuFirst -> requireActivity().startActivity<CreateGroupChatActivity>()
                    R.id.llMenuSecond -> requireActivity().startActivity<NewFriendsActivity>()
                    R.id.llMenuThird -> requireActivity().startActivity<SearchAllActivity>()
                }
            }
            dialog.show()
            dialog.setPositionY(v.bottom)
        }
    }

    private fun bindRow(helper: SparseViewHolder, item: RecentChatBean) {
        // The name falls back to nickname and then to id.
        helper.findText(R.id.tvName).text = item.name ?: item.nickname ?: item.id
        // Rows with sub_type or content_type notice show their text as is, even when another media
        // type is set. Known media types get a fixed bracketed label, anything else shows content,
        // and a null result becomes empty.
        val preview = when {
            item.sub_type == "notice" || item.content_type == "notice" -> item.content
            item.content_type == "img" -> "[图片]"
            item.content_type == "voice" -> "[语音]"
            item.content_type == "video" -> "[视频]"
            item.content_type == "file" -> "[文件]"
            item.content_type == "group_notice" -> "[群公告]"
            else -> item.content
        } ?: ""
        // Only group rows with a known sender get the prefix, giving "sender: preview". Friend
        // rows never get it.
        val sender = if (item.type == "group" && !item.fromUserName.isNullOrEmpty()) item.fromUserName + ": " else ""
        // The mention marker goes in front of everything when remind is set.
        helper.findText(R.id.tvContent).text = (if (item.remind) "[有人@我]" else "") + sender + preview
        // A zero or negative timestamp shows no time.
        helper.findText(R.id.tvTime).text = if (item.timestamp > 0) TimeFormatter.format(item.timestamp) else ""
        helper.findText(R.id.tvUnread).apply {
            // A count of zero hides the badge. Above 99 it is capped: 150 shows as 99+, while 42
            // shows as 42.
            visibility = if (item.unread_count > 0) View.VISIBLE else View.GONE
            text = if (item.unread_count > 99) "99+" else item.unread_count.toString()
        }
        helper.findView(R.id.ivDisturb).visibility = if (item.is_disturb == 1) View.VISIBLE else View.GONE
        // Pinned rows are tinted.
        helper.itemView.setBackgroundResource(if (item.is_top == 1) R.color.color_new_bg else R.color.colorWhite)
        Glide.with(this).load(AvatarUrlHelper.buildUrl(item.avatar))
            .apply(RequestOptions().placeholder(R.mipmap.icon_default_avatar).error(R.mipmap.icon_default_avatar))
            .into(helper.findImage(R.id.ivAvatar))
    }

    /**
     * The DB key is type and id joined with no separator, so type group with id 12 gives group12.
     * reloadRow compares against the same form.
     */
    private fun key(bean: RecentChatBean) = bean.type + bean.id

    private fun openChat(bean: RecentChatBean) {
        if (bean.type == "group") {
            requireActivity().startActivity<TeamChatActivity>("gid" to bean.id, "name" to bean.name)
        } else {
            requireActivity().startActivity<P2PActivity>("uid" to bean.id, "name" to bean.name)
        }
    }

    /** Long press: pin, mute or delete the conversation. */
    private fun showOperator(bean: RecentChatBean) {
        val dialog = HomeOperatorDialog(requireActivity()).setFlags(bean.is_top, bean.is_disturb)
        dialog.setClickListener { v ->
            when (v.id) {
                R.id.tvPin -> {
                    // Flipping the pin also stamps topTime, so a newly pinned row sorts above
                    // older pins.
                    bean.is_top = if (bean.is_top == 1) 0 else 1
                    bean.topTime = System.currentTimeMillis()
                    saveRow(bean)
                }
                R.id.tvMute -> toggleDisturb(bean)
                R.id.tvConfirm -> {
                    // The DB row goes first, then the list row. The badge is then recomputed
                    // because the total is read from the DB.
                    DbDao.getInstance(activity).deleteRecentChat(key(bean))
                    mData.remove(bean)
                    adapter?.notifyDataSetChanged()
                    updateUnread()
                }
            }
        }
        dialog.show()
    }

    private fun toggleDisturb(bean: RecentChatBean) {
        // The server is asked first, with type 2 for groups and 1 otherwise. The local flag flips
        // only on code 200, otherwise the server message is toasted. Errors leave the flag
        // unchanged.
        HttpHelper.postInActivity(requireActivity(), "disturb_chat",
            FormBody.Builder().add("type", if (bean.type == "group") "2" else "1").add("id", bean.id).build(),
            BaseResData::class.java, object : ResponseCallback {
                override fun onSuccess(data: Any?) {
                    val res = data as BaseResData
                    if (res.code == 200) {
                        bean.is_disturb = if (bean.is_disturb == 1) 0 else 1
                        saveRow(bean)
                    } else {
                        showToast(res.msg)
                    }
                }

                override fun onError(error: Any?) {}
            })
    }

    /** Writes the row and its pin/mute settings, then re-sorts the list. */
    private fun saveRow(bean: RecentChatBean) {
        val dao = DbDao.getInstance(activity)
        // Only an existing table row is overwritten. The pin and mute settings are written under
        // the same key either way.
        dao.getRecentChatListTable(key(bean))?.let {
            it.bean = bean
            dao.updateRecentChatTable(it)
        }
        dao.updateChatRelationSettings(key(bean), bean.is_top, bean.is_disturb, bean.topTime)
        sort()
        updateUnread()
    }

    /** Reloads one row from the DB (or every row when it is new). */
    private fun reloadRow(key: String) {
        val table = DbDao.getInstance(activity).getRecentChatListTable(key)
        val index = mData.indexOfFirst { it.type + it.id == key }
        // If the key has no DB row or no row in the list, everything is reloaded, which picks up a
        // new conversation. Otherwise the DB copy replaces the list entry and the list is
        // re-sorted.
        if (table == null || index < 0) {
            loadRecent()
        } else {
            mData[index] = table.bean
            sort()
        }
        updateUnread()
    }

    fun loadRecent() {
        val list = DbDao.getInstance(activity).getRecentChatBeans() ?: emptyList()
        mData.clear()
        // Rows with a null id and the user's own row are left out.
        mData.addAll(list.filter { it.id != null && it.id != App.userId })
        sort()
    }

    /** Pinned rows first (latest pin first), then the rest by last message time. */
    private fun sort() {
        // Both copies are taken before mData is cleared, because the filters read it. others are
        // ordered by timestamp, newest first; tops by topTime, newest pin first. tops then go
        // ahead of others.
        val others = mData.filter(RecentContactFragSort1).sortedByDescending { it.timestamp }
        val tops = mData.filterNot(RecentContactFragSort3).sortedByDescending { it.topTime }
        mData.clear()
        mData.addAll(tops)
        mData.addAll(others)
        adapter?.notifyDataSetChanged()
        // requireView throws without a view. Events stop once onDestroyView unregisters.
        requireView().findViewById<View>(R.id.tvEmpty)?.visibility = if (mData.isEmpty()) View.VISIBLE else View.GONE
    }

    fun updateUnread() {
        val count = DbDao.getInstance(activity).getTotalUnreadCount()
        // MainActivity badge 0 gets the DB total. Nothing happens when getInstance returns null.
        MainActivity.getInstance()?.setApplyBadge(0, count)
    }

    /** Fetches what arrived while the socket was down; SyncMsgCallback stores it. */
    private fun syncOffline() {
        // compareAndSet lets only one fetch run at a time. A second call while syncing returns at
        // once.
        if (!syncing.compareAndSet(false, true)) return
        HttpHelper.getInActivity(requireActivity(), "get_off_line_msg", OffLineData::class.java,
            SyncMsgCallback(activity, this))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun msgInsertEvent(event: MessageEvent) {
        val msg = event.msg
        val row = if (msg.type == "group") {
            mData.firstMatch(RecentContactFragMsgInsertEvent1(event))
        } else {
            mData.firstMatch(RecentContactFragMsgInsertEvent4(event))
        }
        // When no row matches, the key is built from the message: group messages use msg.to,
        // others msg.from. For example, a friend message from 7 gives friend7, and reloadRow then
        // reloads every row because that key is not in the list.
        reloadRow(if (row != null) key(row) else msg.type + if (msg.type == "group") msg.to else msg.from)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addFriendEvent(event: FriendEvent) {
        when (event.type) {
            "init" -> syncOffline()
            "clearMsg" -> loadRecent()
            "revoke" -> mData.firstMatch(RecentContactFragAddFriendEvent7(event))?.let { reloadRow(key(it)) }
            "removeFriend" -> mData.firstMatch(RecentContactFragAddFriendEvent2(event))?.let {
                DbDao.getInstance(activity).deleteRecentChat(key(it))
                mData.remove(it)
                sort()
            }
            "group_del_msg" -> mData.firstMatch(RecentContactFragAddFriendEvent5(event))?.let { row ->
                val dao = DbDao.getInstance(activity)
                dao.getRecentChatListTable(key(row))?.let { table ->
                    val latest = dao.queryMsgPage(key(row), 0)?.firstOrNull()
                    table.bean.mid = latest?.mid ?: ""
                    table.bean.content = latest?.content ?: ""
                    table.bean.content_type = latest?.content_type
                    table.bean.sub_type = latest?.sub_type
                    dao.updateRecentChatTable(table)
                }
                reloadRow(key(row))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun operatorEvent(event: OperatorEvent) {
        when (event.type) {
            // Conversation removed (group left or dissolved, friend deleted).
            0, 1 -> mData.firstMatch(RecentContactFragOperatorEvent1(event))?.let {
                DbDao.getInstance(activity).deleteRecentChat(key(it))
                mData.remove(it)
                sort()
                updateUnread()
            }
            2 -> mData.firstMatch(RecentContactFragOperatorEvent3(event))?.let {
                it.name = event.value
                saveRow(it)
            }
            // 5 and 6 only remove the key from applyUid; the list is untouched.
            5, 6 -> applyUid.remove(event.key)
            14 -> mData.firstMatch(RecentContactFragOperatorEvent11(event))?.let {
                // The value online or 1 means online; any other value means offline.
                it.isOnline = if (event.value == "online" || event.value == "1") 1 else 0
                adapter?.notifyDataSetChanged()
            }
            // These three share one lookup: 3 toggles pin, 4 toggles mute, and 13 sets the avatar
            // to event.value. All then go through saveRow.
            3, 4, 13 -> mData.firstMatch(RecentContactFragOperatorEvent5(event))?.let {
                when (event.type) {
                    3 -> {
                        it.is_top = if (it.is_top == 1) 0 else 1
                        it.topTime = System.currentTimeMillis()
                    }
                    4 -> it.is_disturb = if (it.is_disturb == 1) 0 else 1
                    else -> it.avatar = event.value
                }
                saveRow(it)
            }
            7 -> mData.firstMatch(RecentContactFragOperatorEvent19(event))?.let { reloadRow(key(it)) }
            // Here 9 toggles pin and 8 toggles mute, the reverse of the order for 3 and 4.
            8, 9 -> mData.firstMatch(RecentContactFragOperatorEvent21(event))?.let {
                if (event.type == 9) {
                    it.is_top = if (it.is_top == 1) 0 else 1
                    it.topTime = System.currentTimeMillis()
                } else {
                    it.is_disturb = if (it.is_disturb == 1) 0 else 1
                }
                saveRow(it)
            }
            11 -> {
                val row = mData.firstMatch(RecentContactFragOperatorEvent15(event))
                // Reloads even when no row matches, using event.key. An unknown key makes
                // reloadRow reload the whole list.
                reloadRow(if (row != null) key(row) else event.key)
            }
            15 -> mData.firstMatch(RecentContactFragOperatorEvent23(event))?.let {
                // Only the in-memory flag changes; nothing is written to the DB.
                it.readAudio = false
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /** History cleared from the chat settings: the row keeps no preview. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGroupEvent(event: GroupEvent) {
        mData.firstMatch(RecentContactFragOnGroupEvent1(event))?.let {
            // Preview and unread count are cleared, then saved so the DB matches.
            it.content = ""
            it.unread_count = 0
            saveRow(it)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGroupInfoEvent(event: GroupInfoEvent) {
        mData.firstMatch(RecentContactFragOnGroupInfoEvent1(event))?.let {
            it.name = event.groupName
            saveRow(it)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGroupVoiceEvent(event: GroupVoiceEvent) {
        // Only the matched row is redrawn. The index is valid because the row came from mData.
        mData.firstMatch(RecentContactFragGroupVoiceEvent1(event))?.let { adapter?.notifyItemChanged(mData.indexOf(it)) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userOffline(event: UserOfflineEvent) {
        mData.firstMatch(UserOfflineContactFilter(event))?.let {
            it.isOnline = event.status
            // The status is kept in memory only, and just that row is redrawn.
            adapter?.notifyItemChanged(mData.indexOf(it))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on return only once initData has built the adapter.
        if (adapter != null) loadRecent()
    }

    override fun onDestroyView() {
        // Pairs with register in initData. Without it, events would keep arriving after the view
        // is gone and requireView would throw.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /** The fragment's state, for SyncMsgCallback. */
    companion object {
        /**
         * These accessors give SyncMsgCallback the fragment's private members. They return the
         * live adapter, flag and list, so changes made through them affect this fragment.
         */
        @JvmStatic
        fun getAdapterOf(frag: RecentContactFrag): ViewHolderAdapter<RecentChatBean>? = frag.adapter

        @JvmStatic
        fun invokeLoadRecent(frag: RecentContactFrag) = frag.loadRecent()

        @JvmStatic
        fun invokeUpdateUnread(frag: RecentContactFrag) = frag.updateUnread()

        @JvmStatic
        fun getSyncingOf(frag: RecentContactFrag): AtomicBoolean = frag.syncing

        @JvmStatic
        fun getApplyUidsOf(frag: RecentContactFrag): MutableList<String> = frag.applyUid

        @JvmStatic
        fun isSilentOf(frag: RecentContactFrag): Boolean = frag.silent
    }
}
