/*
 * Lists the muted members of a group and lets the user lift a member's mute. initData builds the
 * adapter over mData and starts loading; initListeners then needs that lateinit adapter, so it
 * must run after initData. loadForbiddenUsers fills mData from get_forbidden_users and switches
 * TransLayout between content, empty and error views. cancelForbidden removes a member from mData
 * only after the server confirms the change.
 */
package com.vallano.moment.module.chat.group

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.chat.setUserForbidden
import app.dialog.DeleteFriendsDialog
import app.download.AvatarUrlHelper
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.MediaHelper
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.entity.user.ForbiddenListData
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.vallano.moment.widget.TransLayout

/**
 * 已禁言列表
 */
class GroupForbiddenUserActivity : BaseAct() {
    private val ivBack by lazy { findViewById<ImageView>(R.id.ivBack) }
    private val clRoot by lazy { findViewById<View>(R.id.clRoot) }
    private val rvList by lazy { findViewById<RecyclerView>(R.id.rvList) }
    private val transLayout by lazy { findViewById<TransLayout>(R.id.transLayout) }
    private lateinit var gid: String
    /**
     * Shared backing list of the adapter; loads and removals change it in place and then notify
     * the adapter.
     */
    private val mData by lazy { ArrayList<ExtUserBean>() }
    private lateinit var adapter: ViewHolderAdapter<ExtUserBean>
    override fun getLayoutId(): Int {
        return R.layout.activity_forbidden
    }

    override fun initData() {
        gid = intent.getStringExtra("gid") as String
        val layoutId = R.layout.item_contact
        adapter = object : ViewHolderAdapter<ExtUserBean>(this, layoutId, mData) {
            // Assumes a non-null holder and bean. The avatar is loaded as a centre-cropped bitmap,
            // with the default avatar as placeholder.
            override fun convert(holder: SparseViewHolder?, bean: ExtUserBean?) {
                val builder: RequestBuilder<Bitmap> = Glide.with(this@GroupForbiddenUserActivity).asBitmap()
                    .load(AvatarUrlHelper.buildUrl(bean!!.avatar))
                    .apply(RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_avatar))
                builder.into(holder!!.findImage(R.id.ivAvatar))
                holder.findText(R.id.tvName).text = bean.nickname
            }
        }
        rvList.adapter = adapter
        loadForbiddenUsers(0)
    }

    override fun initViews() {
        rvList.layoutManager = LinearLayoutManager(this)
        clRoot.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDividing))
    }

    fun loadForbiddenUsers(customRepId: Int) {
        val subUrl = "get_forbidden_users/$gid"
        HttpHelper.getInActivity(
            this,
            subUrl,
            ForbiddenListData::class.java,
            object : ResponseCallback {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: Any?) {
                    data as ForbiddenListData
                    if (data.code == 200) {
                        data.data?.run {
                            // Appends to mData without clearing it first.
                            mData.addAll(list)
                            adapter.notifyDataSetChanged()
                        }
                    } else {
                        showToast(data.msg)
                    }
                    // Runs after either branch, so a failed code with no earlier data also ends on
                    // the empty view.
                    if (mData.size == 0) {
                        transLayout.showEmpty()
                    } else {
                        transLayout.showContent()
                    }
                }

                override fun onError(error: Any?) {
                    showToast(ResponseUtils.getMessage(error))
                    // The error view with its retry button appears only when the network is
                    // unavailable; other failures just show a toast.
                    if (!MediaHelper.isNetworkAvailable(this@GroupForbiddenUserActivity)) {
                        transLayout.showError()
                    }
                }
            })
    }

    override fun initListeners() {
        ivBack.setOnClickListener { finish() }
        // Item clicks open a confirmation dialog; the member is picked from mData by position only
        // after the user confirms.
        adapter.setOnItemClickListener { view: View, position: Int ->
            DeleteFriendsDialog(this).setTitleAndButton(
                "是否取消该成员的禁言?",
                "确定"
            ).setOnConfirmListener {
                val bean = mData[position]
                cancelForbidden(bean)
            }.show()
        }
        // The retry button inside TransLayout's error view reloads the list.
        transLayout.findViewById<View>(R.id.tvRetry).setOnClickListener {
            loadForbiddenUsers(0)
        }
    }

    /**
     * Shows loading while the request runs. On a 200 code the item is removed, and the empty view
     * is shown once the last member is gone. Any other code only shows the message and keeps the
     * member listed.
     */
    private fun cancelForbidden(item: ExtUserBean) {
        transLayout.showLoading()
        this.setUserForbidden(
            gid,
            item.uid,
            0
        ) { msg: String, responseCode: Int ->
            transLayout.showContent()
            showToast(msg)
            if (responseCode == 200) {
                mData.remove(item)
                adapter.notifyDataSetChanged()
                if (mData.size == 0) {
                    transLayout.showEmpty()
                }
            }
        }
    }
}
