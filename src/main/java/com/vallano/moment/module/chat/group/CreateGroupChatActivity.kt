/*
 * Lets the user pick friends from a searchable contact list and create a group chat with them. The
 * friend list is loaded once into originalRes, which keeps the full list, and into mData, which is
 * the list on screen and may be filtered. Picked users go into topData, which drives the
 * horizontal avatar strip, and each user's isSelected flag mirrors that membership so the checkbox
 * draws correctly. A separate config request stores the member limit in prefs, and each new pick
 * is checked against it. Confirm posts the picked uids, then on success posts a join event, opens
 * the team chat and finishes.
 */
package com.vallano.moment.module.chat.group

import android.annotation.SuppressLint
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.ConfigData
import com.vallano.moment.entity.CreateGroupData
import com.vallano.moment.entity.FriendArraysData
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.module.chat.TeamChatActivity
import com.vallano.moment.widget.StatusTextView
import com.vallano.moment.widget.TransLayout
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.event.JoinRoomEvent
import app.download.AvatarUrlHelper
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.media2.MediaHelper
import app.media2.PrefsUtil
import app.media2.TimeUtils
import app.text.SimpleTextWatcher
import app.ui.SectionDecoration
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import okhttp3.FormBody

class CreateGroupChatActivity : BaseAct() {

    /**
     * Picked users in the order they were picked. These are the same objects as in mData and
     * originalRes, so contains, remove and indexOf can find a user across the lists.
     */
    private val topData by lazy { arrayListOf<ExtUserBean>() }
    /**
     * Full friend list as received from the server. Search never filters it; it is copied back
     * into mData when the search text is cleared.
     */
    private val originalRes by lazy { arrayListOf<ExtUserBean>() }
    /**
     * The list the contact adapter and the section headers read. It holds either the full list or
     * the current search result.
     */
    private val mData by lazy { arrayListOf<ExtUserBean>() }
    /**
     * Set when confirm starts a create request and cleared only when that request fails. On
     * success it stays set because the activity finishes.
     */
    private var isCreating = false

    private lateinit var adapter: ViewHolderAdapter<ExtUserBean>
    private lateinit var topAdapter: ViewHolderAdapter<ExtUserBean>

    override fun getLayoutId() = R.layout.activity_create_group_chat

    override fun initData() {
        // Strip of avatars for the picked users, fed by topData.
        topAdapter = object : ViewHolderAdapter<ExtUserBean>(this, R.layout.item_circle_avatar, topData) {
            override fun convert(helper: SparseViewHolder?, item: ExtUserBean?) {
                Glide.with(this@CreateGroupChatActivity)
                        .load(AvatarUrlHelper.buildUrl(item!!.avatar))
                        .apply(RequestOptions().centerCrop().error(R.mipmap.icon_default_avatar))
                        .into(helper!!.findImage(R.id.ivAvatar))
            }
        }
        findViewById<RecyclerView>(R.id.rvTop).adapter = topAdapter
        adapter = object : ViewHolderAdapter<ExtUserBean>(this, R.layout.item_contact, mData) {
            @SuppressLint("SetTextI18n")
            override fun convert(helper: SparseViewHolder?, item: ExtUserBean?) {
                // The checkbox is shown but disabled, so taps reach the row listener below; its
                // look comes only from isSelected.
                helper!!.findView(R.id.checkbox).visibility = View.VISIBLE
                helper.findView(R.id.checkbox).isEnabled = false
                Glide.with(this@CreateGroupChatActivity)
                        .asBitmap()
                        .load(AvatarUrlHelper.buildUrl(item!!.avatar))
                        .apply(RequestOptions().centerCrop().error(R.mipmap.icon_default_avatar))
                        .into(helper.findImage(R.id.ivAvatar))
                helper.findText(R.id.tvName).text = if (TextUtils.isEmpty(item.remark)) item.nickname else item.remark
                helper.findView(R.id.checkbox).isSelected = item.isSelected
                helper.findView(R.id.viewOnline).visibility = if (item.state == "online") View.VISIBLE else View.GONE
                helper.findText(R.id.tvOriginalName).visibility = View.VISIBLE
                // Offline users show the seconds since logout. For example, a current time of 1000
                // s and logout_timestamp 400 passes 600 to formatElapsed.
                helper.findText(R.id.tvOriginalName).text = if (item.state == "online") "在线" else TimeUtils.formatElapsed((System.currentTimeMillis() / 1000 - item.logout_timestamp))
                helper.itemView.setOnClickListener {
                    // Whether the user is picked is decided by topData, not by the item's flag.
                    val isSelected = topData.contains(item)
                    if (!isSelected) {
                        // the member limit includes the group creator
                        if (topData.size >= PrefsUtil.getInt(applicationContext, "group_member_limit", 999) - 1) {
                            showToast("群聊人数已达上限,无法添加新成员", R.mipmap.icon_grouop_warm)
                            return@setOnClickListener
                        }
                        topData.add(item)
                        item.isSelected = true
                        helper.findView(R.id.checkbox).isSelected = true
                        // The new user was appended, so after the add its position is the last
                        // index, itemCount - 1.
                        topAdapter.notifyItemInserted(topAdapter.itemCount - 1)
                    } else {
                        helper.findView(R.id.checkbox).isSelected = false
                        topData.remove(item)
                        item.isSelected = false
                        // The removed position is not tracked here, so the whole strip is redrawn.
                        topAdapter.notifyDataSetChanged()
                    }
                    // The confirm button looks active and shows the count only while someone is
                    // picked; for example, three picks give the label with "(3)".
                    findViewById<StatusTextView>(R.id.tvConfirm).isSelected = topData.size > 0
                    findViewById<StatusTextView>(R.id.tvConfirm).text = "确定${if (topData.size > 0) "(${topData.size})" else ""}"
                }
            }
        }
        findViewById<RecyclerView>(R.id.rvContacts).adapter = adapter
        // Section titles are read by position from mData, so the headers follow whatever list is
        // currently shown, including a filtered one.
        val mDecoration = object : SectionDecoration(this) {
            override fun getSectionTitle(pos: Int): String {
                return mData[pos].letter
            }
        }
        mDecoration.setHeaderColor(ContextCompat.getColor(this, R.color.color_new_bg))
        findViewById<RecyclerView>(R.id.rvContacts).addItemDecoration(mDecoration)
        // The friend list and the config are requested together. Picks made before the config
        // arrives are checked against the default limit.
        loadData(1)
        loadData(2)
    }

