/*
 * Lists a group's members so the current user can pick a new owner, then posts the transfer.
 * initData builds the row adapter and a section decoration over mData. loadMembers then fetches
 * the members and fills mData in order: manager entries, supervise entries, then the remaining
 * plain members. managerCount marks where the first two groups end, and both the section titles
 * and the divider read it. Tapping a row not tagged identity 1 opens a confirm dialog; confirming
 * calls transferOwner, which posts gid and uid, broadcasts OwnerChangedEvent on success and closes
 * the screen.
 */
package com.vallano.moment.module.chat.group

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.group.AllGroupUserData
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.widget.TransLayout

import app.event.OwnerChangedEvent
import app.ui.SectionDecoration
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.dialog.ExitLoginDialog
import app.net.HttpHelper
import app.net.ResponseCallback
import app.download.AvatarUrlHelper
import app.media2.MediaHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.greenrobot.eventbus.EventBus

import okhttp3.FormBody

class GroupTransferActivity : BaseAct() {

    /**
     * Backs the adapter directly; rows are only appended in loadMembers, and the adapter is told
     * to redraw afterwards.
     */
    val mData: ArrayList<ExtUserBean> by lazy { ArrayList() }

    private lateinit var adapter: ViewHolderAdapter<ExtUserBean>

    var gid: String? = null

