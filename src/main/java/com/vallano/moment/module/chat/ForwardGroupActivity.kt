/*
 * Lets the user pick one or more groups and forward the messages passed in the intent to them.
 * loadGroups fills mData, which the rvSearch list shows, and originalRes, the full copy that
 * filterGroups and the clear paths restore from. In single mode a row tap picks that one group and
 * opens the confirm dialog. In multi mode taps toggle groups in selectedList, up to 20, shown as
 * an avatar strip, and tvSure opens the dialog. On confirm, a background thread stores a copy of
 * each message per group, posts EventBus events, adds missing recent-chat entries and closes the
 * forward screens.
 */
package com.vallano.moment.module.chat

import android.annotation.SuppressLint
import android.app.Dialog
import android.text.Editable
import android.text.Html
import android.text.TextUtils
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
import com.vallano.moment.db.GroupDetailsBean
import com.vallano.moment.db.UserTable
import com.vallano.moment.entity.group.GroupListData
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.msg.RecentChatBean
import com.vallano.moment.entity.user.ExtUserBean

import app.dialog.ForwardDialog
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.download.AvatarUrlHelper
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.UrlChecker
import app.media2.MediaHelper
import app.media2.PreferenceHelper
import app.text.SimpleTextWatcher
import app.event.OperatorEvent
import app.event.MsgListEvent
import app.event.MsgEvent
import org.greenrobot.eventbus.EventBus
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * 转发至群组
 */
class ForwardGroupActivity : BaseAct() {

    /**
     * Rows shown by the rvSearch adapter; replaced by search results and refilled from originalRes
     * when the search is cleared.
     */
    private val mData by lazy {
        arrayListOf<GroupDetailsBean>()
    }

