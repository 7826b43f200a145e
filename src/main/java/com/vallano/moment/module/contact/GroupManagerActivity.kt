/*
 * Lists the user's groups, fetched from "lists_group", and keeps the rows in step with group
 * events. initData registers with EventBus, builds the adapter with the load-more footer and calls
 * listGroup. A successful reply appends to mData, updates the footer count, switches TransLayout
 * between its empty and content views, and posts a RoomSubscribeEvent. A background thread then
 * merges the groups into the local DB and prunes recent chats for groups that are no longer
 * listed. That thread and the main thread share mData, so additions, removals and the pruning
 * snapshot are made inside synchronized(mData).
 */
package com.vallano.moment.module.contact

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.core.adapter.BaseQuickAdapter
import com.vallano.moment.db.DbDao
import com.vallano.moment.db.GroupDetailsBean
import com.vallano.moment.entity.group.GroupListData
import com.vallano.moment.entity.msg.RecentChatBean
import com.vallano.moment.module.chat.TeamChatActivity
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.chat.firstMatch
import app.download.AvatarUrlHelper
import app.event.GroupInfoEvent
import app.event.OperatorEvent
import app.event.RoomSubscribeEvent
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.net.HttpHelper
import app.net.ResponseCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class GroupManagerActivity : BaseAct() {

    val mData by lazy { ArrayList<GroupDetailsBean>() }
    lateinit var adapter: ViewHolderAdapter<GroupDetailsBean>
    /**
     * Inflated in initViews and handed to setLoadMoreView in initData, so initViews must run
     * first; its tvFoot shows the group count.
     */
    lateinit var footView: View

    override fun getLayoutId(): Int {
        return R.layout.activity_normal_recycler
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        // Opens the group chat with both the gid and the group name as extras.
        adapter.setOnItemClickListener { _, position ->
            startActivity<TeamChatActivity>("gid" to mData[position].gid, "name" to mData[position].groupname)
        }
        findViewById<TransLayout>(R.id.transLayout).findViewById<View>(R.id.tvRetry).setOnClickListener {
            // Retry requests the whole list again.
            listGroup(0)
        }
    }

    override fun initViews() {
        findViewById<TransLayout>(R.id.transLayout).showContent()
        findViewById<TextView>(R.id.tvTitle).setText("群聊")
        findViewById<RecyclerView>(R.id.rvContent).layoutManager = LinearLayoutManager(this)
        footView = LayoutInflater.from(this).inflate(R.layout.view_loadmore, findViewById<RecyclerView>(R.id.rvContent), false)
        // Pull-to-refresh is off, so the list loads only from initData and the retry button.
        findViewById<SwipeRefreshLayout>(R.id.swipe).isEnabled = false
    }

    override fun initData() {
        EventBus.getDefault().register(this)
        adapter = object : ViewHolderAdapter<GroupDetailsBean>(this, R.layout.item_group_details, mData) {
            override fun convert(holder: SparseViewHolder?, bean: GroupDetailsBean?) {
                Glide.with(this@GroupManagerActivity).load(AvatarUrlHelper.buildUrl(bean!!.avatar)).apply(RequestOptions().placeholder(R.mipmap.icon_default_group_avatar)).into(holder!!.findImage(R.id.ivGroupAvatar))
                holder.findText(R.id.tvName).setText(bean.groupname)
            }
        }
        findViewById<RecyclerView>(R.id.rvContent).adapter = adapter
        adapter.setLoadMoreView(findViewById(R.id.rvContent), findViewById<RecyclerView>(R.id.rvContent).layoutManager, footView)
        adapter.setLoadState(BaseQuickAdapter.ELoadState.NULLDATA)

        listGroup(0)
    }

    fun listGroup(page: Int) {
        HttpHelper.getInActivity(this, "lists_group", GroupListData::class.java, object : ResponseCallback {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(o: Any?) {
                val data = (o as GroupListData).data
                if (data != null) {
                    // Appends rather than replaces, under the lock shared with the pruning thread.
                    synchronized(mData) { mData.addAll(data) }
                    adapter.notifyDataSetChanged()
                    // With 12 groups in mData the footer reads "12个群聊".
                    footView.findViewById<TextView>(R.id.tvFoot).setText(mData.size.toString() + "个群聊")
                    // The DB work runs off the main thread. Each gid is inserted if unknown.
                    // Otherwise only avatar and groupname are copied onto the stored record, which
                    // keeps its other fields. Pruning runs after every group is saved.
                    Thread {
                        for (item in data) {
                            val dbDao = DbDao.getInstance(applicationContext)
                            val details = dbDao.getGroupDetails(item.gid)
                            if (details == null) {
                                DbDao.getInstance(applicationContext).saveGroupDetails(item)
                            } else {
                                details.avatar = item.avatar
                                details.groupname = item.groupname
                                DbDao.getInstance(applicationContext).saveGroupDetails(details)
                            }
                        }
                        removeStaleGroups()
                    }.start()
                }
                // Also runs when data is null, so a reply with no groups shows the empty view.
                if (mData.isEmpty()) {
                    findViewById<TransLayout>(R.id.transLayout).showEmpty()
                } else {
                    findViewById<TransLayout>(R.id.transLayout).showContent()
                }
                // Group ids 5 and 9 give ["group-5", "group-9"]; the event is posted even when the
                // list is empty.
                EventBus.getDefault().post(RoomSubscribeEvent(mData.map { "group-" + it.gid }.toTypedArray(), 2))
            }

            override fun onError(o: Any?) {
                findViewById<TransLayout>(R.id.transLayout).showError()
            }
        })
    }

    // 删除已不在群列表中的最近群聊
    fun removeStaleGroups() {
        try {
            // A null result from getRecentChatBeans ends pruning early; any exception later in the
            // method is swallowed.
            val mRecentBeans = DbDao.getInstance(applicationContext).getRecentChatBeans() ?: return
            val groupRecentBeans = ArrayList<RecentChatBean>()
            for (recentBean in mRecentBeans) {
                if (recentBean.type == "group") groupRecentBeans.add(recentBean)
            }
            // A copy is taken under the lock so that main-thread removals cannot change the list
            // while it is being iterated.
            val groups = synchronized(mData) { ArrayList(mData) }
            for (recentBean in groupRecentBeans) {
                val list = ArrayList<GroupDetailsBean>()
                for (bean in groups) {
                    if (recentBean.id == bean.gid) list.add(bean)
                }
                // A recent chat is deleted only when no listed group has its id; the key is
                // "group" plus the id with no separator, so id 7 gives "group7".
                if (list.isEmpty()) DbDao.getInstance(applicationContext).deleteRecentChat("group" + recentBean.id)
            }
        } catch (e: Exception) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun groupEvent(event: GroupInfoEvent) {
        // Renames the matching row in place and redraws only that position; an unknown gid is
        // ignored.
        val bean = mData.firstMatch { event.gid == it.gid }
        if (bean != null) {
            bean.groupname = event.groupName
            adapter.notifyItemChanged(mData.indexOf(bean))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun leaveGroupEvent(event: OperatorEvent) {
        // Only type 1 with sessionType "group" removes a row, and the footer count is refreshed.
        // The local DB is left untouched here.
        if (event.type == 1 && event.sessionType == "group") {
            // 群聊
            val bean = mData.firstMatch { event.key == it.gid }
            if (bean != null) {
                synchronized(mData) { mData.remove(bean) }
                adapter.notifyDataSetChanged()
                footView.findViewById<TextView>(R.id.tvFoot).setText(mData.size.toString() + "个群聊")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

}
