/*
 * Shows the settings screen for a one-to-one chat with the user whose id arrives in the "uid"
 * extra. It has a five-column grid holding the peer's tile and an add tile, plus toggles for
 * disturb, pin and auto-clean, and entries to clear or search history. initData restores the
 * toggles from preferences and the local database, seeds mData from the cached user, then calls
 * getMemberInfo(1) to refresh the peer from the server. The disturb toggle flips only after the
 * server accepts the change, while pin and auto-clean flip locally at once. A search result that
 * comes back with RESULT_OK is passed on to this screen's caller, and the screen closes.
 */
package com.vallano.moment.module.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.entity.user.UserInfoData
import com.vallano.moment.module.chat.group.SearchChatHistoryActivity
import com.vallano.moment.module.chat.newFriends.SelectFriendsActivity
import com.vallano.moment.module.contact.UserDetailsActivity
import com.vallano.moment.widget.ToggleLayoutView
import com.vallano.moment.widget.TransLayout
import com.vallano.moment.widget.ViewMoreGroupView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import app.res.ResourceIds
import app.dialog.GroupOperatorDialog
import app.download.AvatarUrlHelper
import app.event.GroupEvent
import app.event.OperatorEvent
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.PrefsUtil
import app.net.HttpHelper
import app.net.ResponseCallback
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals

class P2PDetailsActivity : BaseAct() {
    companion object {
        /**
         * Set in initData and cleared in onDestroy, so it is non-null only while this screen is
         * alive.
         */
        @SuppressLint("StaticFieldLeak")
        var instance: P2PDetailsActivity? = null
    }

    /**
     * Backs the grid adapter. The peer tile, when present, sits at index 0, and the "add" tile is
     * always last.
     */
    val mData: ArrayList<ExtUserBean> by lazy { ArrayList() }
    private lateinit var uid: String
    private lateinit var adapter: ViewHolderAdapter<ExtUserBean>


    override fun getLayoutId() = R.layout.activity_p2p_details

    override fun initData() {
        instance = this
        // Local records for this chat are keyed as "friend<uid>", which the relation, the message
        // deletion and the auto-clean list all share.
        uid = intent.getStringExtra("uid")
        findViewById<ToggleLayoutView>(ResourceIds.tlvAutoClean).run {
            var autoClean = false
            try {
                val ids = PrefsUtil.getString(this@P2PDetailsActivity, "devautoCleanArrays${App.userId}", "")
                // The preference holds a comma-separated list such as ",friend12,friend34".
                // Matching whole split tokens keeps "friend1" from matching "friend12". Any
                // exception leaves the toggle off.
                autoClean = ids.split(",").contains("friend$uid")
            } catch (e: Exception) {
            }
            isSelected = autoClean
        }

        // 读取聊天关系
        val relation = DbDao.getInstance(applicationContext).getChatRelation("friend$uid")
        if (relation != null) {
            // Flags are stored as ints where 1 means on. Without a relation record, both toggles
            // keep their layout default.
            findViewById<ToggleLayoutView>(ResourceIds.tlvDisturb).isSelected = relation.isDisturb == 1
            findViewById<ToggleLayoutView>(ResourceIds.tlvTop).isSelected = relation.isTop == 1
        }
        // 读取本地缓存用户
        val cachedUser = DbDao.getInstance(applicationContext).getUserInfoByRom(uid)
        if (cachedUser != null) {
            mData.add(ExtUserBean().apply {
                avatar = cachedUser.avatar
                // A non-empty remark is shown in place of originalName.
                nickname = if (TextUtils.isEmpty(cachedUser.remark)) cachedUser.originalName else cachedUser.remark
                this.uid = cachedUser.uid
            })
        }

        // Appended after the optional cached peer, so the list holds one or two items here.
        // getMemberInfo(1) reads a size of 1 as meaning no cached peer.
        mData.add(ExtUserBean().apply {
            nickname = ""
            isGroupMenu = true
            resource = R.mipmap.icon_group_add_user_1
            state = "add"
        })
        adapter = object : ViewHolderAdapter<ExtUserBean>(this, R.layout.item_group_user, mData) {
            override fun convert(holder: SparseViewHolder?, item: ExtUserBean?) {

                var isAdd = false
                // The "add" state marks the menu tile, which shows a local icon and no name.
                if ("add" == item!!.state) {
                    isAdd = true
                }
                holder!!
                if (isAdd) {
                    holder.findText(R.id.tvName).text = ""
                    holder.findImage(R.id.ivAvatar).setImageResource(item.resource)
                    holder.findView(R.id.viewLayer).visibility = View.GONE
                } else {
                    holder.findText(R.id.tvName).text = item.nickname
                    holder.findView(R.id.viewLayer).visibility = View.VISIBLE

                    // User tiles load the avatar URL with a circular crop and a default
                    // placeholder.
                    Glide.with(this@P2PDetailsActivity).load(AvatarUrlHelper.buildUrl(item.avatar))
                        .apply(RequestOptions.bitmapTransform(CircleCrop()).placeholder(R.mipmap.icon_default_avatar))
                        .into(holder.findImage(R.id.ivAvatar))
                }
            }

        }
        findViewById<RecyclerView>(ResourceIds.rv).run {
            adapter = this@P2PDetailsActivity.adapter
        }
        // Type 1 fetches the friend profile and refreshes the grid.
        getMemberInfo(1)
    }

    override fun initViews() {
        // Five columns, so the at most two tiles fit in the first row.
        findViewById<RecyclerView>(ResourceIds.rv).layoutManager = GridLayoutManager(this, 5)
    }

