/*
 * Lets the user pick people to add to or remove from a group chat, depending on the "type" intent
 * extra: 0 adds, any other value removes. initData reads the extras and builds two adapters: a
 * horizontal avatar strip over selectedList and a lettered list over mData. It then calls
 * doOperation(type). In add mode, op 0 loads the friend list and chains into op 1, which fetches
 * the group's members and greys out friends already inside; in remove mode, op 1 fills the list
 * with removable members directly. Row taps fill selectedList, and the confirm button posts the
 * selected uids through op 3 (add) or op 2 (remove), broadcasting a GroupEvent and closing on
 * success.
 */
package com.vallano.moment.module.chat.group

import android.annotation.SuppressLint
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONArray
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.FriendArraysData
import com.vallano.moment.entity.group.AllGroupUserData
import com.vallano.moment.entity.user.ExtUserBean

import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.download.AvatarUrlHelper
import app.chat.firstMatch
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.media2.LetterComparator
import app.media2.MediaHelper
import app.media2.PrefsUtil
import app.media2.TimeUtils
import app.event.GroupEvent
import app.ui.SectionDecoration
import app.text.SimpleTextWatcher
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import androidx.core.content.ContextCompat
import okhttp3.FormBody

import java.util.Collections
import org.greenrobot.eventbus.EventBus
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.vallano.moment.widget.TransLayout

