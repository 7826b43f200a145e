/*
 * Lets the user pick one or more friends from a letter-sorted contact list and forwards the chat
 * messages passed in the intent to them. Contacts come from the server, or from the local database
 * if the request fails; they are sorted off the main thread and kept in an unfiltered copy so that
 * searches can filter and then restore the list. Single mode forwards on the first tap, while
 * multi mode collects up to 20 friends in a horizontal strip. Confirming the dialog writes one new
 * message per selected friend and per original message on a worker thread, posts EventBus events,
 * creates a recent-chat row when one is missing and closes the screen.
 */
package com.vallano.moment.module.chat

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.msg.RecentChatBean
import com.vallano.moment.entity.user.BaseUserBean
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.entity.user.FriendsRequestData
import com.vallano.moment.widget.SideBar
import com.vallano.moment.widget.TransLayout

import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.dialog.ForwardDialog
import app.download.AvatarUrlHelper
import app.chat.firstMatch
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.UrlChecker
import app.media2.LetterComparator
import app.media2.MediaHelper
import app.media2.PreferenceHelper
import app.media2.TopSmoothScroller
import app.text.SimpleTextWatcher
import app.ui.SectionDecoration
import app.event.MsgEvent
import app.event.MsgListEvent
import app.event.OperatorEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

import java.util.Collections

/**
 * 转发聊天记录
 */
@SuppressLint("SetTextI18n")
class ForwardNewChatActivity : BaseAct() {
    /**
     * Messages being forwarded, read from the intent extra "data"; every forward path checks that
     * it is non-empty before opening the dialog.
     */
    private var msgList: ArrayList<MsgBean>? = null
    private lateinit var headView: View
    /**
     * Adapter for the main contact list; it draws headView at adapter position 0, so data index i
     * sits at adapter position i + 1.
     */
    private lateinit var adapter: ViewHolderAdapter<BaseUserBean>
    private var progressDialog: Dialog? = null
    /**
     * Rows currently shown, which may be a search subset of originalRes; the adapter and the side
     * bar both index into this list.
     */
    private val mData by lazy { ArrayList<BaseUserBean>() }

    private lateinit var selectedAdapter: ViewHolderAdapter<BaseUserBean>

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Friends picked for forwarding, in tap order; it also backs the horizontal avatar strip, so
     * it must be changed only on the UI thread, followed by a notify.
     */
    private val selectedList by lazy { ArrayList<BaseUserBean>() }

    /**
     * Full sorted contact list, used to restore mData when the search box is cleared and as the
     * source that searches filter.
     */
    private val originalRes: ArrayList<BaseUserBean> by lazy { ArrayList<BaseUserBean>() }

    /**
     * True forwards on the first tap; false toggles rows into selectedList and shows the avatar
     * strip.
     */
    private var isSingleMode = true

    companion object {
        /**
         * Holds the live activity so other screens can reach it; it is set in initData and cleared
         * in onDestroy.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: ForwardNewChatActivity? = null

        /**
         * Returns the instance set by the latest initData, or null once onDestroy has run.
         */
        fun getActivity(): ForwardNewChatActivity? = instance
    }

