/*
 * Lets the user pick up to eight other members of a group, then starts or rejoins a group voice
 * call in VoiceCallActivity. initData builds two adapters over shared lists: mData feeds the
 * vertical member list and topData, the current selection, feeds the horizontal avatar strip.
 * Tapping a member row or a strip avatar toggles the bean's isSelected flag and moves it into or
 * out of topData. request(0) loads the members once and the search box refilters mData from
 * memberList. The confirm button calls request(1), which checks the group's call state before
 * launching the call screen.
 */
package com.vallano.moment.module.chat.group

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.group.AllGroupUserData
import com.vallano.moment.entity.group.GroupInfoData
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.module.chat.VoiceCallActivity
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.event.RefreshEvent
import app.download.AvatarUrlHelper
import app.net.HttpHelper
import app.net.ResponseCallback
import app.media2.PreferenceHelper
import app.text.SimpleTextWatcher
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.chat.firstMatch
import org.greenrobot.eventbus.EventBus

class VoiceCallSelectActivity : BaseAct() {
    /**
     * Rows currently shown in the member list; the search watcher replaces its contents with a
     * filtered copy of memberList.
     */
    private val mData = ArrayList<ExtUserBean>()
    /**
     * Members picked for the call, in the order they were picked, without the current user until
     * request(1) appends them just before launch.
     */
    private val topData = ArrayList<ExtUserBean>()
    private lateinit var adapter: ViewHolderAdapter<ExtUserBean>
    /**
     * Full member list from the server; it stays null until request(0) succeeds, so typing in the
     * search box before then changes nothing.
     */
    private var memberList: List<ExtUserBean>? = null
    private var groupId: String? = null
    private lateinit var topAdapter: ViewHolderAdapter<ExtUserBean>
    /**
     * First read from the "userCache" preference, then replaced by the matching server entry when
     * the member list loads.
     */
    private var currentUser: ExtUserBean? = null

