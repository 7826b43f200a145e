package com.vallano.moment.module.chat.search

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.AvatarUrlHelper
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.time.TimeFormatter
import com.bumptech.glide.Glide
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.module.chat.saerchResult.SearchChatListActivity
import com.vallano.moment.widget.SpanTextView
import org.jetbrains.anko.internals.AnkoInternals

/** A friend's message to this user names this user as `to`: the chat is the sender's. */
private val MsgBean.fromPeer get() = key?.startsWith("friend") == true && from != App.userId

/** The name and avatar of the conversation a stored message belongs to. */
fun MsgBean.chatName(): String? = if (fromPeer) nickname ?: from_name else to_name ?: nickname

fun MsgBean.chatAvatar(): String? = if (fromPeer) avatar ?: from_avatar else to_avatar ?: avatar

/**
 * The messages of one conversation that contain the keyword: "data" is the first hit (its key
 * names the conversation), "tag" the keyword. A row opens the history at that message.
 */
class SearchChatResultActivity : BaseAct() {
    private val mData = ArrayList<MsgBean>()
    private lateinit var adapter: ViewHolderAdapter<MsgBean>
    private var key = ""
    private var keyword = ""

    override fun getLayoutId(): Int = R.layout.activity_search_chat_list_result

    override fun initViews() {
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(this)
    }

    override fun initData() {
        val first = intent.getParcelableExtra<MsgBean>("data") ?: return finish()
        key = first.key ?: ""
        keyword = intent.getStringExtra("tag") ?: ""
        findViewById<TextView>(R.id.tvTitle).text = first.chatName()
        adapter = object : ViewHolderAdapter<MsgBean>(this, R.layout.item_search_content, mData) {
            override fun convert(helper: SparseViewHolder?, item: MsgBean?) {
                Glide.with(this@SearchChatResultActivity).asBitmap().load(AvatarUrlHelper.buildUrl(item!!.avatar))
                    .into(helper!!.findImage(R.id.ivAvatar))
                helper.findText(R.id.tvName).text = item.nickname
                (helper.findView(R.id.tvContent) as SpanTextView).setHighlightText(item.content, keyword)
                helper.findText(R.id.tvTime).text = TimeFormatter.format(item.timestamp)
            }
        }
        findViewById<RecyclerView>(R.id.rv).adapter = adapter
        DbDao.getInstance(applicationContext).searchTextMsgs(key, keyword)?.let { mData.addAll(it) }
        adapter.notifyDataSetChanged()
    }

    override fun initListeners() {
        findViewById<TextView>(R.id.cancel).setOnClickListener { finish() }
        adapter.setOnItemClickListener { _, i ->
            AnkoInternals.internalStartActivity(this, SearchChatListActivity::class.java, arrayOf("key" to key, "data" to mData[i]))
        }
    }
}