    override fun getLayoutId(): Int = R.layout.activity_forword

    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    override fun initData() {
        instance = this
        // The extra must hold the list of messages to forward; the same list is passed on
        // unchanged if the user switches to forwarding to a group.
        msgList = intent.getSerializableExtra("data") as ArrayList<MsgBean>
        // Builds the adapter with headView, so initViews must run first; if the lateinit headView
        // is read before it is inflated, it throws.
        adapter =
            object : ViewHolderAdapter<BaseUserBean>(this, R.layout.item_contact, mData, headView) {
                override fun convert(holder: SparseViewHolder?, bean: BaseUserBean?) {
                    // The checkbox is shown only in multi mode; the full-list notify in the mode
                    // toggle re-runs this for each visible row.
                    holder!!.findView(R.id.checkbox)
                        .setVisibility(if (isSingleMode == true) View.GONE else View.VISIBLE)
                    holder.findView(R.id.checkbox).isEnabled = false
                    holder.findView(R.id.checkbox).isEnabled = false

                    Glide.with(this@ForwardNewChatActivity).asBitmap()
                        .load(AvatarUrlHelper.buildUrl(bean!!.avatar))
                        .apply(
                            RequestOptions()
                                .centerCrop()
                                .placeholder(R.mipmap.icon_default_avatar)
                        )
                        .into(holder.findImage(R.id.ivAvatar))
                    holder.findText(R.id.tvName)
                        .text = if (TextUtils.isEmpty(bean.remark)) bean.nickname else bean.remark

                    // The checked look comes from the bean's flag, so recycled views show the
                    // right state once the flag and selectedList agree.
                    holder.findView(R.id.checkbox).isSelected = bean.isChecked

                    try {
                        // Shows the divider only when the next entry starts a new letter. Given
                        // letters A, A, B, the second A gets a divider and the first does not. A
                        // missing tag or a past-the-end index throws and hides the divider.
                        val position = holder.itemView.tag as Int
                        if (mData[position + 1].letter != bean.letter) {
                            holder.findView(R.id.viewBottomLine).visibility = View.VISIBLE
                        } else {
                            holder.findView(R.id.viewBottomLine).visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        holder.findView(R.id.viewBottomLine).visibility = View.GONE
                    }

                    holder.itemView.setOnClickListener {
                        this@ForwardNewChatActivity.run {
                            // In single mode the selection is replaced by this one friend and the
                            // confirm dialog opens at once, provided there are messages to send.
                            if (isSingleMode == true) {
                                selectedList.clear()
                                if (!msgList.isNullOrEmpty()) {
                                    selectedList.add(bean)
                                    showForwardDialog()
                                } else {
                                    showToast("转发失败")
                                }
                            } else {
                                // In multi mode a tap removes an already selected friend;
                                // otherwise it adds the friend while fewer than 20 are selected.
                                if (selectedList.contains(bean)) {
                                    selectedList.remove(bean)
                                } else {
                                    if (selectedList.size < 20) {
                                        selectedList.add(bean)
                                        // Scrolls the strip to the last index so the avatar just
                                        // added is in view.
                                        findViewById<RecyclerView>(R.id.rvSelected).smoothScrollToPosition(
                                            selectedList.size - 1
                                        )
                                    } else {
                                        showToast("最多选择20条")
                                        // Returns before the flag flips, so the 21st tapped row
                                        // stays unchecked and the count stays at 20.
                                        return@setOnClickListener
                                    }
                                }
                                // Flipping the flag after the list change keeps isChecked equal to
                                // membership in selectedList.
                                bean.isChecked = !bean.isChecked
                                holder.findView(R.id.checkbox).isSelected = bean.isChecked
                                // The label shows the selection count, e.g. three picks give a
                                // count of 3; with nothing picked it shows the single-mode label
                                // again.
                                findViewById<TextView>(R.id.tvMultiSelect).text =
                                    if (selectedList.isNotEmpty()) "发送(${selectedList.size})" else "单选"
                                selectedAdapter.notifyDataSetChanged()
                            }
                        }
                    }

                }
            }

        val sectionDecoration = object : SectionDecoration(this) {
            // Position 0 is the head view and has no section; later positions map to
            // mData[position - 1] to find their letter.
            override fun getSectionTitle(position: Int) =
                if (position == 0) null else mData[position - 1].letter

        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(sectionDecoration)

        // Strip of selected avatars backed directly by selectedList.
        selectedAdapter =
            object : ViewHolderAdapter<BaseUserBean>(this, R.layout.item_circle_avatar, selectedList) {
                override fun convert(holder: SparseViewHolder?, bean: BaseUserBean?) {
                    Glide.with(this@ForwardNewChatActivity)
                        .load(AvatarUrlHelper.buildUrl(bean!!.avatar))
                        .apply(
                            RequestOptions()
                                .centerCrop()
                                .placeholder(R.mipmap.icon_default_avatar)
                        )
                        .into(holder!!.findImage(R.id.ivAvatar))
                    // Tapping an avatar in the strip deselects that friend. Both adapters are
                    // refreshed so the main list's checkbox clears too, and the label count is
                    // updated.
                    holder.itemView.setOnClickListener {
                        bean.isChecked = false
                        selectedList.remove(bean)
                        selectedAdapter.notifyDataSetChanged()
                        this@ForwardNewChatActivity.adapter.notifyDataSetChanged()
                        this@ForwardNewChatActivity.findViewById<TextView>(R.id.tvMultiSelect).text =
                            if (selectedList.isNotEmpty()) "发送(${selectedList.size})" else "单选"
                    }

                }
            }
        findViewById<RecyclerView>(R.id.rvSelected).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvSelected).adapter = selectedAdapter
        // Loads the friend list when the screen is built; the argument is not read by
        // requestFriends.
        requestFriends(0)
    }

    override fun initViews() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        // Inflated against the RecyclerView without attaching it, so the adapter can add it as its
        // own first item.
        headView = LayoutInflater.from(this)
            .inflate(
                R.layout.head_layout_create_new_chat,
                findViewById<RecyclerView>(R.id.recyclerView),
                false
            )
        headView.findViewById<TextView>(R.id.tvHeadHint).visibility = View.GONE

        findViewById<TextView>(R.id.tvTitle).text = "选择群聊"
        findViewById<TextView>(R.id.tvSubtitle).apply { visibility = View.VISIBLE }.text = "选择好友"
        findViewById<SideBar>(R.id.sideBar).apply {
            this.setTextView(findViewById<TextView>(R.id.tvLetter))
            this.visibility = View.VISIBLE
        }
    }

