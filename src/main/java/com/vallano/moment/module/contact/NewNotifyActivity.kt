/*
 * Shows the user's incoming friend requests as a paged list, 20 per request from
 * apply_friend_lists, with pull-to-refresh, load-more and a retry button that all go through
 * loadData. The page field is shared by those paths: refresh resets it to 1, load-more raises it
 * before the request, and a failed later page lowers it again. A first-page success replaces the
 * list and zeroes a stored per-user request count, while later pages are appended. OperatorEvent
 * posts of type 5 or 6 change an entry's state in place, and a static instance exposes the live
 * screen between initData and onDestroy.
 */
package com.vallano.moment.module.contact

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.chat.firstMatch
import app.download.AvatarUrlHelper
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.MediaHelper
import app.media2.PrefsUtil
import app.media2.time.TimeFormatter
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.event.OperatorEvent
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.core.adapter.BaseQuickAdapter
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.entity.user.FriendsRequestData
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

class NewNotifyActivity : BaseAct() {

    /**
     * Created in initData; initListeners and loadData both use it, so they need initData to have
     * run first or the lateinit access throws.
     */
    private lateinit var adapter: ViewHolderAdapter<ExtUserBean>
    private val mData by lazy { ArrayList<ExtUserBean>() }
    /**
     * One-based page number sent with each request; it always names the page of the request in
     * flight or the last one loaded.
     */
    private var page = 1
    override fun getLayoutId(): Int {
        return R.layout.activity_normal_recycler
    }


    override fun initListeners() {
        findViewById<ImageView>(R.id.ivTopBack).setOnClickListener(::onBackClick)
        adapter.setOnItemClickListener { view, position ->
            onItemClick(view, position)
        }
        findViewById<TransLayout>(R.id.viewTrans).findViewById<View>(R.id.tvRetry)
            .setOnClickListener(::onRetryClick)
        findViewById<SwipeRefreshLayout>(R.id.vRefresh).setOnRefreshListener(::onRefreshData)

        adapter.setOnLoadMoreListener {
            onLoadMore()
        }
    }