    override fun initViews() {
        findViewById<RecyclerView>(R.id.rvContacts).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvTop).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    }

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        // Tapping an avatar in the strip unpicks that user. The contact row is looked up before
        // removeAt, because afterwards topData[pos] would point at a different user.
        topAdapter.setOnItemClickListener { _, pos ->
            topData[pos].isSelected = false
            adapter.notifyItemChanged(mData.indexOf(topData[pos]))
            topData.removeAt(pos)
            topAdapter.notifyItemRemoved(pos)
            topAdapter.notifyDataSetChanged()
            findViewById<StatusTextView>(R.id.tvConfirm).isSelected = topData.size > 0
            findViewById<StatusTextView>(R.id.tvConfirm).text = "确定${if (topData.size > 0) "(${topData.size})" else ""}"
        }
        findViewById<StatusTextView>(R.id.tvConfirm).setOnClickListener {
            // While a create request is pending, further taps on confirm do nothing.
            if (!isCreating) {
                isCreating = true
                findViewById<TransLayout>(R.id.transLayout).showLoading()
                loadData(0)
            }
        }
        // Retry on the error view repeats only the friend list request.
        findViewById<TransLayout>(R.id.transLayout).findViewById<View>(R.id.tvRetry).setOnClickListener {
            loadData(1)
        }
        // Filtering happens only on the keyboard search action, and only when the helper accepts
        // the field. Returning true consumes the action; otherwise the default handling runs.
        findViewById<EditText>(R.id.etContent).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!MediaHelper.isEditTextInvalid(findViewById<EditText>(R.id.etContent), 0)) {
                    val key = findViewById<EditText>(R.id.etContent).text.toString()
                    filterUsers(key.trim())
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }
        findViewById<EditText>(R.id.etContent).addTextChangedListener(object : SimpleTextWatcher() {
            // Typing does not filter by itself. The watcher only toggles the clear icon and
            // restores the full list once the text becomes empty.
            override fun afterTextChanged(s: Editable?) {
                try {
                    findViewById<ImageView>(R.id.ivClearSearch).visibility = if (s!!.isEmpty()) {
                        View.GONE
                    } else View.VISIBLE
                    if (s.isEmpty()) {
                        mData.clear()
                        findViewById<TextView>(R.id.tvSearchEmpty).visibility = View.GONE
                        mData.addAll(originalRes)
                        adapter.notifyDataSetChanged()
                    }
                } catch (ignored: Exception) {
                }
            }
        })
        findViewById<ImageView>(R.id.ivClearSearch).setOnClickListener {
            // Setting empty text already makes the watcher restore the list; the lines below
            // repeat that restore directly.
            findViewById<EditText>(R.id.etContent).setText("")
            mData.clear()
            findViewById<TextView>(R.id.tvSearchEmpty).visibility = View.GONE
            mData.addAll(originalRes)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Rebuilds mData from originalRes using a case-insensitive substring match on nickname or
     * remark; a null field never matches. For example, the key "an" keeps a nickname "Ann" or a
     * remark "Dan".
     */
    private fun filterUsers(key: String) {
        mData.clear()
        val filterRes = arrayListOf<ExtUserBean>()
        originalRes.forEach {
            val matched = try {
                it.nickname?.contains(key, ignoreCase = true) == true || it.remark?.contains(key, ignoreCase = true) == true
            } catch (ignored: Exception) {
                false
            }
            if (matched) {
                filterRes.add(it)
            }
        }
        mData.addAll(filterRes)
        adapter.notifyDataSetChanged()
        if (mData.isEmpty()) {
            findViewById<TextView>(R.id.tvSearchEmpty).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvSearchEmpty).text =
                Html.fromHtml(String.format(resources.getString(R.string.string_search_empty_user), TextUtils.htmlEncode(key)))
        } else {
            findViewById<TextView>(R.id.tvSearchEmpty).visibility = View.GONE
        }
    }

    // type 0: create the group, 1: load the friend list, 2: load the config
    fun loadData(type: Int) {
        // Each type starts one asynchronous request; an unknown type does nothing.
        when (type) {
            1 -> {
                HttpHelper.getInActivity(this, "get_friend_list", FriendArraysData::class.java, object : ResponseCallback {
                    override fun onSuccess(result: Any?) {
                        val data = result as FriendArraysData
                        data.data?.let {
                            // Results are appended to both lists rather than replacing them.
                            mData.addAll(it.list)
                            originalRes.addAll(it.list)
                            adapter.notifyDataSetChanged()
                        }
                        // The empty view is chosen after the add, so a missing data field also
                        // leads to the empty view.
                        if (mData.isEmpty()) {
                            findViewById<TransLayout>(R.id.transLayout).showEmpty()
                        } else {
                            findViewById<TransLayout>(R.id.transLayout).showContent()
                        }
                    }

                    override fun onError(error: Any?) {
                        // The error view appears on any failure so that the list can be reloaded.
                        findViewById<TransLayout>(R.id.transLayout).showError()
                    }
                })
            }
            0 -> {
                findViewById<TransLayout>(R.id.transLayout).showLoading()
                // The members field is the JSON array built by getUidsJson from the picked users,
                // in the order they were picked.
                HttpHelper.postInActivity(this, "create_group", FormBody.Builder().add("members", getUidsJson()).build(),
                        CreateGroupData::class.java, object : ResponseCallback {
                    override fun onSuccess(result: Any?) {
                        val data = result as CreateGroupData
                        // Only code 200 counts as success. Any other code shows the server message
                        // and lets confirm be pressed again.
                        if (data.code == 200) {
                            showToast("创建成功")
                            // The join event is posted with the gid prefixed by "group-" before
                            // the team chat is opened with the gid and group name.
                            EventBus.getDefault().post(JoinRoomEvent("group-${data.data.gid}"))
                            startActivity<TeamChatActivity>(
                                    "gid" to data.data.gid,
                                    "name" to data.data.groupname
                            )
                            finish()
                        } else {
                            isCreating = false
                            showToast(data.msg)
                        }
                        // This runs on both branches, including after finish() on success.
                        findViewById<TransLayout>(R.id.transLayout).showContent()
                    }

                    override fun onError(error: Any?) {
                        showToast(ResponseUtils.getMessage(error))
                        findViewById<TransLayout>(R.id.transLayout).showContent()
                        isCreating = false
                    }
                })
            }
            2 -> {
                HttpHelper.getInActivity(this, "config", ConfigData::class.java, object : ResponseCallback {
                    // A failed config request is ignored, so the previously stored limit, or the
                    // default of 999, stays in force.
                    override fun onError(error: Any?) {
                    }

                    override fun onSuccess(result: Any?) {
                        val data = result as ConfigData
                        if (data.code == 200) {
                            // The limit is written to prefs because the row click reads it from
                            // there on every new pick.
                            PrefsUtil.putInt(applicationContext, "group_member_limit", data.data.group_member_limit)
                        }
                    }
                })

            }
        }
    }

    /**
     * Collects the uid of each picked user, in order, into a JSON array string.
     */
    private fun getUidsJson(): String {
        val array = JSONArray()
        topData.forEach {
            array.add(it.uid)
        }
        return array.toJSONString()
    }
}