    /**
     * 是否单选
     */
    private var singleMode = true
    /**
     * Groups chosen to receive the messages; backs selectedAdapter's avatar strip and is what
     * showSendDialog and the send thread iterate.
     */
    private val selectedList by lazy {
        arrayListOf<GroupDetailsBean>()
    }
    /**
     * Messages read from the "data" extra; if null or empty, both send paths show a toast and stop
     * before the dialog.
     */
    private var forwardMessages: ArrayList<MsgBean>? = null
    /**
     * Unfiltered group list; filterGroups searches only this, so each search starts from the full
     * set rather than from the previous result.
     */
    private val originalRes by lazy {
        arrayListOf<GroupDetailsBean>()
    }
    /**
     * Kept in a field so the send thread can dismiss it via runOnUiThread.
     */
    private var dialog: Dialog? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_forword
    }

    override fun initData() {

        // Unchecked cast; it is set before any row or button click can read forwardMessages.
        forwardMessages = intent.getSerializableExtra("data") as ArrayList<MsgBean>

        adapter = object : ViewHolderAdapter<GroupDetailsBean>(
            this,
            R.layout.item_contact,
            mData
        ) {

            @SuppressLint("SetTextI18n")
            override fun convert(viewHolder: SparseViewHolder?, itemBean: GroupDetailsBean?) {
                // The checkbox shows only in multi mode; tvSure's handler calls
                // notifyDataSetChanged after each mode switch so every row rebinds this.
                viewHolder!!.findView(R.id.checkbox).visibility =
                    if (singleMode) View.GONE else View.VISIBLE
                // Disabled so the checkbox only mirrors state; the whole row's click listener does
                // the toggling.
                viewHolder.findView(R.id.checkbox).isEnabled = false

                val requestCreator = Glide.with(this@ForwardGroupActivity).asBitmap()

                requestCreator.load(AvatarUrlHelper.buildUrl(itemBean!!.avatar))
                    .apply(
                        RequestOptions()
                            .placeholder(R.mipmap.icon_default_group_avatar)
                    )
                    .into(viewHolder.findImage(R.id.ivAvatar))
                viewHolder.findText(R.id.tvName).text =
                    itemBean.groupname + " (" + itemBean.total + ")"
                // Selection is stored on the bean itself, so it survives rebinds, and it is reset
                // when multi mode is left or a send is confirmed.
                viewHolder.findView(R.id.checkbox).isSelected = itemBean.isSelected

                viewHolder.itemView.setOnClickListener {

                    if (!singleMode) {
                        // Removing is always allowed, but adding stops at 20: with 20 selected,
                        // tapping a 21st group shows a toast and returns before selectedList or
                        // isSelected change.
                        if (selectedList.contains(itemBean)) {
                            selectedList.remove(itemBean)
                        } else {
                            if (selectedList.size >= 20) {
                                this@ForwardGroupActivity.showToast("最多选择20条")
                                return@setOnClickListener
                            }
                            selectedList.add(itemBean)
                            // Scrolls the horizontal strip to the just-added avatar, which sits at
                            // index size - 1.
                            findViewById<RecyclerView>(R.id.rvSelected).smoothScrollToPosition(
                                selectedList.size - 1
                            )
                        }

                        // Flipped after the list change so the flag matches membership in
                        // selectedList.
                        itemBean.isSelected = !itemBean.isSelected
                        viewHolder.findView(R.id.checkbox).isSelected = itemBean.isSelected
                        // With three groups chosen the label reads "发送(3)"; with none it reads
                        // "单选", and tapping it then returns to single mode.
                        findViewById<TextView>(R.id.tvSure).text =
                            if (selectedList.isNotEmpty()) "发送(" + selectedList.size + ")" else "单选"
                        selectedAdapter.notifyDataSetChanged()

                    } else {
                        // Cleared first so the list holds only the tapped group, which
                        // showSendDialog reads as selectedList[0].
                        selectedList.clear()

                        if (forwardMessages == null || forwardMessages!!.isEmpty()) {
                            this@ForwardGroupActivity.showToast("转发失败")
                            return@setOnClickListener
                        } else {
                            selectedList.add(itemBean)
                            showSendDialog()
                        }
                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.rvSearch).adapter = adapter

        // Renders selectedList as a strip of round avatars; tapping one removes that group from
        // the selection.
        selectedAdapter = object : ViewHolderAdapter<GroupDetailsBean>(
            this,
            R.layout.item_circle_avatar,
            selectedList
        ) {
            @SuppressLint("SetTextI18n")
            override fun convert(viewHolder: SparseViewHolder?, bean: GroupDetailsBean?) {
                Glide.with(this@ForwardGroupActivity)
                    .load(AvatarUrlHelper.buildUrl(bean!!.avatar))
                    .apply(RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_group_avatar))
                    .into(viewHolder!!.findImage(R.id.ivAvatar))

                viewHolder.itemView.setOnClickListener {
                    // Both adapters are refreshed so the removed group's checkbox in the main list
                    // clears as well.
                    bean.isSelected = false
                    selectedList.remove(bean)
                    selectedAdapter.notifyDataSetChanged()
                    adapter.notifyDataSetChanged()
                    findViewById<TextView>(R.id.tvSure).text =
                        if (selectedList.isNotEmpty()) "发送(" + selectedList.size + ")" else "单选"
                }
            }
        }
        findViewById<RecyclerView>(R.id.rvSelected).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvSelected).adapter = selectedAdapter

        // Called after both adapters are assigned, since the load callbacks call
        // adapter.notifyDataSetChanged.
        loadGroups(0)
    }

    /**
     * Builds a new outgoing copy of bean sent as the cached "userCache" user; the caller fills in
     * the recipient fields.
     */
    private fun createForwardMessage(mid: String, bean: MsgBean): MsgBean {
        val user = PreferenceHelper.getObject(
            this,
            "userCache", ExtUserBean::class.java
        )
        val msg = MsgBean()
        msg.mid = mid
        msg.from = user.uid
        msg.avatar = user.avatar
        msg.nickname = user.nickname
        // A voice message whose local file still exists forwards the local path; otherwise the
        // original content is reused.
        msg.content =
            if (!TextUtils.isEmpty(bean.localAudioPath) && UrlChecker.isFileExists(bean.localAudioPath)) {
                bean.localAudioPath
            } else {
                bean.content
            }
        // Unix time in seconds, narrowed to Int.
        msg.timestamp = (System.currentTimeMillis() / 1000).toInt()
        // Non-text messages start with status 1 and text with 0.
        msg.msgStatus = if (bean.getContent_type() != "txt") 1 else 0
        msg.orientation = 1
        msg.content_type = bean.getContent_type()
        msg.remark = bean.remark
        // Made from "verify:", the current millis and the source message's mid, e.g.
        // "verify:123:m1".
        msg.sendId = "verify:" + System.currentTimeMillis() + ":" + bean.mid
        msg.setIsRead(true)
        return msg
    }

    override fun initViews() {
        // Set here because rvSearch needs a layout manager before initData attaches its adapter.
        findViewById<RecyclerView>(R.id.rvSearch).layoutManager = LinearLayoutManager(this)
        findViewById<TextView>(R.id.tvTitle).text = "选择群"
        findViewById<RelativeLayout>(R.id.rlRight).visibility = View.GONE
    }


    private fun loadGroups(p: Int) {
        // Requests "lists_group"; both callbacks append to mData and originalRes instead of
        // replacing them.
        HttpHelper.getInActivity(
            this,
            "lists_group", GroupListData::class.java, object : ResponseCallback {
                override fun onError(
                    o: Any?
                ) {

                    try {
                        // On failure, falls back to groups cached in the local database; any
                        // exception is swallowed and the list stays as it was.
                        val caches = DbDao.getInstance(applicationContext).getAllGroups()
                        caches?.let {
                            mData.addAll(caches)
                            originalRes.addAll(caches)
                            adapter.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {

                    }
                }

                @SuppressLint("SetTextI18n")
                override fun onSuccess(
                    o: Any?
                ) {
                    val response = (o as GroupListData)
                    response.data?.let {
                        mData.addAll(it)
                        originalRes.addAll(mData)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        )
    }

    @SuppressLint("SetTextI18n")
    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        // Three cases: single mode switches to multi with an empty selection and shows the strip;
        // multi with nothing selected goes back to single, clears every flag and hides the strip;
        // multi with a selection opens the send dialog.
        findViewById<TextView>(R.id.tvSure).setOnClickListener {
            if (!singleMode) {
                if (selectedList.isEmpty()) {
                    singleMode = !singleMode
                    for (userBean in mData) {
                        userBean.isSelected = false
                    }
                    findViewById<TextView>(R.id.tvSure).text = "多选"
                    findViewById<RecyclerView>(R.id.rvSelected).visibility = View.GONE
                } else {
                    if (forwardMessages == null || forwardMessages!!.isEmpty()) {
                        showToast("分享失败")
                        return@setOnClickListener
                    }
                    showSendDialog()
                }
            } else {
                findViewById<RecyclerView>(R.id.rvSelected).visibility = View.VISIBLE
                selectedList.clear()
                findViewById<TextView>(R.id.tvSure).text = "单选"
                selectedAdapter.notifyDataSetChanged()
                singleMode = !singleMode
            }
            // Runs in every case so rows rebind their checkbox visibility and selected state.
            adapter.notifyDataSetChanged()
        }

        // Filtering happens only on the keyboard's search action; if MediaHelper.isEditTextInvalid
        // flags the field, the action is left unhandled.
        findViewById<EditText>(R.id.etContent).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (MediaHelper.isEditTextInvalid(this.findViewById<EditText>(R.id.etContent), 0)) {
                    return@setOnEditorActionListener false
                }
                val keyword = findViewById<EditText>(R.id.etContent).text.toString().trim()
                filterGroups(keyword)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        findViewById<EditText>(R.id.etContent).addTextChangedListener(object : SimpleTextWatcher() {

            // Typing only toggles the cancel icon; when the field becomes empty the full list is
            // restored and the empty-result label is hidden.
            override fun afterTextChanged(editable: Editable?) {

                try {
                    findViewById<ImageView>(R.id.ivCancel).visibility =
                        if (editable!!.isEmpty()) View.GONE else View.VISIBLE
                    if (editable.isEmpty()) {
                        this@ForwardGroupActivity.mData.clear()
                        this@ForwardGroupActivity.mData.addAll(this@ForwardGroupActivity.originalRes)
                        this@ForwardGroupActivity.findViewById<TextView>(R.id.tvEmpty).visibility =
                            View.GONE
                        adapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {

                }
            }
        })

        // Restores the list directly as well, since the text watcher's restore runs inside a try
        // that swallows errors.
        findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
            findViewById<EditText>(R.id.etContent).setText("")
            this@ForwardGroupActivity.mData.clear()
            this@ForwardGroupActivity.mData.addAll(this@ForwardGroupActivity.originalRes)
            this@ForwardGroupActivity.findViewById<TextView>(R.id.tvEmpty).visibility = View.GONE
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Case-insensitive substring match on groupname over originalRes, e.g. keyword "abc" matches
     * "My ABC Team".
     */
    private fun filterGroups(keyword: String) {
        val filterList = arrayListOf<GroupDetailsBean>()
        for (userBean in originalRes) {
            try {
                if (userBean.groupname.contains(keyword, ignoreCase = true)) {
                    filterList.add(userBean)
                }
            } catch (e: Exception) {
            }

        }
        mData.clear()
        mData.addAll(filterList)
        adapter.notifyDataSetChanged()
        // With no matches, shows a formatted message built from a string resource; the keyword is
        // HTML-escaped before it goes into text parsed by Html.fromHtml.
        if (mData.isEmpty()) {
            findViewById<TextView>(R.id.tvEmpty).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvEmpty).text = Html.fromHtml(
                String.format(
                    resources.getString(R.string.string_search_empty_user_regex),
                    TextUtils.htmlEncode(keyword)
                )
            )
        } else {
            findViewById<TextView>(R.id.tvEmpty).visibility = View.GONE
        }
    }

    private fun showSendDialog() {
        val loginBean = PreferenceHelper.getObject(
            this,
            "userCache", ExtUserBean::class.java
        )
        // A preview message is passed only when exactly one message is forwarded; otherwise null,
        // and the dialog gets the count instead.
        val msg = if (forwardMessages!!.size == 1) forwardMessages!![0] else null
        val receivers = selectedList.map { it.avatar }

        // Expects selectedList to be non-empty and forwardMessages to be non-null; both callers
        // check this before calling.
        dialog = ForwardDialog(this)
            .setData(
                msg,
                receivers.toTypedArray(),
                selectedList[0].getGroupname(),
                forwardMessages!!.size,
                null,
                "group"
            )
            .setOnConfirmListener(View.OnClickListener {
                // Clears every row's flag before the send work starts.
                mData.forEach {
                    it.isSelected = false
                }
                try {
                    // Database writes and event posts run off the main thread; only the dialog
                    // dismissal is sent back with runOnUiThread.
                    Thread(Runnable {
                        for (userBean in selectedList) {
                            // Collects this group's copies so one MsgListEvent per group can carry
                            // the whole batch.
                            val recentList = ArrayList<MsgBean>(forwardMessages!!.size)
                            for (msg in forwardMessages!!) {
                                // Message id is gid + current millis + ":" + original mid, e.g.
                                // "g7" + "123" + ":m1" gives "g7123:m1".
                                val m = createForwardMessage(
                                    userBean.gid + System.currentTimeMillis() + ":" + msg.mid,
                                    msg
                                )
                                m.setTo(userBean.gid)
                                // The group's remark is preferred over its name when the remark is
                                // not empty.
                                val toName =
                                    if (!TextUtils.isEmpty(userBean.remark)) userBean.remark else userBean.groupname
                                m.setTo_name(toName)
                                m.setTo_avatar(userBean.avatar)
                                m.setType("group")
                                // Stored under "group" + gid, the same key the recent-chat lookup
                                // below uses.
                                DbDao.getInstance(applicationContext)
                                    .insertMsg("group" + userBean.gid, m)


                                // Only the group whose chat is currently open gets the new message
                                // as a MsgEvent; every group gets a MsgListEvent with its whole
                                // batch after the inner loop.
                                if (userBean.gid == TeamChatActivity.currentGid) {
                                    EventBus.getDefault()
                                        .post(
                                            MsgEvent(m)
                                        )
                                }

                                recentList.add(m)
                            }
                            EventBus.getDefault()
                                .post(
                                    MsgListEvent(
                                        recentList,
                                        userBean.gid,
                                        "group"
                                    )
                                )

                            // Looks up the recent-chat row for this group under the same "group" +
                            // gid key.
                            val receiverRecentCache =
                                DbDao.getInstance(applicationContext).getRecentChatListTable(
                                    "group" + userBean.gid
                                )
                            // 最近聊天列表中还没有该群时新建一条
                            if (receiverRecentCache == null) {
                                val userCache: UserTable? =
                                    DbDao.getInstance(applicationContext).getUserInfoByRom(userBean.gid)
                                // This continue belongs to the outer loop: a group with no
                                // UserTable row gets no recent entry, and the next group is
                                // processed.
                                if (userCache == null) continue
                                val recent = RecentChatBean()
                                recent.timestamp = (System.currentTimeMillis() / 1000).toInt()
                                recent.type = "group"
                                recent.name =
                                    if (TextUtils.isEmpty(userBean.remark)) userBean.groupname else userBean.remark
                                recent.avatar = userCache.avatar
                                // A new entry starts as an empty text message, with the current
                                // user as its sender name.
                                recent.content_type = "txt"
                                recent.content = ""
                                recent.id = userBean.gid
                                recent.fromUserName = loginBean.nickname
                                DbDao.getInstance(applicationContext)
                                    .insertRecent("group" + userBean.gid, recent)
                                // Posted only when a new recent entry was inserted, carrying code
                                // 11 and the entry's key.
                                EventBus.getDefault()
                                    .post(OperatorEvent(11, "group" + userBean.gid))
                            }
                        }
                        runOnUiThread {
                            dialog?.dismiss()
                        }
                        // After all groups are written, closes the other forward screens if they
                        // are still open, then this one.
                        ForwardActivity.getInstance()?.finish()
                        ForwardNewChatActivity.getActivity()?.finish()
                        finish()
                    }).start()
                } catch (e: Exception) {

                }
            })
        dialog?.show()
    }


    /**
     * Assigned in initData; the click listeners and load callbacks that use them run only after
     * that.
     */
    private lateinit var adapter: ViewHolderAdapter<GroupDetailsBean>
    private lateinit var selectedAdapter: ViewHolderAdapter<GroupDetailsBean>
}