    override fun initViews() {
        findViewById<TextView>(R.id.tvTopText).text = "新的朋友"
        findViewById<RecyclerView>(R.id.rvRecycler).layoutManager = LinearLayoutManager(this)
        findViewById<TransLayout>(R.id.viewTrans).showContent()
        findViewById<ConstraintLayout>(R.id.clTopBar).setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorDividing
            )
        )
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Closes any open UserDetailsActivity before starting a new one, so only one detail screen
     * stays up. The request id goes along only while the entry is still pending; for example, an
     * entry with operation "agree" sends an empty nid, so the detail screen gets no request to act
     * on.
     */
    private fun onItemClick(view: View, position: Int) {
        UserDetailsActivity.activity?.finish()
        AnkoInternals.internalStartActivity(
            this,
            UserDetailsActivity::class.java,
            arrayOf(
                "type" to 2,
                "uid" to mData[position].uid,
                "nid" to if (mData[position].operation != "agree" && mData[position].operation != "refuse") mData[position].nid else "",
                "msg" to mData[position].msg,
            )
        )
    }

    private fun onRetryClick(view: View) {
        loadData(0)
    }

    /**
     * Going back to page 1 makes the success path clear the list instead of appending to it.
     */
    private fun onRefreshData() {
        page = 1
        loadData(0)
    }


    /**
     * The page is raised before the request; onError lowers it again so a failed page can be
     * fetched again.
     */
    private fun onLoadMore() {
        ++page
        loadData(0)
    }

    /**
     * Registers for events and publishes the instance here, and onDestroy undoes both.
     */
    override fun initData() {
        EventBus.getDefault().register(this)
        instance = this
        adapter =
            object : ViewHolderAdapter<ExtUserBean>(this, R.layout.item_new_friends, mData) {
                override fun convert(helper: SparseViewHolder, item: ExtUserBean?) {
                    Glide.with(this@NewNotifyActivity)
                        .asBitmap()
                        .load(AvatarUrlHelper.buildUrl(item!!.avatar))
                        .apply(
                            RequestOptions()
                                .placeholder(R.mipmap.icon_default_avatar)
                                .error(R.mipmap.icon_default_avatar)
                        )
                        .into(helper.findImage(R.id.ivAvatar))

                    helper.findText(R.id.tvName).text = item.nickname
                    // The timestamp is narrowed to Int before it is formatted.
                    helper.findText(R.id.tv_Apply).text = TimeFormatter.format(item.timestamp.toInt())
                    helper.findText(R.id.tv_Time).text = item.msg

                    // Colour and label follow the operation: "agree" and "refuse" each get their
                    // own pair, and any other value, null included, counts as pending.
                    helper.findText(R.id.tvStatus).text =
                        if (item.operation == "agree") {
                            helper.findText(R.id.tvStatus)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        this@NewNotifyActivity,
                                        R.color.color_edit_hint
                                    )
                                )
                            "已添加"
                        } else if (item.operation == "refuse") {
                            helper.findText(R.id.tvStatus)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        this@NewNotifyActivity,
                                        R.color.colorFF433B
                                    )
                                )
                            "已拒绝"
                        } else {
                            helper.findText(R.id.tvStatus)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        this@NewNotifyActivity,
                                        R.color.color_blue_text
                                    )
                                )
                            "待处理"

                        }
                }
            }
        findViewById<RecyclerView>(R.id.rvRecycler).adapter = adapter
        adapter.setLoadMoreView(
            findViewById(R.id.rvRecycler),
            findViewById<RecyclerView>(R.id.rvRecycler).layoutManager,
            LayoutInflater.from(this).inflate(
                R.layout.view_loadmore,
                findViewById(R.id.rvRecycler),
                false
            )
        )
        // Load-more stays off until the first page reports a full result.
        adapter.setLoadState(BaseQuickAdapter.ELoadState.EMPTY)
        // Initial Load
        loadData(0)
    }

    // Only type 0 issues a request
    fun loadData(type: Int) {
        if (type == 0) {
            HttpHelper.getInActivity(
                this,
                "apply_friend_lists?limit=20&page=" + page,
                FriendsRequestData::class.java,
                object : ResponseCallback {
                    override fun onError(httpError: Any?) {
                        findViewById<SwipeRefreshLayout>(R.id.vRefresh).isRefreshing = false
                        showToast(ResponseUtils.getMessage(httpError))
                        // The error view replaces the list only when there is no network; for
                        // other failures the current rows stay and only the toast appears.
                        if (!MediaHelper.isNetworkAvailable(this@NewNotifyActivity)) {
                            findViewById<TransLayout>(R.id.viewTrans).showError()
                        }
                        // For example, if page 3 fails, page goes back to 2 and load-more is
                        // re-armed, so the next scroll asks for page 3 again. A failure on page 1
                        // leaves page unchanged.
                        if (page > 1) {
                            --page
                            adapter.setLoadState(BaseQuickAdapter.ELoadState.READY)
                        }
                    }

                    override fun onSuccess(response: Any?) {
                        findViewById<SwipeRefreshLayout>(R.id.vRefresh).isRefreshing = false
                        val data = response as FriendsRequestData
                        val d: MutableList<ExtUserBean>? = data.data
                        if (d != null) {
                            // The first page replaces everything and resets the stored count kept
                            // under "applyFriendCount" plus the current user id.
                            if (page == 1) {
                                mData.clear()
                                PrefsUtil.putInt(
                                    this@NewNotifyActivity,
                                    "applyFriendCount" + App.userId,
                                    0
                                )
                            }
                            mData.addAll(d)
                            adapter.notifyDataSetChanged()
                            // A full page means more may follow. For example, 20 rows sets READY,
                            // while 7 rows sets EMPTY and stops load-more.
                            adapter.setLoadState(if (d.size >= 20) BaseQuickAdapter.ELoadState.READY else BaseQuickAdapter.ELoadState.EMPTY)
                        }
                        // A null list stops load-more but keeps the rows already shown.
                        if (data.data == null) {
                            adapter.setLoadState(BaseQuickAdapter.ELoadState.EMPTY)
                        }
                        if (mData.isEmpty()) {
                            findViewById<TransLayout>(R.id.viewTrans).showEmpty()
                        } else {
                            findViewById<TransLayout>(R.id.viewTrans).showContent()
                        }
                    }
                })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun operatorEvent(event: OperatorEvent) {
        // Type 5 marks the first entry whose uid equals the event key as refused, and type 6 marks
        // it as agreed. Clearing nid ends the pending state, so the status turns final and a later
        // click sends no request id.
        if (event.type == 5 || event.type == 6) {
            val friends = mData.firstMatch { event.key == it.uid }
            if (friends != null) {
                friends.nid = null
                friends.operation = if (event.type == 5) "refuse" else "agree"
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Static handle to the live screen, set in initData and cleared in onDestroy, so getActivity
     * returns null before creation and after destruction.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: NewNotifyActivity? = null

        fun getActivity(): NewNotifyActivity? {
            return if (instance != null) instance else null
        }
    }
}