    /**
     * Number of manager plus supervise entries at the head of mData; for example, 1 manager and 2
     * supervise entries give 3, so positions 0 to 2 form the first section.
     */
    private var managerCount = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_group_all_user
    }

    override fun initViews() {
        findViewById<TextView>(R.id.tvEmptyHint).visibility = View.GONE
    }

    override fun initData() {
        gid = intent.getStringExtra("gid")

        adapter = object : ViewHolderAdapter<ExtUserBean>(
            this,
            R.layout.item_contact,
            mData
        ) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: SparseViewHolder?, bean: ExtUserBean?) {
                Glide.with(this@GroupTransferActivity)
                    .asBitmap()
                    .load(AvatarUrlHelper.buildUrl(bean!!.avatar))
                    .apply(RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_avatar))
                    .into(holder!!.findImage(R.id.ivAvatar))

                // The display name falls back in the order name, remarks, user_remark, nickname,
                // and both empty and null count as missing.
                holder.findText(R.id.tvName).text = if (!TextUtils.isEmpty(bean.name)) {
                    bean.name
                } else if (!TextUtils.isEmpty(bean.remarks)) {
                    bean.remarks
                } else if (!TextUtils.isEmpty(bean.user_remark)) {
                    bean.user_remark
                } else {
                    bean.nickname
                }

                // The nickname line depends only on the two remark fields, not on name, so a row
                // with both a name and a remark shows the name and the nickname.
                if (TextUtils.isEmpty(bean.user_remark) && TextUtils.isEmpty(bean.remarks)) {
                    holder.findView(R.id.tvOriginalName).visibility = View.GONE
                } else {
                    holder.findView(R.id.tvOriginalName).visibility = View.VISIBLE
                    holder.findText(R.id.tvOriginalName).text = "昵称：${bean.nickname}"
                }


                try {
                    // The row position comes from the item view's tag; with managerCount 3, only
                    // position 2 shows the divider under the last special entry. If the tag is not
                    // an Int, the cast throws and the visibility is left as it was.
                    val pos = holder.itemView.tag as Int
                    if (pos == managerCount - 1) {
                        holder.findView(R.id.viewSbDividing).visibility = View.VISIBLE
                    } else {
                        holder.findView(R.id.viewSbDividing).visibility = View.GONE
                    }
                } catch (e:Exception) {
                }

                // identity is set by loadMembers: 1 for manager entries and 2 for supervise
                // entries. Plain members keep the value parsed from the response, and any other
                // value gives an empty label.
                holder.findText(R.id.tvIdentity).text = when (bean.identity) {
                    1 -> "群主"
                    2 -> "管理员"
                    else -> ""
                }
            }

        }

        findViewById<RecyclerView>(R.id.rvMembers).layoutManager = LinearLayoutManager(this)
        val sectionDecoration = object : SectionDecoration(this) {
            override fun getSectionTitle(position: Int): String? {
                return try {
                    // With managerCount 3, positions 0 to 2 return the first title and positions 3
                    // onward return the second.
                    if (position < managerCount) "管理员" else "群成员"
                } catch (e: Exception) {
                    null
                }
            }
        }
        findViewById<RecyclerView>(R.id.rvMembers).adapter = adapter
        findViewById<RecyclerView>(R.id.rvMembers).addItemDecoration(sectionDecoration)
        // Runs after the adapter and decoration are attached, so the notifyDataSetChanged in the
        // callback reaches a bound list.
        loadMembers(0)
    }

    fun loadMembers(page: Int) {
        HttpHelper.getInActivity(
            this,
            "lists_member_group/$gid",
            AllGroupUserData::class.java,
            object : ResponseCallback {
                override fun onSuccess(o: Any?) {
                    val responseData = o as AllGroupUserData
                    // The content view is shown before parsing, so even a response with null data
                    // leaves the loading state.
                    findViewById<TransLayout>(R.id.transLayout).showContent()

                    responseData.data?.let { allData ->
                        try {
                            allData.manager?.let { managers ->
                                managers.forEach { it.identity = 1 }
                                mData.addAll(managers)
                                // managerCount is refreshed after each list, so it equals the
                                // number of special rows at the head whether one, both or neither
                                // list is present.
                                managerCount = mData.size
                            }
                            allData.supervise?.let { supervises ->
                                supervises.forEach { it.identity = 2 }
                                mData.addAll(supervises)
                                managerCount = mData.size
                            }
                            // The header uses the server's total, not mData.size, so it can differ
                            // from the number of rows.
                            findViewById<TextView>(R.id.tvMemberCount).text = "群组成员(${allData.total})"

                            // specialUids is built from allData.manager and allData.supervise. A
                            // null manager list is treated as empty.
                            allData.lists?.let { lists ->
                                // Members already shown as owner or admin are left out of the plain list
                                val specialUids = allData.manager.orEmpty().map { user -> user.uid }.let { uids ->
                                    val supervises = allData.supervise
                                    if (supervises.isNullOrEmpty()) {
                                        uids
                                    } else {
                                        uids + supervises.map { it.uid }
                                    }
                                }

                                // With no manager or supervise uids, every plain member is added;
                                // otherwise, for example with 5 members of which 3 have special
                                // uids, only 2 are appended.
                                if (specialUids.isNullOrEmpty()) {
                                    mData.addAll(lists)
                                } else {
                                    val filteredMembers = lists.filter { user ->
                                        !specialUids.contains(user.uid)
                                    }
                                    mData.addAll(filteredMembers)
                                }

                            }
                        } catch (e: Exception) {
                        }
                        // Runs even if parsing threw part way through, so whatever rows were
                        // appended before the exception are still drawn.
                        adapter.notifyDataSetChanged()
                    }
                }

                override fun onError(o: Any?) {
                    // The error view appears on any failure so that the list can be reloaded.
                    findViewById<TransLayout>(R.id.transLayout).showError()
                }

            })
    }

    override fun initListeners() {
        adapter.setOnItemClickListener { view, position ->
            showTransferDialog(view, position)
        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackClick(it) }

        findViewById<TransLayout>(R.id.transLayout).findViewById<View>(R.id.tvRetry)
            .setOnClickListener { onRetryClick(it) }
    }

    private fun showTransferDialog(view: View, position: Int) {
        // Rows with identity 1, the manager entries, open no dialog.
        if (mData[position].identity != 1) {
            ExitLoginDialog(this)
                .setGroupName(mData[position].name)
                .setOnConfirmClickListener {
                    onTransferConfirm(position, it)
                }
                .show()
        }
    }

    private fun onTransferConfirm(position: Int, view: View) {
        // Reads mData by the tapped position, so the list must not change between the tap and the
        // confirm.
        transferOwner(mData[position].uid)
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onRetryClick(view: View) {
        loadMembers(0)
    }

    fun transferOwner(uid: String) {
        // The loading view stays until either callback calls showContent.
        findViewById<TransLayout>(R.id.transLayout).showLoading()
        val builder = FormBody.Builder()
        HttpHelper.postInActivity(
            this,
            "transfer",
            builder.add("gid", gid!!).add("uid", uid).build(),
            BaseResData::class.java,
            object : ResponseCallback {
                override fun onSuccess(o: Any?) {
                    findViewById<TransLayout>(R.id.transLayout).showContent()
                    val responseData = o as BaseResData
                    // Only code 200 counts as success; any other code shows the server's msg and
                    // keeps the screen open for another choice.
                    if (responseData.code == 200) {
                        showToast("群主转让成功")
                        // Subscribers to OwnerChangedEvent on the default EventBus are notified
                        // before this screen closes.
                        EventBus.getDefault().post(OwnerChangedEvent())
                        finish()
                    } else {
                        showToast(responseData.msg)
                    }
                }

                override fun onError(o: Any?) {
                    findViewById<TransLayout>(R.id.transLayout).showContent()
                }

            })

    }
}
