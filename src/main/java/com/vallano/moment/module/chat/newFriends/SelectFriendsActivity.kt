/*
 * Lets the user pick friends to start a group chat with. initData loads the friend list through
 * handleAction(0), which fills both mData, the list on screen, and originalRes, the unfiltered
 * copy that searches filter from and reset to. Tapping a row adds or removes that friend in
 * selectedList, which backs the horizontal avatar strip, and updates the confirm button's selected
 * state and count. The confirm button runs handleAction(1) only while it is selected and no
 * request is pending. The members posted to create_group are the intent's uid followed by each
 * picked friend, and on success the screen opens the new team chat and finishes.
 */
package com.vallano.moment.module.chat.newFriends

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.CreateGroupData
import com.vallano.moment.entity.FriendArraysData
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.module.chat.P2PActivity
import com.vallano.moment.module.chat.P2PDetailsActivity
import com.vallano.moment.module.chat.TeamChatActivity
import com.vallano.moment.widget.TransLayout

import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.download.AvatarUrlHelper
import app.media2.MediaHelper
import app.media2.TimeUtils
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.event.JoinRoomEvent
import app.ui.SectionDecoration
import app.text.SimpleTextWatcher
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals

class SelectFriendsActivity : BaseAct() {

    /**
     * 当前展示的好友列表
     */
    private val mData: ArrayList<ExtUserBean> by lazy { arrayListOf() }
    /**
     * Friends picked so far, in tap order; it is also the live data list of topAdapter, so every
     * change to it must be followed by a notify on topAdapter.
     */
    private val selectedList: ArrayList<ExtUserBean> by lazy { arrayListOf() }
    /**
     * Full friend list from the server; searches filter from it and the shown list is reset to it,
     * so it is never filtered itself.
     */
    private val originalRes: ArrayList<ExtUserBean> by lazy { arrayListOf() }
    /**
     * Read from the intent in initData; the friend with this uid is shown pre-checked and locked
     * in the list and is always sent as the first member.
     */
    private lateinit var uid: String

    private lateinit var topAdapter: ViewHolderAdapter<ExtUserBean>
    private lateinit var adapter: ViewHolderAdapter<ExtUserBean>

    override fun getLayoutId(): Int {
        return R.layout.activity_operator_friend_with_search
    }

