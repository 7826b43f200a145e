/*
 * Lists chat messages queried from the local database by a search key and a member uid, shown page
 * by page in a RecyclerView. initData reads both values from the intent, builds the adapter over
 * the shared messages list and starts the first load. The load-more listener then advances page
 * and lastId before loading again. Each result page is appended to messages, and the adapter's
 * load state decides whether more pages are requested. Tapping a row opens SearchChatListActivity
 * with the key and that message.
 */
package com.vallano.moment.module.chat.chatHistory

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.res.ResourceIds
import app.download.AvatarUrlHelper
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.time.TimeFormatter
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.core.adapter.BaseQuickAdapter
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.module.chat.saerchResult.SearchChatListActivity
import com.vallano.moment.widget.SpanTextView
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.Glide
import org.greenrobot.greendao.rx.RxQuery
import org.jetbrains.anko.startActivity
import rx.android.schedulers.AndroidSchedulers

class SearchChatByMemberActivity : BaseAct() {
    /**
     * Null for the first query. Before each later page it holds the id of the last loaded message
     * and is passed to queryFriendMsgPage along with page.
     */
    private var lastId: Long? = null
    lateinit var adapter: ViewHolderAdapter<MsgBean>

    lateinit var key: String

    lateinit var uid: String
    /**
     * Page number passed to the query; it starts at 0 and goes up by one on each load-more event.
     */
    private var page = 0
    val messages: ArrayList<MsgBean> by lazy {
        ArrayList<MsgBean>()
    }

    /**
     * adapter is lateinit and assigned in initData, so initData must have run before these
     * listeners are attached.
     */
    override fun initListeners() {
        findViewById<ImageView>(ResourceIds.backButton).setOnClickListener { finish() }
        this.adapter.setOnItemClickListener { _, i ->
            startActivity<SearchChatListActivity>("key" to key, "data" to messages[i])
        }
        this.adapter.setOnLoadMoreListener {
            page++
            lastId = messages[messages.size - 1].id
            loadMessages(0)
        }
    }

    override fun initViews() {
        findViewById<TextView>(ResourceIds.titleText).setText("按群成员查找")
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh).let { swipeRefreshLayout ->
            swipeRefreshLayout.setEnabled(false)
            swipeRefreshLayout

        }
        findViewById<RecyclerView>(ResourceIds.recyclerView).let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(this@SearchChatByMemberActivity)
            recyclerView

        }
    }

    /**
     * Builds the query from key, uid, page and lastId. If a query is returned, it appends the
     * results and updates the load state when they arrive.
     */
    fun loadMessages(offset: Int) {
        val query: RxQuery<MsgBean>? =
            DbDao.getInstance(this@SearchChatByMemberActivity).queryFriendMsgPage(key, uid, page, lastId)
        // Results are observed on the main thread because the callback updates the adapter and
        // views.
        query?.list()?.observeOn(AndroidSchedulers.mainThread())?.subscribe { list ->
            messages.addAll(list)
            adapter.notifyDataSetChanged()
            // A page shorter than 20 items means there is nothing more to load
            adapter.setLoadState(
                if (list.size < 20) BaseQuickAdapter.ELoadState.EMPTY else BaseQuickAdapter.ELoadState.READY
            )
            // Checked after appending, so the empty view appears only when no page has returned
            // any message.
            if (messages.isEmpty()) {
                findViewById<TransLayout>(ResourceIds.transLayout).showEmpty()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_normal_recycler
    }

    override fun initData() {
        // Both extras must be present: a null from getStringExtra fails when it is assigned to
        // these non-null String variables.
        val keyExtra: String = intent.getStringExtra("key")
        this.key = keyExtra
        val uidExtra: String = intent.getStringExtra("uid")
        this.uid = uidExtra
        // The adapter is built over messages, which loadMessages appends to before calling
        // notifyDataSetChanged.
        this.adapter = object : ViewHolderAdapter<MsgBean>(this, R.layout.item_search_content, this.messages) {
            override fun convert(holder: SparseViewHolder?, item: MsgBean?) {
                Glide.with(this@SearchChatByMemberActivity).asBitmap()
                    .load(AvatarUrlHelper.buildUrl(item!!.avatar))
                    .into(holder!!.findImage(R.id.ivAvatar))
                holder.findText(R.id.tvName).text = item.nickname
                holder.findText(R.id.tvContent).text = ""
                val contentView = holder.findText(R.id.tvContent) as SpanTextView
                // Media types show a bracketed placeholder label instead of their content, and an
                // empty string goes in as the second argument. For example, content_type "voice"
                // shows "[语音]", while any unlisted type shows item.content.
                contentView.setHighlightText(
                    when (item.content_type) {
                        "img" -> "[图片]"
                        "file" -> "[文件]"
                        "video" -> "[视频]"
                        "voice" -> "[语音]"
                        else -> item.content
                    }, ""
                )
                holder.findText(R.id.tvTime).text = TimeFormatter.format(item.timestamp)
            }
        }
        findViewById<RecyclerView>(ResourceIds.recyclerView).let {
            it.adapter = this.adapter
            // The load-more footer is inflated against the RecyclerView without being attached,
            // then registered with the adapter together with the layout manager.
            this.adapter.setLoadMoreView(
                it,
                it.layoutManager,
                LayoutInflater.from(this)
                    .inflate(R.layout.view_loadmore, it, false)
            )
            it
        }.let { recyclerView ->
            this.adapter.setLoadState(BaseQuickAdapter.ELoadState.EMPTY)
            recyclerView

        }
        // The first load uses page 0 and a null lastId.
        loadMessages(0)
    }
}