    override fun initListeners() {
        findViewById<ImageView>(ResourceIds.ivBack).setOnClickListener {
            finish()
        }
        // Any tile other than "add" opens UserDetailsActivity with this screen's uid, whatever its
        // position.
        adapter.setOnItemClickListener { view, position ->
            if ("add" == mData[position].state) {
                //添加好友
                AnkoInternals.internalStartActivity(this, SelectFriendsActivity::class.java, arrayOf("uid" to uid))
            } else {
                AnkoInternals.internalStartActivity(this, UserDetailsActivity::class.java, arrayOf("uid" to uid))
            }
        }
        findViewById<ToggleLayoutView>(ResourceIds.tlvDisturb).setOnClickListener {
            //免打扰
            getMemberInfo(0)
        }
        findViewById<ToggleLayoutView>(ResourceIds.tlvTop).setOnClickListener {
            //置顶聊天
            findViewById<ToggleLayoutView>(ResourceIds.tlvTop).run {
                // Pinning changes only local UI state here and reports it through OperatorEvent
                // code 9 with the uid.
                isSelected = !isSelected
            }
            EventBus.getDefault().post(OperatorEvent(9, uid))
        }
        findViewById<ViewMoreGroupView>(ResourceIds.vmgClearHistory).setOnClickListener {

            //清空聊天记录
            GroupOperatorDialog(this).setOnConfirmListener {
                val dbDao = DbDao.getInstance(applicationContext)
                // Deletes every message stored under the "friend<uid>" key, and then GroupEvent
                // code 1 announces the clear.
                dbDao.deleteMsgsByKey("friend$uid")
                showToast("清除成功")
                EventBus.getDefault().post(GroupEvent(1, uid, "friend"))
            }.show()
        }
        findViewById<ViewMoreGroupView>(ResourceIds.vmgSearchHistory).setOnClickListener {
            // Request code 0 is the one onActivityResult checks for.
            AnkoInternals.internalStartActivityForResult(this, SearchChatHistoryActivity::class.java, 0, arrayOf("id" to "friend$uid"))
        }
        findViewById<ToggleLayoutView>(ResourceIds.tlvAutoClean).setOnClickListener {
            //自动清除
            findViewById<ToggleLayoutView>(ResourceIds.tlvAutoClean).run {
                isSelected = !isSelected
            }
            // The clicked view is tlvAutoClean itself, so its isSelected already holds the new
            // state after the flip above.
            val itemView = it
            val newIds: String
            var oldIds = PrefsUtil.getString(this, "devautoCleanArrays${App.userId}", "")
            if (itemView.isSelected) {
                // Appends with a leading comma, e.g. "" becomes ",friend12", then
                // ",friend12,friend34". Removal drops the same "friend<uid>" entry.
                oldIds += ",friend$uid"
                newIds = oldIds
            } else {
                // Example: ",friend12,friend34" without friend12 splits to ["", "friend12",
                // "friend34"], filters to ["", "friend34"] and joins back to ",friend34".
                newIds = oldIds.split(",").filter { it != "friend$uid" }.joinToString(",")
            }

            PrefsUtil.putString(this, "devautoCleanArrays${App.userId}", newIds)

        }

    }

    /**
     * Type 0 toggles disturb through the server and type 1 loads the profile. Any other value does
     * nothing.
     */
    fun getMemberInfo(type: Int) {
        when (type) {
            0 -> {
                findViewById<TransLayout>(ResourceIds.tl).showLoading()
                // Shows the loading layer, and both callbacks restore the content view.
                HttpHelper.postInActivity(this, "disturb_chat", FormBody.Builder().add("type", "1").add("id", uid).build(), BaseResData::class.java, object : ResponseCallback {
                    override fun onSuccess(data: Any?) {
                        findViewById<TransLayout>(ResourceIds.tl).showContent()
                        val baseResData = data as BaseResData
                        // Only code 200 flips the toggle and posts OperatorEvent code 8. Any other
                        // code shows the server message.
                        if (baseResData.code == 200) {
                            findViewById<ToggleLayoutView>(ResourceIds.tlvDisturb).run {
                                isSelected = !isSelected
                            }
                            EventBus.getDefault().post(OperatorEvent(8, uid))
                        } else {
                            showToast(baseResData.msg)
                        }
                    }

                    override fun onError(data: Any?) {
                        findViewById<TransLayout>(ResourceIds.tl).showContent()
                    }
                })
            }
            1 -> {
                HttpHelper.getInActivity(this, "get_friend_info/$uid", UserInfoData::class.java, object : ResponseCallback {
                    override fun onError(data: Any?) {
                    }

                    override fun onSuccess(data: Any?) {
                        data as UserInfoData
                        if (data.code == 200) {

                            if (mData.size == 1) {
                                // With no cached peer, the server record goes in front of the add
                                // tile, making the size 2. The nickname change below still shows,
                                // because the list holds the same object.
                                mData.add(0, data.data)
                            }

                            if (!TextUtils.isEmpty(data.data.remark)) {
                                data.data.nickname = data.data.remark
                            }
                            // 保存本地记录
                            DbDao.getInstance(applicationContext).updateAllUser(data.data.uid, data.data.user_remark, avatar = data.data.avatar)
                            if (mData.size > 1) {
                                // A cached tile gets only the new avatar, and its nickname stays
                                // as read from the cache. A record inserted just above is assigned
                                // its own avatar.
                                mData[0].avatar = data.data.avatar
                            }
                            this@P2PDetailsActivity.adapter.notifyDataSetChanged()
                        }
                    }
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 0 && data != null) {
            // Hands the search screen's result to whoever opened this screen, then closes so the
            // caller can act on it.
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the static reference so the finished activity is not held.
        instance = null
    }
}