    override fun initViews() {
        findViewById<RecyclerView>(R.id.mRecyclerT).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.layoutTop).visibility = View.VISIBLE
        // The avatar strip of picked friends scrolls sideways.
        findViewById<RecyclerView>(R.id.mRecyclerT).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        findViewById<TextView>(R.id.title_tv).text = "发起群聊"
    }

    override fun initListeners() {
        findViewById<TextView>(R.id.rightBt).setOnClickListener {
            // Blocks repeat taps while create_group is pending; only the failure paths clear it,
            // because success finishes the screen.
            if (creatingGroup) return@setOnClickListener
            // The button is selected only while at least one friend is picked, as set in the row
            // click listener.
            if (!findViewById<TextView>(R.id.rightBt).isSelected) {
                return@setOnClickListener
            }
            creatingGroup = true
            handleAction(1)
        }
        findViewById<ImageView>(R.id.iv2Back).setOnClickListener {
            finish()
        }
        findViewById<EditText>(R.id.etContent).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Filtering runs only on the keyboard's search action and only when MediaHelper
                // accepts the field; returning true consumes the action, otherwise it is left
                // unhandled.
                if (!MediaHelper.isEditTextInvalid(findViewById(R.id.etContent), 0)) {
                    val strContact = findViewById<EditText>(R.id.etContent).text.toString()
                    filterFriends(strContact.trim())
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }
        findViewById<EditText>(R.id.etContent).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                try {
                    // Emptying the field undoes a search by copying originalRes back into mData;
                    // any exception thrown in the watcher is swallowed.
                    findViewById<ImageView>(R.id.ivSearchClear).visibility = if (s!!.isEmpty()) View.GONE else View.VISIBLE
                    if (s.isEmpty()) {
                        mData.clear()
                        mData.addAll(originalRes)
                        adapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                }
            }
        })
        findViewById<ImageView>(R.id.ivSearchClear).setOnClickListener {
            findViewById<EditText>(R.id.etContent).setText("")
            mData.clear()
            mData.addAll(originalRes)
            adapter.notifyDataSetChanged()
        }
    }

    override fun initData() {
        // The uid extra is required; if it is missing, this line throws.
        uid = intent.getStringExtra("uid")!!
        topAdapter = object : ViewHolderAdapter<ExtUserBean>(
                this, R.layout.item_circle_avatar, selectedList
        ) {
            override fun convert(b: SparseViewHolder?, bean: ExtUserBean?) {
                // topAdapter draws only the avatars of selectedList entries.
                Glide.with(this@SelectFriendsActivity).asBitmap()
                        .load(AvatarUrlHelper.buildUrl(bean!!.avatar))
                        .apply(RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_avatar))
                        .into(b!!.findImage(R.id.ivAvatar))
            }
        }
        findViewById<RecyclerView>(R.id.mRecyclerT).adapter = topAdapter

        // 设置通讯录适配器
        adapter = object : ViewHolderAdapter<ExtUserBean>(
                this, R.layout.item_contact, mData
        ) {
            @SuppressLint("SetTextI18n")
            override fun convert(b: SparseViewHolder?, bean: ExtUserBean?) {
                // The checkbox is display only: it is disabled so taps reach the row. Its state
                // comes from bean.isSelected, which lives on the bean so recycled or re-filtered
                // rows redraw with the right mark.
                b!!.findView(R.id.checkbox).visibility = View.VISIBLE
                b.findView(R.id.checkbox).isEnabled = false

                Glide.with(this@SelectFriendsActivity).load(AvatarUrlHelper.buildUrl(bean!!.avatar)).apply(RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_avatar)).into(b.findImage(R.id.ivAvatar))
                b.findText(R.id.tvName).text = if (TextUtils.isEmpty(bean.remark)) bean.nickname else bean.remark
                b.findView(R.id.viewOnline).visibility = if (bean.state == "online") View.VISIBLE else View.GONE
                b.findText(R.id.tvOriginalName).visibility = View.VISIBLE
                // logout_timestamp is compared with the current time in seconds; for example, now
                // at 5000 s and logout at 4880 s gives 120 s to TimeUtils.formatElapsed.
                b.findText(R.id.tvOriginalName).text = if (bean.state == "online") "在线" else TimeUtils.formatElapsed(System.currentTimeMillis() / 1000 - bean.logout_timestamp)

                // The isGroupMenu row, the intent's uid, is drawn checked at half opacity; every
                // other row follows bean.isSelected at full opacity.
                val alpha = if (bean.isGroupMenu) {
                    b.findView(R.id.checkbox).isSelected = true
                    0.5f
                } else {
                    b.findView(R.id.checkbox).isSelected = bean.isSelected
                    1f
                }
                b.findView(R.id.checkbox).alpha = alpha
                b.findView(R.id.cardLayout).alpha = alpha
                b.findView(R.id.tvName).alpha = alpha

                // A disabled row does not fire its click listener, so the preset member can never
                // be toggled into or out of selectedList.
                b.itemView.isEnabled = !bean.isGroupMenu

                b.itemView.setOnClickListener {
                    // Each tap toggles the friend; contains and remove rely on the bean's equals.
                    if (!selectedList.contains(bean)) {
                        bean.isSelected = true
                        selectedList.add(bean)
                        b.findView(R.id.checkbox).isSelected = true
                        // A newly added bean is always at the end of selectedList, so only the
                        // last avatar is inserted.
                        topAdapter.notifyItemInserted(topAdapter.itemCount - 1)
                    } else {
                        bean.isSelected = false
                        selectedList.remove(bean)
                        b.findView(R.id.checkbox).isSelected = false
                        // A removal can be at any position in the strip, so the whole strip is
                        // redrawn.
                        topAdapter.notifyDataSetChanged()
                    }
                    findViewById<TextView>(R.id.rightBt).isSelected = selectedList.size != 0
                    // With 3 picked the text reads 完成(3); with none, the "(0)" is stripped and it
                    // reads 完成.
                    findViewById<TextView>(R.id.rightBt).text = "完成(${selectedList.size})".replace("(0)", "")
                }
            }
        }
        // 设置通讯录列表
        findViewById<RecyclerView>(R.id.mRecycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRecycler).adapter = adapter
        val itemDecoration = object : SectionDecoration(this) {
            override fun getSectionTitle(position: Int): String {
                // Section headers come from each shown row's letter, so grouping follows the order
                // of mData and changes with search results.
                return mData[position].letter
            }
        }
        itemDecoration.setHeaderColor(ContextCompat.getColor(this, R.color.color_new_bg))
        findViewById<RecyclerView>(R.id.mRecycler).addItemDecoration(itemDecoration)

        handleAction(0)
    }

    /**
     * Matches the query against nickname or remark, ignoring case, always starting from
     * originalRes so a new search does not narrow the previous one; null names never match. For
     * example, "an" keeps a nickname "Plane" or a remark "Banner".
     */
    private fun filterFriends(strContact: String) {
        val filtered = originalRes.filter { item ->
            try {
                item.nickname?.contains(strContact, ignoreCase = true) == true ||
                        item.remark?.contains(strContact, ignoreCase = true) == true
            } catch (e: Exception) {
                false
            }
        }
        mData.clear()
        mData.addAll(filtered)
        adapter.notifyDataSetChanged()
    }

    /**
     * Yields a JSON string array with uid first, then each picked friend's uid in tap order, for
     * example [uid, a, b] for two picks.
     */
    private fun buildMembersJson() = JSONArray().apply {
        add(uid)
        selectedList.forEach { add(it.uid) }
    }.toJSONString()

    // 0：获取好友列表；1：创建群聊
    private fun handleAction(action: Int) {
        if (action == 0) {
            HttpHelper.getInActivity(this, "get_friend_list", FriendArraysData::class.java,
                    object : ResponseCallback {
                        override fun onError(data: Any?) {
                            showToast(ResponseUtils.getMessage(data))
                        }

                        override fun onSuccess(data: Any?) {
                            val callback = data as FriendArraysData
                            val list = callback.data
                            // A response without data leaves both lists empty.
                            if (list == null) {
                                return
                            }

                            // Rows are appended to mData without clearing it first.
                            for (bean in list.list) {
                                mData.add(bean)
                            }
                            // Marks the intent's friend as the preset member; originalRes then
                            // receives the same bean objects, so the mark survives searches and
                            // resets.
                            for (bean in mData) {
                                if (bean.uid == uid) {
                                    bean.isGroupMenu = true
                                }
                            }
                            originalRes.addAll(list.list)
                            adapter.notifyDataSetChanged()
                        }
                    })
        } else if (action == 1) {
            // The loading overlay stays until one of the two callbacks hides it.
            findViewById<TransLayout>(R.id.mTrans).showLoading()
            HttpHelper.postInActivity(this, "create_group",
                FormBody.Builder().add("members", buildMembersJson()).build(),
                CreateGroupData::class.java, object : ResponseCallback {
                    override fun onSuccess(data: Any?) {
                        val callback = data as CreateGroupData
                        findViewById<TransLayout>(R.id.mTrans).hideLoading()
                        // A non-200 code in a successful response counts as failure: its message
                        // is shown and creatingGroup is reset so the button works again.
                        if (callback.code == 200) {
                            // Any open one-to-one chat and its details screen are closed before
                            // the group chat opens, and JoinRoomEvent announces the room as
                            // group-<gid>.
                            P2PActivity.getCurrentInstance()?.finish()
                            P2PDetailsActivity.instance?.finish()
                            showToast("创建成功")
                            EventBus.getDefault().post(JoinRoomEvent("group-${callback.data.gid}"))
                            AnkoInternals.internalStartActivity(this@SelectFriendsActivity, TeamChatActivity::class.java,
                                arrayOf("gid" to callback.data.gid, "name" to callback.data.groupname))
                            this@SelectFriendsActivity.finish()
                        } else {
                            showToast(callback.msg)
                            creatingGroup = false
                        }
                    }

                    override fun onError(data: Any?) {
                        // Network or server errors reset the guard and hide the overlay.
                        creatingGroup = false
                        showToast(ResponseUtils.getMessage(data))
                        findViewById<TransLayout>(R.id.mTrans).hideLoading()
                    }
                })
        }
    }

    @Volatile
    private var creatingGroup = false

}