    override fun initListeners() {
        /** 返回 */
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        /** 转发到群聊 */
        findViewById<RelativeLayout>(R.id.rlMultiSelect).setOnClickListener {
            // Before opening the group picker, resets this screen to single mode with no
            // selection, so it is clean if the user comes back.
            isSingleMode = true
            findViewById<TextView>(R.id.tvMultiSelect).text = "多选"
            mData.forEach {
                it.isChecked = false
            }
            selectedList.clear()
            selectedAdapter.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.rvSelected).visibility = View.GONE
            adapter.notifyDataSetChanged()
            // Hands the same message list on under the key "data".
            startActivity<ForwardGroupActivity>("data" to msgList)
        }

        /** 单/多选 */
        findViewById<TextView>(R.id.tvMultiSelect).setOnClickListener {
            // Three cases. Multi mode with nothing picked returns to single mode. Multi mode with
            // picks opens the forward dialog. Single mode switches to multi mode with an empty
            // selection and shows the strip.
            if (!isSingleMode) {
                if (selectedList.isEmpty()) {
                    mData.forEach {
                        it.isChecked = false
                    }
                    isSingleMode = true
                    findViewById<TextView>(R.id.tvMultiSelect).text = "多选"
                    findViewById<RecyclerView>(R.id.rvSelected).visibility = View.GONE
                } else {
                    val messages = msgList
                    if (!messages.isNullOrEmpty()) {
                        showForwardDialog()
                    } else {
                        showToast("分享失败")
                        return@setOnClickListener
                    }
                }
            } else {
                findViewById<RecyclerView>(R.id.rvSelected).visibility = View.VISIBLE
                selectedList.clear()
                selectedAdapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.tvMultiSelect).text = "单选"
                isSingleMode = !isSingleMode
            }
            // Redraws every row so checkbox visibility and checked state follow the new mode.
            adapter.notifyDataSetChanged()
        }

        /** 搜索 */
        findViewById<EditText>(R.id.etContent).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // When MediaHelper.isEditTextInvalid rejects the field, returning false leaves the
                // action unhandled and no search runs.
                if (MediaHelper.isEditTextInvalid(findViewById<EditText>(R.id.etContent), 0)) return@setOnEditorActionListener false
                val text = findViewById<EditText>(R.id.etContent).text.toString()
                // Leading and trailing spaces are trimmed before matching.
                searchContacts(text.trim())
                true
            } else {
                false
            }
        }

        /** 搜索框 */
        findViewById<EditText>(R.id.etContent)
            .addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    try {
                        val ivClear = findViewById<ImageView>(R.id.ivClear)
                        // The clear icon is visible only while the box has text.
                        ivClear.visibility = if (s!!.isEmpty()) View.GONE else View.VISIBLE
                        // Emptying the box by hand restores the full list, the same as tapping the
                        // clear icon.
                        if (s.isEmpty()) {
                            mData.clear()
                            mData.addAll(originalRes)
                            findViewById<TextView>(R.id.tvSearchEmpty).visibility = View.GONE
                            adapter.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {

                    }
                }
            })

        /** 清空搜索框 */
        findViewById<ImageView>(R.id.ivClear).setOnClickListener {
            // Setting empty text also fires afterTextChanged above, which restores the list too;
            // the restore below repeats it directly.
            findViewById<EditText>(R.id.etContent).setText("")
            mData.clear()
            mData.addAll(originalRes)
            findViewById<TextView>(R.id.tvSearchEmpty).visibility = View.GONE
            adapter.notifyDataSetChanged()
        }

        findViewById<SideBar>(R.id.sideBar).setOnTouchingLetterChangedListener(
            object : SideBar.OnTouchingLetterChangedListener {
                override fun onTouchingLetterChanged(s: String) {
                    try {
                        if (mData.isNotEmpty()) {
                            // Jumps straight to the first contact with the touched letter; the
                            // index is shifted by one for the head view at position 0.
                            val targetItem: BaseUserBean? = mData.firstMatch { it.letter == s }
                            if (targetItem != null) {
                                val firstPosition = mData.indexOf(targetItem) + 1
                                val layoutManager =
                                    findViewById<RecyclerView>(R.id.recyclerView).layoutManager
                                layoutManager?.scrollToPosition(firstPosition)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun onUpEvent(s: String) {
                    // On release, waits 100 ms and then smooth-scrolls so that the same target
                    // lands at the top, using TopSmoothScroller.
                    mainHandler.postDelayed({
                        try {
                            mData.run {
                                if (this.isNotEmpty()) {
                                    val targetItem: BaseUserBean? = this.firstMatch { it.letter == s }
                                    if (targetItem != null) {
                                        val firstPosition = this.indexOf(targetItem) + 1
                                        val mScroller = TopSmoothScroller(this@ForwardNewChatActivity)
                                        mScroller.targetPosition = firstPosition
                                        findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.startSmoothScroll(
                                            mScroller
                                        )
                                    }
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }, 100)
                }
            })
    }

    private fun showForwardDialog() {
        // Reads the logged-in user from preferences under "userCache"; its nickname is written as
        // the sender of any recent-chat row created below.
        val loginUserBean: ExtUserBean =
            PreferenceHelper.getObject(
                this@ForwardNewChatActivity,
                "userCache",
                ExtUserBean::class.java
            )
        val dialog: ForwardDialog = ForwardDialog(this@ForwardNewChatActivity)
        // A preview message is passed only when exactly one message is forwarded. The first
        // selected friend's nickname is read, so selectedList must be non-empty, which every
        // caller ensures. The value returned by the builder chain is kept in progressDialog so the
        // worker thread can dismiss it.
        progressDialog = dialog.setData(
            if (msgList!!.size == 1) msgList!![0] else null,
            selectedList.map { it.avatar }.toTypedArray(),
            selectedList[0].nickname,
            msgList!!.size,
            null,
            "friend"
        )
            .setOnConfirmClickListener {
                // Clears every checked flag in mData before sending; selectedList itself is left
                // as it is for the loop below.
                mData.forEach {
                    it.isChecked = false
                }
                try {
                    // Database writes and event posting run off the main thread; exceptions thrown
                    // inside this thread are not caught by the surrounding try.
                    Thread {
                        // For each friend, each original message becomes a new message. Its mid is
                        // uid + current millis + ":" + original mid, so uid "42", time 1000 and
                        // mid "m1" give "421000:m1".
                        selectedList.forEach { user ->
                            val list: List<MsgBean> =
                                msgList!!.map { msg ->
                                    val msgBean = createForwardMsg(
                                        user.uid
                                                + System.currentTimeMillis() + ":" + msg.mid,
                                        msg
                                    )
                                    // Addresses the copy to this friend, showing the remark if set
                                    // and the nickname otherwise.
                                    msgBean.to = user.uid
                                    msgBean.to_name =
                                        if (TextUtils.isEmpty(user.remark)) user.nickname else user.remark
                                    msgBean.to_avatar = user.avatar
                                    msgBean.type = "friend"
                                    // Stores the copy in the per-friend table named "friend" +
                                    // uid.
                                    DbDao.getInstance(applicationContext)
                                        .insertMsg("friend${user.uid}", msgBean)

                                    // An extra single-message event is posted when this friend's
                                    // uid equals the uid from P2PActivity.getCurrentUid() or the
                                    // id from TeamChatActivity.getCurrentGid().
                                    if (user.uid == P2PActivity.getCurrentUid()) {
                                        EventBus.getDefault()
                                            .post(MsgEvent(msgBean = msgBean))
                                    }
                                    if (user.uid == TeamChatActivity.getCurrentGid()) {
                                        EventBus.getDefault()
                                            .post(MsgEvent(msgBean = msgBean))
                                    }
                                    msgBean
                                }

                            // After all of this friend's messages are built, the whole list is
                            // posted in one event.
                            EventBus.getDefault()
                                .post(MsgListEvent(list, user.uid, "friend"))
                            // A recent-chat row is created only when none exists for this friend
                            // and getUserInfoByRom returns a record; avatar and nickname come from
                            // that record.
                            if (DbDao.getInstance(applicationContext)
                                    .getRecentChatListTable("friend${user.uid}") == null
                            ) {
                                DbDao.getInstance(applicationContext).getUserInfoByRom(user.uid)
                                    ?.let { table ->
                                        val bean: RecentChatBean = RecentChatBean().apply {
                                            // Timestamp is in whole seconds: 1234567 ms becomes
                                            // 1234.
                                            this.timestamp = (System.currentTimeMillis() / 1000).toInt()
                                            this.type = "friend"
                                            this.name =
                                                if (TextUtils.isEmpty(user.remark)) user.nickname else user.remark
                                            this.avatar = table.avatar
                                            this.content_type = "txt"
                                            this.content = ""
                                            this.id = user.uid
                                            this.fromUserName = loginUserBean.nickname
                                            this.nickname = table.originalName
                                            DbDao.getInstance(applicationContext).insertRecent("friend${user.uid}", this)
                                            // The row is inserted and the event posted inside
                                            // apply, right after the fields are set.
                                            EventBus.getDefault().post(OperatorEvent(11, "friend${user.uid}"))
                                        }
                                    }
                            }
                            // The dialog is dismissed on the UI thread because this code runs on
                            // the worker thread.
                            runOnUiThread {
                                progressDialog?.dismiss()
                            }
                            // Runs inside the per-friend loop after each friend is handled,
                            // finishing ForwardActivity if it exists and then this activity.
                            ForwardActivity.getInstance()?.finish()
                            finish()
                        }
                    }.start()

                } catch (e: Exception) {

                }
            }
        progressDialog?.show()
    }

    private fun searchContacts(key: String) {

        /** 有序，过滤原始数据 */
        originalRes.filter {
            try {
                it.nickname?.contains(
                    key,
                    true
                ) == true || it.remark?.contains(key, true) == true
            } catch (e: Exception) {
                false
            }
        }.toMutableList().run {
            mData.clear()
            mData.addAll(this)
            adapter.notifyDataSetChanged()
        }

        // The key is HTML-escaped before it goes into the format string and through Html.fromHtml,
        // so any markup the user typed shows as literal text.
        if (mData.isEmpty()) {
            findViewById<TextView>(R.id.tvSearchEmpty).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvSearchEmpty).text = Html.fromHtml(
                String.format(
                    resources.getString(R.string.string_search_empty_user_regex),
                    TextUtils.htmlEncode(key)
                )
            )
        } else {
            findViewById<TextView>(R.id.tvSearchEmpty).visibility = View.GONE
        }
    }

    fun requestFriends(times: Int) {
        HttpHelper.getInActivity(
            this,
            "get_friend_lists",
            FriendsRequestData::class.java,
            object : ResponseCallback {
                override fun onSuccess(body: Any?) {
                    // A response with null data leaves the list empty and skips setContacts.
                    val contacts = (body as FriendsRequestData).data
                    contacts?.run {
                        setContacts(this)
                    }

                }

                override fun onError(code: Any?) {
                    // On a network error, falls back to friends stored in the local database.
                    loadContacts()
                }

            })
    }

    /**
     * mData is cleared on the caller's thread, and the list is sorted on a worker thread.
     * mData and originalRes are filled on the UI thread, and only while the activity is still alive.
     */
    @Synchronized
    private fun setContacts(contacts: List<BaseUserBean>) {
        // Cleared at once on the calling thread; the sorted contacts are added later on the UI
        // thread.
        mData.clear()
        Thread {
            //添加数据

            try {
                // Sorts the given list in place with LetterComparator, so letter sections come out
                // in order. If the list cannot be sorted, the exception is swallowed and nothing
                // is added.
                Collections.sort(contacts, LetterComparator())
                runOnUiThread {
                    // Skips the update if the activity was destroyed while sorting. originalRes
                    // gets the same sorted contacts appended so searches can filter them.
                    if (!isDestroyed) {
                        mData.addAll(contacts)
                        originalRes.addAll(mData)
                        adapter.notifyDataSetChanged()

                    }
                }

            } catch (e: Exception) {

            }
        }.start()
    }

    private fun loadContacts() {
        // 加载数据库存的好友数据
        try {
            // Cached friends are copied into a mutable list so they can be sorted in place; their
            // checked flags are reset so no stale selection shows.
            val contacts: MutableList<BaseUserBean>? =
                DbDao.getInstance(this).getFriendBeans()?.toMutableList()

            contacts?.forEach {
                it.isChecked = false
            }
            contacts?.run {
                setContacts(this)
            }
        } catch (e: Exception) {
        }
        // Shows the content state even if the database read failed.
        findViewById<TransLayout>(R.id.transLayout).showContent()
    }

    /** 创建转发的消息 */
    private fun createForwardMsg(id: String, msg: MsgBean): MsgBean {
        val loginUserBean: ExtUserBean =
            PreferenceHelper.getObject(this@ForwardNewChatActivity, "userCache", ExtUserBean::class.java)
        val sendMsg = MsgBean()
        sendMsg.mid = id
        sendMsg.from = loginUserBean.uid
        sendMsg.avatar = loginUserBean.avatar
        sendMsg.nickname = loginUserBean.nickname
        // Uses the local audio path as content when it is non-empty and UrlChecker accepts it as a
        // URL; otherwise the original content is copied.
        sendMsg.content =
            if (!TextUtils.isEmpty(msg.localAudioPath)
                && UrlChecker.isUrl(msg.localAudioPath)
            ) msg.localAudioPath else msg.content

        sendMsg.timestamp = (System.currentTimeMillis() / 1000).toInt()
        // Copies of non-"txt" messages get status 1 and text copies get status 0.
        sendMsg.msgStatus = if (msg.content_type != "txt") 1 else 0
        sendMsg.orientation = 1
        sendMsg.content_type = msg.content_type
        sendMsg.remark = msg.remark
        // Builds sendId from "verify:", the current millis and the original mid, e.g. time 1000
        // and mid "m1" give "verify:1000:m1".
        sendMsg.sendId = "verify:" + System.currentTimeMillis() + ":" + msg.mid
        sendMsg.isRead = true
        return sendMsg
    }
}
