/*
 * Forwards one or more messages to chats picked from the recent-chat list. initData reads either
 * one MsgBean under "data" or a list under "forwards" into shareList, then loads recent chats into
 * mData, with pinned chats first and a full copy in originalRes. In single mode a tap forwards to
 * that chat at once. In multi mode taps collect up to 20 chats in selectedList, shown as a
 * horizontal avatar strip, and the mode button opens the confirm dialog. On confirm, a background
 * thread builds a copy of every message for every target, stores it, posts events and closes the
 * screen.
 */
package com.vallano.moment.module.chat

import android.annotation.SuppressLint
import android.app.Dialog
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
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.msg.RecentChatBean
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.widget.TransLayout

import app.event.MsgEvent
import app.event.MsgListEvent
import app.text.SimpleTextWatcher
import app.dialog.ForwardDialog
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.download.AvatarUrlHelper
import app.net.UrlChecker
import app.media2.MediaHelper
import app.media2.PreferenceHelper

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class ForwardActivity : BaseAct() {
    /**
     * Holds the confirm dialog so the worker thread can dismiss it once forwarding finishes.
     */
    private var progressDialog: Dialog? = null
    /**
     * Rows the main adapter shows. Search replaces them with matches, and clearing the search
     * restores them from originalRes.
     */
    private val mData: ArrayList<RecentChatBean> by lazy { ArrayList() }
    /**
     * Full list of recent chats, filled once in loadRecentChats. Every search filters this list,
     * not mData.
     */
    private val originalRes: ArrayList<RecentChatBean> by lazy { ArrayList() }
    /**
     * Forward targets and the backing list of selectedAdapter. In single mode it holds the one
     * tapped chat just before the dialog opens.
     */
    private val selectedList: ArrayList<RecentChatBean> by lazy { ArrayList() }
    /**
     * Messages to forward, filled in initData. Every message is sent to every selected chat.
     */
    private val shareList: ArrayList<MsgBean> by lazy { ArrayList() }
    private lateinit var adapter: ViewHolderAdapter<RecentChatBean>
    private lateinit var selectedAdapter: ViewHolderAdapter<RecentChatBean>
    // true: tapping a chat forwards to it directly; false: chats are collected for a batch send
    private var isSingleSelect: Boolean = true
    /**
     * Header row for the main list. It is inflated in initViews and read by the adapter in
     * initData, so initViews must run first.
     */
    private lateinit var headView: View

    override fun getLayoutId(): Int {
        return R.layout.activity_forword
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the static reference so getInstance does not hand out a destroyed activity.
        mInstance = null
    }

    @SuppressLint("SetTextI18n")
    override fun initListeners() {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { finish() }
        // Creating a new chat first resets everything to single mode with nothing selected, then
        // passes shareList on to ForwardNewChatActivity.
        findViewById<RelativeLayout>(R.id.rl_create_new_chat).setOnClickListener {
            isSingleSelect = true
            findViewById<TextView>(R.id.tv_select_mode).text = "多选"
            mData.forEach { it.isSelected = false }
            selectedList.clear()
            selectedAdapter.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.rv_selected).visibility = View.GONE
            adapter.notifyDataSetChanged()
            startActivity<ForwardNewChatActivity>("data" to shareList)
        }
        // The mode button does three things. In single mode it switches to multi. In multi mode
        // with nothing selected it switches back to single. In multi mode with selections it opens
        // the confirm dialog.
        findViewById<TextView>(R.id.tv_select_mode).setOnClickListener {
            if (!isSingleSelect) {
                if (selectedList.isEmpty()) {
                    mData.forEach { it.isSelected = false }
                    isSingleSelect = true
                    findViewById<TextView>(R.id.tv_select_mode).text = "多选"
                    findViewById<RecyclerView>(R.id.rv_selected).visibility = View.GONE
                } else {
                    showForwardDialog()
                }
            } else {
                findViewById<RecyclerView>(R.id.rv_selected).visibility = View.VISIBLE
                selectedList.clear()
                selectedAdapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.tv_select_mode).text = "单选"
                // This branch only runs when isSingleSelect is true, so this always sets multi
                // mode.
                isSingleSelect = !isSingleSelect
            }
            // Rebinds the rows so their checkboxes appear or disappear for the new mode.
            adapter.notifyDataSetChanged()
        }
        val editText = findViewById<EditText>(R.id.etContent)
        // Runs a search on the IME search action unless MediaHelper.isEditTextInvalid rejects the
        // field. Returning true consumes the action.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!MediaHelper.isEditTextInvalid(findViewById<EditText>(R.id.etContent), 0)) {
                    val key = findViewById<EditText>(R.id.etContent).text.toString().trim()
                    searchRecentChats(key)
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        editText.addTextChangedListener(object : SimpleTextWatcher() {
            // Typing alone never filters the list. Only an emptied field acts here, restoring the
            // full list and hiding the empty-result text.
            override fun afterTextChanged(editable: Editable?) {
                try {
                    val ivClearSearch = findViewById<ImageView>(R.id.iv_search_clear)
                    ivClearSearch.visibility = if (editable!!.isEmpty()) View.GONE else View.VISIBLE
                    if (editable.isEmpty()){
                        mData.clear()
                        mData.addAll(originalRes)
                        findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
                        adapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                }
            }
        })

        // Setting empty text also fires the watcher above, which restores the same full list.
        findViewById<ImageView>(R.id.iv_search_clear).setOnClickListener {
            findViewById<EditText>(R.id.etContent).setText("")
            mData.clear()
            mData.addAll(originalRes)
            findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
            adapter.notifyDataSetChanged()
        }
    }

    override fun initViews() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)

        // Passing the RecyclerView with attach=false gives the header proper layout params, while
        // the adapter adds it as a header itself.
        headView =
            LayoutInflater.from(this).inflate(R.layout.head_layout_create_new_chat,
                findViewById<RecyclerView>(R.id.recyclerView), false)
    }

    override fun initData() {
        mInstance = this
        // A single "data" message wins. Otherwise the list from "forwards" is used.
        val data = intent.getParcelableExtra<MsgBean>("data")
        if (data != null) {
            shareList.add(data)
        } else {
            shareList.addAll(intent.getSerializableExtra("forwards") as ArrayList<MsgBean>)
            // Reversing sets the order in which messages are built and stored for each target.
            shareList.reverse()
        }
        adapter = object : ViewHolderAdapter<RecentChatBean>(
            this, R.layout.item_contact, mData, headView
        ) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: SparseViewHolder?, item: RecentChatBean?) {
                // The checkbox shows only in multi mode. It is disabled so taps reach the row
                // listener, and it works only as a selected-state indicator.
                holder!!.findView(R.id.checkbox).visibility =
                    if (isSingleSelect) View.GONE else View.VISIBLE
                holder.findView(R.id.checkbox).isEnabled = false
                Glide.with(this@ForwardActivity)
                    .asBitmap()
                    .load(AvatarUrlHelper.buildUrl(item!!.avatar))
                    .apply(RequestOptions()
                        .centerCrop()
                        .placeholder(if (item.type == "friend") R.mipmap.icon_default_avatar else R.mipmap.icon_default_group_avatar))
                    .into(holder.findImage(R.id.ivAvatar))
                holder.findText(R.id.tvName).text = item.name
                holder.findView(R.id.checkbox).isSelected = item.isSelected

                // In multi mode a tap toggles the chat in selectedList. In single mode it becomes
                // the sole target and opens the dialog.
                holder.itemView.setOnClickListener {
                    if (!isSingleSelect) {
                        if (selectedList.contains(item)) {
                            selectedList.remove(item)
                        } else {
                            // With 20 chats already selected, a 21st tap shows a toast and changes
                            // nothing. Removing a chat is never blocked.
                            if (selectedList.size >= 20) {
                                showToast("最多选择20条")
                                return@setOnClickListener
                            }
                            selectedList.add(item)
                            // Scrolls the strip to the avatar just added, at index size-1.
                            findViewById<RecyclerView>(R.id.rv_selected)
                                .smoothScrollToPosition(selectedList.size - 1)
                        }

                        // Toggled after the list change, so isSelected stays equal to membership
                        // in selectedList.
                        item.isSelected = !item.isSelected
                        holder.findView(R.id.checkbox).isSelected = item.isSelected
                        // With 3 chats selected the label shows a send count of 3. With none it
                        // shows the single-mode label again.
                        findViewById<TextView>(R.id.tv_select_mode).text =
                            if (selectedList.isNotEmpty()) "发送(${selectedList.size})" else "单选"
                        selectedAdapter.notifyDataSetChanged()
                    } else {
                        // selectedList becomes a one-element list because showForwardDialog reads
                        // selectedList[0] and sends to every entry.
                        selectedList.clear()
                        if (shareList.isNotEmpty()) {
                            selectedList.add(item)
                            showForwardDialog()
                        } else {
                            showToast("转发失败")
                        }
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter =
            adapter
        selectedAdapter = object : ViewHolderAdapter<RecentChatBean>(
            this, R.layout.item_circle_avatar, selectedList
        ) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: SparseViewHolder?, item: RecentChatBean?) {
                Glide.with(this@ForwardActivity)
                    .load(AvatarUrlHelper.buildUrl(item!!.avatar))
                    .apply(RequestOptions()
                        .centerCrop()
                        .placeholder(if (item.type == "friend") R.mipmap.icon_default_avatar else R.mipmap.icon_default_group_avatar))
                    .into(holder!!.findImage(R.id.ivAvatar))

                // Tapping an avatar in the strip deselects that chat and refreshes both lists, so
                // the row's checkbox clears as well.
                holder.itemView.setOnClickListener {
                    item.isSelected = false
                    selectedList.remove(item)
                    selectedAdapter.notifyDataSetChanged()
                    adapter.notifyDataSetChanged()
                    findViewById<TextView>(R.id.tv_select_mode).text =
                        if (selectedList.isNotEmpty()) "发送(${selectedList.size})" else "单选"
                }
            }
        }
        findViewById<RecyclerView>(R.id.rv_selected).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_selected).adapter =
            selectedAdapter
        loadRecentChats()
    }

    /**
     * Builds an outgoing copy of beaned from the cached user and returns it. Content uses the
     * local audio file path when that file still exists, and the original content otherwise. The
     * timestamp is in seconds, and the caller fills in the recipient fields.
     */
    fun buildForwardMsg(sendId: String, beaned: MsgBean): MsgBean {
        val userInfo = PreferenceHelper.getObject(
            this, "userCache", ExtUserBean::class.java
        )
        val msgDto = MsgBean()
        msgDto.mid = sendId
        msgDto.from = userInfo.uid
        msgDto.avatar = userInfo.avatar
        msgDto.nickname = userInfo.nickname
        msgDto.content = if (!TextUtils.isEmpty(beaned.localAudioPath)) {
            if (UrlChecker.isFileExists(beaned.localAudioPath)) beaned.localAudioPath else beaned.content
        } else {
            beaned.content
        }
        msgDto.timestamp = (System.currentTimeMillis() / 1000).toInt()
        // Non-text types get status 1, and "txt" gets 0.
        msgDto.msgStatus = if (beaned.content_type != "txt") 1 else 0
        msgDto.orientation = 1
        msgDto.content_type = beaned.content_type
        msgDto.remark = beaned.remark
        // Gives a value such as "verify:<millis>:<original mid>", linking the copy back to the
        // source message.
        msgDto.sendId = "verify:" + System.currentTimeMillis() + ":" + beaned.mid
        msgDto.isRead = true
        return msgDto
    }

    /**
     * Loads chats from the local database, leaving out the one whose id equals App.userId.
     * Unpinned chats keep database order, and pinned chats go in front.
     */
    fun loadRecentChats() {
        findViewById<TransLayout>(R.id.tl).showLoading()
        val chats = DbDao.getInstance(applicationContext).getRecentChatBeans()
        chats?.run {
            val normalList = filter { it.id != App.userId }
                .filter { it.is_top == 0 }
            mData.addAll(normalList)
            val topList =
                filter { it.id != App.userId }
                    .filter { it.is_top != 0 }
                    .sortedWith { t1, t2 ->
                        (t2.topTime - t1.topTime).toInt()
                    }
            mData.addAll(0, topList)
            // Clears leftover selection flags before snapshotting into originalRes. If the
            // database returns null, both lists stay empty.
            for (chatEntity in mData) {
                chatEntity.isSelected = false
            }
            originalRes.addAll(mData)
        }
        findViewById<TransLayout>(R.id.tl).showContent()
    }


    /**
     * Matches originalRes by name or nickname, ignoring case. A null nickname, or any exception,
     * counts as no match. Searching "an" finds "Anna" and "Dan".
     */
    fun searchRecentChats(key: String) {
        val normalList = originalRes.filter {
            try {
                it.name.contains(key, ignoreCase = true) || it.nickname?.contains(
                    key, ignoreCase = true
                ) ?: false
            } catch (e: Exception) {
                false
            }
        }
        mData.clear()
        mData.addAll(normalList)
        adapter.notifyDataSetChanged()
        // With no matches, the empty text shows the search key formatted into a string resource.
        if (mData.isEmpty()) {
            findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_empty).text =
                Html.fromHtml(String.format(resources.getString(R.string.string_search_empty_user_regex),
                    key))
        } else {
            findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
        }
    }

    /**
     * A preview message is passed only when exactly one message is forwarded. The dialog gets
     * every target's avatar and placeholder, the first target's name and the message count, so
     * selectedList must not be empty.
     */
    fun showForwardDialog() {
        val dialog = ForwardDialog(this)
        dialog.setData(
            shareList.run { if (size == 1) this[0] else null },
            selectedList.map { it.avatar }.toTypedArray(),
            selectedList[0].name,
            shareList.size,
            selectedList.map {
                if (it.type == "friend") R.mipmap.icon_default_avatar else R.mipmap.icon_default_group_avatar
            }, null)
            .setOnConfirmClickListener {
                try {
                    // The work runs off the main thread. For each target and each message, the new
                    // mid is target id + current millis + ":" + message mid, so target "42" and
                    // mid "m7" give "42<millis>:m7".
                    val myThread = Thread {
                        selectedList.forEach {
                            val list = shareList.map { msg ->
                                val newMid = it.id + System.currentTimeMillis() + ":" + msg.mid
                                val newMsg = buildForwardMsg(newMid, msg)
                                newMsg.to = it.id
                                newMsg.to_name = it.name
                                newMsg.to_avatar = it.avatar
                                newMsg.type = it.type
                                // Stored under the chat key type + id, such as "friend42".
                                DbDao.getInstance(applicationContext).insertMsg(it.type + it.id, newMsg)
                                // the target chat is open, so hand it the message directly
                                if (it.id == P2PActivity.getCurrentChatId()) {
                                    EventBus.getDefault().post(MsgEvent(newMsg))
                                }
                                if (it.id == TeamChatActivity.getCurrentChatId()) {
                                    EventBus.getDefault().post(MsgEvent(newMsg))
                                }
                                newMsg
                            }
                            // Once its messages are stored, each target gets one MsgListEvent
                            // carrying all of them.
                            EventBus.getDefault().post(MsgListEvent(list, it.id, it.type))
                        }
                        // The dismiss is posted to the UI thread. finish is then called from the
                        // worker thread.
                        runOnUiThread {
                            progressDialog?.dismiss()
                        }
                        finish()
                    }
                    myThread.start()
                } catch (e: Exception) {
                }
            }.also {
                // Saves the dialog for the worker thread, then shows it.
                progressDialog = it
            }?.show()
    }

    companion object {

        /**
         * Static handle to the live screen, set in initData and cleared in onDestroy. It is null
         * whenever no instance is active.
         */
        @SuppressLint("StaticFieldLeak")
        private var mInstance: ForwardActivity? = null

        fun getInstance(): ForwardActivity? = mInstance
    }

}