    @SuppressLint("SetTextI18n")
    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackClick(it) }
        topAdapter.setOnItemClickListener { view, position -> onTopItemClick(view, position) }
        findViewById<TextView>(R.id.titleRightTv).setOnClickListener { onConfirmClick(it) }
        findViewById<EditText>(R.id.editSearch).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                if (memberList != null) {
                    // An empty query matches every member because contains("") is true, so
                    // clearing the box restores the full list. Only nickname is matched, even
                    // though rows show remark when it is set.
                    val searchList = memberList!!.filter { it.nickname.contains(editable.toString()) }
                    mData.clear()
                    mData.addAll(searchList)
                    adapter.notifyDataSetChanged()
                }
            }

        })
    }

    override fun initViews() {
        findViewById<RecyclerView>(R.id.topListView).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.topListView).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.mListView).layoutManager = LinearLayoutManager(this)
        findViewById<TextView>(R.id.titleTv).text = "发起语音群聊"
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onTopItemClick(parent: View, position: Int) {
        topData[position].isSelected = false
        // Refreshes the member row so its checkbox clears; the position comes from mData, which
        // holds only the current search results.
        adapter.notifyItemChanged(mData.indexOf(topData[position]))
        topData.removeAt(position)
        topAdapter.notifyItemRemoved(position)
        topAdapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.titleRightTv).isSelected = topData.isNotEmpty()
        // Shows the selected count plus one for the current user, so two picks show "确定(3)". With
        // nothing picked the count is dropped and the button is deselected, which onConfirmClick
        // treats as disabled.
        findViewById<TextView>(R.id.titleRightTv).text = "确定${if (topData.isNotEmpty()) "(${topData.size + 1})" else ""}"
    }

    private fun onConfirmClick(view: View) {
        // The selected state doubles as the enabled flag: both click handlers set it only while
        // topData is non-empty.
        if (findViewById<TextView>(R.id.titleRightTv).isSelected) {
            findViewById<TransLayout>(R.id.trans_layout).showLoading()
            request(1)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_operator_friend_with_search
    }

    override fun initData() {
        groupId = intent.getStringExtra("gid")
        // The strip adapter draws each selected member's avatar and reads topData directly, so
        // every change to that list must be followed by a notify call.
        topAdapter = object : ViewHolderAdapter<ExtUserBean>(this, R.layout.item_circle_avatar, topData) {
            override fun convert(holder: SparseViewHolder?, bean: ExtUserBean?) {
                val params = RequestOptions().centerCrop().placeholder(R.mipmap.icon_my_default)
                Glide.with(this@VoiceCallSelectActivity).asBitmap()
                        .load(AvatarUrlHelper.buildUrl(bean!!.avatar)).apply(params)
                        .into(holder!!.findImage(R.id.ivAvatar))
            }
        }
        findViewById<RecyclerView>(R.id.topListView).adapter = topAdapter
        adapter = object : ViewHolderAdapter<ExtUserBean>(this@VoiceCallSelectActivity, R.layout.item_contact, mData) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: SparseViewHolder?, bean: ExtUserBean?) {
                // The checkbox is display-only; taps are handled on the whole row below.
                holder!!.findView(R.id.checkbox).visibility = View.VISIBLE
                holder.findView(R.id.checkbox).isEnabled = false
                val params = RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_avatar)
                Glide.with(this@VoiceCallSelectActivity)
                        .load(AvatarUrlHelper.buildUrl(bean!!.avatar)).apply(params)
                        .into(holder.findImage(R.id.ivAvatar))
                holder.findText(R.id.tvName).text = if (TextUtils.isEmpty(bean.remark)) bean.nickname else bean.remark
                var alpha = 1.0F
                // request(0) flags the current user with isGroupMenu, so that row is drawn half
                // transparent, always checked and disabled, and the user cannot pick themselves.
                if (bean.isGroupMenu) {
                    alpha = 0.5F
                    holder.findView(R.id.checkbox).isSelected = true
                } else {
                    holder.findView(R.id.checkbox).isSelected = bean.isSelected
                }
                holder.findView(R.id.checkbox).alpha = alpha
                holder.findView(R.id.cardLayout).alpha = alpha
                holder.findText(R.id.tvName).alpha = alpha
                holder.itemView.isEnabled = !bean.isGroupMenu
                holder.itemView.setOnClickListener {
                    // The limit is eight picks plus the current user, matching the nine-person
                    // toast; a row that is already selected can still be tapped to remove it.
                    if (topData.size >= 8 && !bean.isSelected) {
                        this@VoiceCallSelectActivity.showToast("群聊最多选择9人")
                        return@setOnClickListener
                    }
                    // Toggles on membership in topData: a new pick goes to the end of the strip,
                    // and a repeated tap removes it.
                    if (!topData.contains(bean)) {
                        bean.isSelected = true
                        topData.add(bean)
                        holder.findView(R.id.checkbox).isSelected = true
                        topAdapter.notifyItemInserted(topAdapter.itemCount - 1)
                    } else {
                        bean.isSelected = false
                        topData.remove(bean)
                        holder.findView(R.id.checkbox).isSelected = false
                        topAdapter.notifyDataSetChanged()
                    }
                    findViewById<TextView>(R.id.titleRightTv).isSelected = topData.isNotEmpty()
                    // The count includes the current user; it is hidden while nobody else is selected
                    findViewById<TextView>(R.id.titleRightTv).text = "确定(${topData.size + 1})".replace("(1)", "")
                }
            }

        }
        findViewById<RecyclerView>(R.id.mListView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mListView).adapter = adapter
        // Identity used at launch if the member list never loads or holds no entry for App.userId.
        currentUser = PreferenceHelper.getObject(this@VoiceCallSelectActivity, "userCache", ExtUserBean::class.java)
        request(0)
    }

    fun request(integer: Int) {
        when (integer) {
            0 -> {
                HttpHelper.getInActivity(this, "lists_member_group/$groupId", AllGroupUserData::class.java, object : ResponseCallback {
                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(obj: Any?) {
                        (obj as AllGroupUserData).data?.let { dataBean ->
                            dataBean.lists?.apply {
                                // firstMatch finds the entry whose uid equals App.userId; it
                                // becomes currentUser and is flagged so its row is locked as
                                // selected.
                                firstMatch { it.uid == App.userId }?.apply { currentUser = this; isGroupMenu = true }
                                // Appends to mData rather than replacing it; initData is the only
                                // caller of request(0) here.
                                mData.addAll(this)
                                memberList = this
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }

                    override fun onError(obj: Any?) {

                    }
                })
            }
            1 -> {
                HttpHelper.getInActivity(this, "detail_group/$groupId", GroupInfoData::class.java, object : ResponseCallback {
                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(obj: Any?) {
                        findViewById<TransLayout>(R.id.trans_layout).hideLoading()
                        (obj as GroupInfoData).data?.let { dataBean ->
                            if (TextUtils.isEmpty(dataBean.group.agora_user_list) && dataBean.group.agoraList.isNullOrEmpty()) {
                                // Taken only when the group shows no active call in either
                                // agora_user_list or agoraList.
                                startActivity(Intent(this@VoiceCallSelectActivity, VoiceCallActivity::class.java).putExtra("id", groupId)
                                        .putExtra("type", "group")
                                        .putExtra("user", topData.apply { if (currentUser != null) add(currentUser!!) })
                                        .putExtra("uidList", topData.joinToString(",", "[", "]") { it.uid }).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                                // Tells listeners to refresh with code 0 once a new call is
                                // started.
                                EventBus.getDefault().post(RefreshEvent(0))
                            } else if (dataBean.group.agoraList.contains(App.userId) && VoiceCallActivity.agoraServer == null) {
                                startActivity(Intent(this@VoiceCallSelectActivity, VoiceCallActivity::class.java)
                                        .putExtra("type", "group")
                                        .putExtra("idList", dataBean.group.voice_list.joinToString(",", "[", "]"))
                                        .putExtra("isJoin", true)
                                        .putExtra("callStatus", 1)
                                        .putExtra("id", groupId)
                                        .putExtra("token", dataBean.group.agora_uid_token).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                            } else {
                                // Any other running call blocks starting one; returning here skips
                                // finish, so the user stays on the picker.
                                this@VoiceCallSelectActivity.showToast("语音通话中,请稍后再试")
                                return
                            }
                            // Reached from both launch branches, closing the picker once the call
                            // screen is started.
                            finish()
                        }
                    }

                    override fun onError(obj: Any?) {
                        // A failure only clears the spinner; the selection stays, so the user can
                        // confirm again.
                        findViewById<TransLayout>(R.id.trans_layout).hideLoading()
                    }
                })
            }
        }
    }
}