class GroupOperateMemberActivity : BaseAct() {
    private val ivBack by lazy { findViewById<ImageView>(R.id.ivBack) }
    private val tvGroupTitle by lazy { findViewById<TextView>(R.id.tvGroupTitle) }
    private val tvSure by lazy { findViewById<TextView>(R.id.tvSure) }
    private val etContent by lazy { findViewById<EditText>(R.id.etContent) }
    private val ivEdittextClear by lazy { findViewById<ImageView>(R.id.ivEdittextClear) }
    private val tvSearchEmptyMsg by lazy { findViewById<TextView>(R.id.tvSearchEmptyMsg) }
    private val llTop by lazy { findViewById<View>(R.id.llTop) }
    private val rvTop by lazy { findViewById<RecyclerView>(R.id.rvTop) }
    private val rvList by lazy { findViewById<RecyclerView>(R.id.rvList) }
    private val transLayout by lazy { findViewById<TransLayout>(R.id.transLayout) }
    /**
     * Member count reported by the group member request. It stays 0 until op 1 returns, so before
     * then the limit checks count only the current selection.
     */
    private var total: Int = 0
    /**
     * Read from the "role" extra (default 1). In remove mode, any value other than 1 also hides
     * the group's supervise members.
     */
    private var role = 1
    /**
     * Rows currently shown. They are the same bean instances as in originalRes, so isSelected and
     * isGroupMenu flags set on a row survive searching and clearing.
     */
    private val mData by lazy { ArrayList<ExtUserBean>() }
    /**
     * Backs the avatar strip and supplies the uids sent to the server, in tap order.
     */
    private val selectedList by lazy { ArrayList<ExtUserBean>() }
    /**
     * Full unfiltered list that search results and clears are rebuilt from.
     */
    private val originalRes by lazy { ArrayList<ExtUserBean>() }
    private lateinit var adapter: ViewHolderAdapter<ExtUserBean>
    private lateinit var topAdapter: ViewHolderAdapter<ExtUserBean>
    /**
     * 0 for add mode, otherwise remove mode. It is also passed straight to doOperation, so a value
     * of 1 starts directly with the member request.
     */
    private var type: Int = 0
    private var gid: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_operator_friend_with_search
    }

    override fun initViews() {

        // Laid out horizontally so chosen avatars line up in one scrolling row above the list.
        rvTop.visibility = View.VISIBLE
        rvTop.layoutManager = LinearLayoutManager(
            this, RecyclerView.HORIZONTAL, false
        )
    }

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun initListeners() {

        ivBack.setOnClickListener { finish() }



        // Only acts while the button is selected, which the selection handlers keep true exactly
        // when at least one person is picked.
        tvSure.setOnClickListener {
            if (!it.isSelected) return@setOnClickListener

            // Op 3 posts additions and op 2 posts removals; those are the only two reached from
            // here.
            var op = 3

            if (type == 0) {

                // Final guard on the limit read from PrefsUtil (default 1000). With total 998 and
                // 2 picked, 1000 is not above 1000, so the add proceeds; a third pick would
                // already have been refused by the row handler.
                if (selectedList.size + total > PrefsUtil.getInt(applicationContext, "group_member_limit", 1000)) {

                    showToast("群聊人数已达上限,无法添加新成员", R.mipmap.icon_grouop_warm)

                    return@setOnClickListener
                }


            } else {

                op = 2
            }


            doOperation(op)
        }


        // Tapping an avatar deselects that person: the flag is cleared on the shared bean and its
        // row in the main list is redrawn before the entry leaves selectedList, because both steps
        // use the same position.
        topAdapter.setOnItemClickListener { _, position ->

            val bean = selectedList[position]
            bean.isSelected = false

            adapter.notifyItemChanged(mData.indexOf(selectedList[position]))



            selectedList.removeAt(position)
            topAdapter.notifyItemRemoved(position)
            topAdapter.notifyDataSetChanged()

            tvSure.isSelected = selectedList.size > 0
            // Label reads 确定(n) while something is picked and plain 确定 otherwise.
            tvSure.text = "确定" + if (selectedList.size > 0) {
                "(" + selectedList.size + ")"
            } else {
                ""
            }

        }



        // Clearing restores every row from originalRes and hides the empty-search message.
        ivEdittextClear.setOnClickListener {

            etContent.setText("")
            mData.clear()
            mData.addAll(originalRes)
            tvSearchEmptyMsg.visibility = View.GONE
            adapter.notifyDataSetChanged()

        }

        etContent.setOnEditorActionListener { v, actionId, event ->

            // 点击搜索按钮
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                // Searches only when MediaHelper.isEditTextInvalid reports the field usable;
                // otherwise the handler returns false and leaves the action unconsumed.
                if (!MediaHelper.isEditTextInvalid(etContent, 0)) {

                    val keyWord = etContent.text.toString().trim()
                    searchMembers(keyWord)

                    return@setOnEditorActionListener true
                }

            }
            false
        }

        etContent.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {

                try {


                    // Emptying the field by typing or deleting restores the full list, just as the
                    // clear button does, while filtering itself waits for the search key. Any
                    // exception here, including a null Editable, is swallowed.
                    ivEdittextClear.visibility = if (s!!.isEmpty()) View.GONE else View.VISIBLE

                    if (s.isEmpty()) {
                        mData.clear()
                        mData.addAll(originalRes)
                        tvSearchEmptyMsg.visibility = View.GONE
                        adapter.notifyDataSetChanged()

                    }
                } catch (e: Exception) {
                }

            }
        })
    }

    /**
     * Marks the friend whose uid matches a group member as already in the group, using firstMatch
     * over entries with that uid not yet flagged. It then redraws that row so it appears checked,
     * faded and untappable; a member not among the friends changes nothing.
     */
    private fun checkUidInGroup(list: ArrayList<ExtUserBean>, bean: ExtUserBean) {

        val pair = list.firstMatch { it.uid == bean.uid && !it.isGroupMenu }

        if (pair != null) {

            pair.isGroupMenu = true
            adapter.notifyItemChanged(mData.indexOf(pair))
        }
    }

    /**
     * Serialises the selected uids, in tap order, as fastjson JSON array text for the members form
     * field.
     */
    private fun selectedUidsJson(): String {

        val arr = JSONArray()
        selectedList.forEach { arr.add(it.uid) }
        return arr.toJSONString()
    }

    /**
     * Rebuilds mData from originalRes, keeping entries whose nickname, remark, user_remark or
     * remarks contains the keyword, ignoring case. An exception while checking one entry just
     * excludes it. With no hits the list empties and the empty-search message shows the keyword.
     */
    private fun searchMembers(keyWord: String) {

        val data = originalRes.filter {

            try {
                it.nickname?.contains(keyWord, true) == true
                        || it.remark?.contains(keyWord, true) == true
                        || it.user_remark.contains(keyWord, true)
                        || it.remarks?.contains(keyWord, true) == true
            } catch (e: Exception) {
                false
            }
        }

        mData.clear()
        mData.addAll(data)

        adapter.notifyDataSetChanged()

        if (mData.isEmpty()) {
            tvSearchEmptyMsg.visibility = View.VISIBLE
            // The string resource is a format that takes the keyword, and the result is rendered
            // as HTML.
            tvSearchEmptyMsg.text = Html.fromHtml(String.format(resources.getString(R.string.string_search_empty_user), keyWord))

        } else {

            tvSearchEmptyMsg.visibility = View.GONE
        }

    }

    private fun doOperation(op: Int) {
        when (op) {

            // Add mode, step one: loads the user's friends into both mData and originalRes and
            // only then requests the group members, so the membership check has rows to mark. A
            // failure here is ignored and the list stays empty.
            0 -> HttpHelper.getInActivity(this, "get_friend_list", FriendArraysData::class.java, object : ResponseCallback {

                override fun onSuccess(data: Any?) {

                    (data as FriendArraysData)

                        .data?.run {

                            this@GroupOperateMemberActivity.mData.addAll(list)
                            this@GroupOperateMemberActivity.originalRes.addAll(this.list)

                            this@GroupOperateMemberActivity.adapter.notifyDataSetChanged()

                            this@GroupOperateMemberActivity.doOperation(1)
                        }
                }

                override fun onError(data: Any?) {
                }

            })

            // Fetches the group's members. The path embeds gid, so a missing extra puts the text
            // null in the path. The returned total feeds both member limit checks.
            1 -> HttpHelper.getInActivity(this, "lists_member_group/$gid", AllGroupUserData::class.java, object : ResponseCallback {

                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: Any?) {

                    (data as AllGroupUserData)

                        .data?.run {

                            this@GroupOperateMemberActivity.total = this.total

                            val list = this.lists

                            if (list != null) {

                                // In add mode, members only mark matching friends, and the current
                                // user's own uid is skipped.
                                if (this@GroupOperateMemberActivity.type == 0) {


                                    list.forEach {

                                        if (it.uid != App.userId) {
                                            this@GroupOperateMemberActivity.checkUidInGroup(this@GroupOperateMemberActivity.mData, it)
                                        }
                                    }

                                }

                                if (this@GroupOperateMemberActivity.type == 1) {

                                    // Remove mode excludes the first listed manager and, when role
                                    // is not 1, every uid in supervise, so those people never
                                    // appear as removable.
                                    val uid = this.manager?.get(0)?.uid

                                    val data = list.filter { it.uid != uid }

                                    if (this@GroupOperateMemberActivity.role != 1) {

                                        if (this.supervise.isNullOrEmpty()) {

                                            this@GroupOperateMemberActivity.mData.addAll(data)


                                        } else {

                                            val areSuperviseList = this.supervise.map { it.uid }

                                            val superList = data.filter { !areSuperviseList.contains(it.uid) }

                                            this@GroupOperateMemberActivity.mData.addAll(superList)
                                        }


                                    } else {

                                        this@GroupOperateMemberActivity.mData.addAll(data)
                                    }

                                    // Sorted with LetterComparator before being copied to
                                    // originalRes, so search results keep that order.
                                    Collections.sort(this@GroupOperateMemberActivity.mData, LetterComparator())

                                    this@GroupOperateMemberActivity.originalRes.addAll(this@GroupOperateMemberActivity.mData)

                                    this@GroupOperateMemberActivity.adapter.notifyDataSetChanged()

                                }
                            }

                        }

                }

                // A failed member request shows the server message and closes the screen, in
                // either mode.
                override fun onError(data: Any?) {
                    showToast(ResponseUtils.getMessage(data))
                    this@GroupOperateMemberActivity.finish()
                }

            })

            // Removal posts gid and the selected uids. On code 200 it posts a GroupEvent and
            // closes; otherwise the server message shows and the user can retry. The loading
            // overlay is hidden on every outcome.
            2 -> {

                transLayout.showLoading()

                HttpHelper.postInActivity(
                    this, "del_member_group", FormBody.Builder()
                        .add("gid", this@GroupOperateMemberActivity.gid.toString())
                        .add("members", this@GroupOperateMemberActivity.selectedUidsJson())
                        .build(), BaseResData::class.java, object : ResponseCallback {

                        override fun onSuccess(data: Any?) {

                            val resData = data as BaseResData

                            if (resData.code == 200) {

                                EventBus.getDefault().post(GroupEvent())
                                this@GroupOperateMemberActivity.mData.removeAll(this@GroupOperateMemberActivity.selectedList)
                                this@GroupOperateMemberActivity.adapter.notifyDataSetChanged()
                                showToast(resData.msg)
                                this@GroupOperateMemberActivity.finish()
                            } else {
                                showToast(resData.msg)
                            }

                            transLayout.showContent()
                        }

                        override fun onError(data: Any?) {
                            transLayout.showContent()
                            ResponseUtils.getMessage(data).run {
                                showToast(this)
                            }
                        }

                    })
            }

            // Addition uses the same request shape against add_member_group; success shows a fixed
            // invitation toast instead of the server message.
            3 -> {

                transLayout.showLoading()

                HttpHelper.postInActivity(
                    this, "add_member_group", FormBody.Builder()
                        .add("gid", this@GroupOperateMemberActivity.gid.toString())
                        .add("members", this@GroupOperateMemberActivity.selectedUidsJson())
                        .build(), BaseResData::class.java, object : ResponseCallback {

                        override fun onSuccess(data: Any?) {

                            val resData = data as BaseResData
                            transLayout.showContent()

                            if (resData.code == 200) {

                                EventBus.getDefault().post(GroupEvent())
                                showToast("邀请成功")
                                this@GroupOperateMemberActivity.finish()

                            } else {
                                showToast(resData.msg)
                            }

                        }

                        override fun onError(data: Any?) {
                            showToast(ResponseUtils.getMessage(data))
                            transLayout.showContent()
                        }

                    })
            }
        }


    }


    override fun initData() {

        // The extras are read first because the title, the adapters' name logic and the first
        // request all depend on type and gid.
        role = this.intent.getIntExtra("role", 1)
        gid = this.intent.getStringExtra("gid")
        type = this.intent.getIntExtra("type", 0)

        llTop.visibility = View.VISIBLE
        tvGroupTitle.text = if (type == 0) {
            "添加成员"

        } else {

            "删除成员"
        }

        // Bound to selectedList itself, so changes to that list need only notify calls.
        topAdapter = object : ViewHolderAdapter<ExtUserBean>(
            this@GroupOperateMemberActivity, R.layout.item_circle_avatar, selectedList
        ) {

            override fun convert(holder: SparseViewHolder?, item: ExtUserBean?) {

                val v = Glide.with(this@GroupOperateMemberActivity)

                val url = AvatarUrlHelper.buildUrl(item!!.avatar)

                val options = RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_avatar)

                v.asBitmap().load(url)
                    .apply(options)
                    .into(holder!!.findImage(R.id.ivAvatar))
            }

        }

        rvTop.adapter = topAdapter

        adapter = object : ViewHolderAdapter<ExtUserBean>(
            this@GroupOperateMemberActivity, R.layout.item_contact, mData
        ) {

            @SuppressLint("SetTextI18n")
            override fun convert(holder: SparseViewHolder?, item: ExtUserBean?) {

                // The checkbox is disabled so taps fall through to the row, which owns the
                // selection toggle.
                holder!!.findView(R.id.checkbox).visibility = View.VISIBLE
                holder.findView(R.id.checkbox).isEnabled = false
                holder.findView(R.id.tvOriginalName).visibility = View.VISIBLE

                val v = Glide.with(this@GroupOperateMemberActivity)

                val url = AvatarUrlHelper.buildUrl(item!!.avatar)

                v.asBitmap().load(url)
                    .apply(RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_avatar))
                    .into(holder.findImage(R.id.ivAvatar))

                // Online users show 在线; others show the time since logout, with now taken in
                // seconds. A logout_timestamp of 1,000,000 at a clock of 1,000,100 passes 100 to
                // formatElapsed.
                holder.findText(R.id.tvOriginalName).text = if (item.state == "online") {

                    "在线"

                } else {

                    TimeUtils.formatElapsed(System.currentTimeMillis() / 1000 - item.logout_timestamp)
                }


                holder.findView(R.id.viewOnline).visibility = if (item.state == "online") {
                    View.VISIBLE
                } else {
                    View.GONE
                }


                // Add mode prefers remark, then nickname. Remove mode tries name, remarks,
                // user_remark, then nickname, taking the first non-empty value.
                holder.findText(R.id.tvName).text = if (type == 0) {
                    if (!TextUtils.isEmpty(item.remark)) {
                        item.remark
                    } else {
                        item.nickname
                    }
                } else {
                    if (!TextUtils.isEmpty(item.name)) {
                        item.name

                    } else if (!TextUtils.isEmpty(item.remarks)) {
                        item.remarks

                    } else if (!TextUtils.isEmpty(item.user_remark)) {
                        item.user_remark

                    } else {
                        item.nickname
                    }
                }

                // Existing members render checked at half opacity with the row disabled, and a
                // disabled view does not deliver clicks to the listener below. Other rows mirror
                // their isSelected flag.
                val alpha: Float = if (item.isGroupMenu) {
                    holder.findView(R.id.checkbox).isSelected = true
                    0.5f
                } else {
                    holder.findView(R.id.checkbox).isSelected = item.isSelected
                    1f
                }

                holder.findView(R.id.checkbox).alpha = alpha
                holder.findView(R.id.cardLayout).alpha = alpha
                holder.findText(R.id.tvName).alpha = alpha

                holder.itemView.isEnabled = !item.isGroupMenu

                holder.itemView.setOnClickListener {

                    // Tapping a selected row unselects it; tapping an unselected one adds it
                    // unless that would pass the member limit.
                    if (selectedList.contains(item)) {

                        item.isSelected = false

                        selectedList.remove(item)

                        holder.findView(R.id.checkbox).isSelected = false

                        topAdapter.notifyDataSetChanged()

                    } else {

                        // Uses >= because this tap would add one more: with total 998 and limit
                        // 1000, two picks are allowed and the third is refused.
                        if (type == 0 && (selectedList.size + total) >= PrefsUtil.getInt(applicationContext, "group_member_limit", 1000)) {

                            showToast("群聊人数已达上限,无法添加新成员", R.mipmap.icon_grouop_warm)

                            return@setOnClickListener
                        }


                        item.isSelected = true

                        selectedList.add(item)

                        holder.findView(R.id.checkbox).isSelected = true

                        // The new bean was appended, so the inserted position is the strip's last
                        // index.
                        topAdapter.notifyItemInserted(topAdapter.itemCount - 1)
                    }

                    this@GroupOperateMemberActivity.tvSure.isSelected = selectedList.size != 0

                    // With zero selected, replace strips "(0)" to leave plain 确定. Counts like 10
                    // are untouched because "(10)" does not contain "(0)".
                    this@GroupOperateMemberActivity.tvSure.text = "确定(${selectedList.size})".replace("(0)", "")

                }

            }

        }

        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = adapter

        val decoration = object : SectionDecoration(this) {

            // Header titles come from mData at the drawn position, so they follow whatever rows
            // the search has left.
            override fun getSectionTitle(position: Int): String {

                return mData[position].letter
            }
        }

        decoration.setHeaderColor(ContextCompat.getColor(this, R.color.color_new_bg))

        rvList.addItemDecoration(decoration)

        // Type 0 maps to op 0 (friends, then members) and type 1 to op 1 (members only).
        doOperation(type)


    }

}
