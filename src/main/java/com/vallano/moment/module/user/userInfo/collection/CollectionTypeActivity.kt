/*
 * Lists collected messages of one content category, chosen by the "type" extra, and renders each
 * row according to its content_type. initData reads the extras, sets the title and query filters,
 * builds the adapter and loads page 0. initListeners needs that adapter, so initData must have run
 * first. The load-more callback advances pageIndex and appends the next page to the same list.
 * MsgDeleteEvent posts from EventBus remove or edit rows in place, and row clicks open the details
 * screen or, in send mode, return the picked message.
 */
package com.vallano.moment.module.user.userInfo.collection

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.core.adapter.BaseQuickAdapter
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import com.vallano.moment.db.DbDao
import app.dialog.SendCollectionDialog
import com.vallano.moment.entity.msg.MsgBean
import app.event.MsgDeleteEvent
import app.chat.firstMatch
import app.download.AvatarUrlHelper
import app.media2.time.TimeFormatter
import com.vallano.moment.widget.EmojiTextView
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class CollectionTypeActivity : BaseAct() {

    /**
     * Content category passed to the collection query; stays null if the "type" extra matches none
     * of the handled values.
     */
    private var contentType: String? = null
    /**
     * Zero-based page number; at 0 a load replaces the list, higher values append.
     */
    private var pageIndex: Int = 0
    /**
     * Extra sub-type handed to the query alongside contentType; only the "img" category sets it,
     * to "video".
     */
    private var mediaSubType: String? = null
    private var isSendMode: Boolean = false
    private var avatarUrl: String? = null
    private var chatName: String? = null
    private var chatType: String? = null
    private val msgList: ArrayList<MsgBean> by lazy { arrayListOf() }
    private lateinit var adapter: ViewHolderAdapter<MsgBean>

    override fun getLayoutId() = R.layout.activity_collection

    override fun initViews() {
        findViewById<ImageView>(R.id.ivClose).visibility = View.GONE
        findViewById<LinearLayout>(R.id.frameTitleBar).visibility = View.GONE
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.menu).setOnClickListener {
            finish()
        }
        // The page is advanced before loading, so loadData requests the following page.
        adapter.setOnLoadMoreListener {
            pageIndex++
            this.loadData()
        }

        adapter.setOnItemClickListener { view, position ->
            if (isSendMode)
                SendCollectionDialog(this)
                    .setData(msgList[position], avatarUrl, chatName, chatType)
                    .setOnSelectListener { _ ->
                        setResult(Activity.RESULT_OK, Intent().putExtra("data", msgList[position] as android.os.Parcelable))
                        finish()
                    }
                    .show()
            else startActivity<CollectionDetailsActivity>(
                "data" to msgList[position]
            )
        }
    }

    /**
     * Queries one page and merges it into msgList; a null result leaves the list and the load
     * state untouched.
     */
    private fun loadData() {
        DbDao.getInstance(applicationContext).getCollectionMsgs(contentType, mediaSubType, pageIndex)
            ?.also {
                // The footer is hidden first and re-armed below only when this page looks full.
                adapter.setLoadState(BaseQuickAdapter.ELoadState.GONE)
                val beanList = it.map { it.bean }
                // the first page replaces what is shown
                if (pageIndex == 0)
                    msgList.clear()
                msgList.addAll(beanList)
                adapter.notifyDataSetChanged()
                // A page of 20 or more rows may have a successor, so loading more is enabled. For
                // example, 20 rows gives READY, while 7 rows leaves GONE and no further page is
                // requested.
                if (beanList.size >= 20)
                    adapter.setLoadState(BaseQuickAdapter.ELoadState.READY)
                // Checks the whole list rather than this page, so the empty view appears only when
                // nothing at all was found.
                if (msgList.size == 0)
                    findViewById<TransLayout>(R.id.trans_layout).showEmpty()
            }
    }

    /**
     * Delivered on the main thread, so the adapter can be notified directly; a mid not in this
     * list is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onDeleteEvent(event: MsgDeleteEvent) {
        this.msgList.firstMatch { it.mid == event.mid }?.also {
            // type 0: the message was deleted, otherwise its content changed
            if (event.type == 0) {
                msgList.remove(it)
                adapter.notifyDataSetChanged()
            } else {
                it.content = event.content
                // indexOf finds the same object that was just edited, so only that row is rebound.
                adapter.notifyItemChanged(msgList.indexOf(it))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initData, so the destroyed activity stops receiving
        // delete events.
        EventBus.getDefault().unregister(this)
    }


    override fun initData() {
        EventBus.getDefault().register(this)
        isSendMode = intent.getBooleanExtra("isSend", false)
        if (isSendMode) findViewById<TextView>(R.id.tvTitle).text = "发送收藏的内容"
        // The extra keys differ from the search screen: the chat type comes from "typeChat", while
        // "type" selects the content category.
        chatType = intent.getStringExtra("typeChat")
        avatarUrl = intent.getStringExtra("avatar")
        chatName = intent.getStringExtra("name")
        when (intent.getStringExtra("type")) {
            "img" -> {
                this.contentType = "img"
                this.mediaSubType = "video"
                findViewById<TextView>(R.id.tvTitle).text = "图片和视频"
            }
            "txt" -> {
                this.contentType = "txt"
                findViewById<TextView>(R.id.tvTitle).text = "文字"
            }
            "file" -> {
                this.contentType = "file"
                findViewById<TextView>(R.id.tvTitle).text = "文件"
            }
            "voice" -> {
                this.contentType = "voice"
                findViewById<TextView>(R.id.tvTitle).text = "语音"

            }
        }
        // Binds a row by first hiding every content section, then showing only the one that
        // matches content_type; a type outside the handled cases shows just the info line.
        adapter = object :
            ViewHolderAdapter<MsgBean>(this, R.layout.item_collection, msgList) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: SparseViewHolder, msg: MsgBean) {
                holder.findText(R.id.tvInfo).text =
                    msg.nickname + "  " + TimeFormatter.format(msg.timestamp)
                resetItemViews(holder)

                when (msg.content_type) {
                    "img" -> {
                        holder.findView(R.id.frameImgVideo).visibility = View.VISIBLE
                        Glide.with(this@CollectionTypeActivity).applyDefaultRequestOptions(
                            RequestOptions().placeholder(R.drawable.drawable_default_empty)
                                .error(R.drawable.drawable_default_empty)
                        ).load(
                            AvatarUrlHelper.buildUrl(
                                msg.content
                            )
                        ).into(holder.findImage(R.id.ivContent))
                    }
                    "txt" -> {
                        holder.findView(R.id.tvContent).visibility = View.VISIBLE
                        (holder.findText(R.id.tvContent) as EmojiTextView).setEmojiText(msg.content)
                    }
                    "file" -> {
                        holder.findView(R.id.relativeFile).visibility = View.VISIBLE
                        // File rows keep their metadata as JSON in remark under the fileName,
                        // fileSize and fileType keys; an unrecognised fileType falls back to
                        // icon_undefine.
                        val jsonObj = JSON.parseObject(msg.remark)
                        holder.findText(R.id.tvFileName).text = "${jsonObj.get("fileName")}"
                        holder.findText(R.id.tvFileSize).text = "${jsonObj.get("fileSize")}"
                        holder.findImage(R.id.ivType).setImageResource(when (jsonObj.get("fileType")) {
                            "word" -> R.mipmap.icon_word
                            "excel" -> R.mipmap.icon_excel
                            "ppt" -> R.mipmap.icon_ppt
                            "pdf" -> R.mipmap.icon_pdf
                            "zip" -> R.mipmap.icon_zip
                            "txt" -> R.mipmap.icon_txt
                            else -> R.mipmap.icon_undefine
                        })
                    }
                    "video" -> {
                        // Video rows load their thumbnail from remark rather than from content,
                        // and show the play icon and the shading layer over it.
                        holder.findView(R.id.frameImgVideo).visibility = View.VISIBLE
                        Glide.with(this@CollectionTypeActivity).applyDefaultRequestOptions(
                            RequestOptions().placeholder(R.drawable.drawable_default_empty)
                                .error(R.drawable.drawable_default_empty)
                        ).load(
                            AvatarUrlHelper.buildUrl(msg.remark)
                        ).into(holder.findImage(R.id.ivContent))
                        holder.findView(R.id.ivPlay).visibility = View.VISIBLE
                        holder.findView(R.id.viewLayerVideo).visibility = View.VISIBLE
                    }
                    "voice" -> {
                        holder.findView(R.id.linearAudio).visibility = View.VISIBLE
                        // Remark holds the clip's seconds: "5" becomes 00:05, "12" becomes 00:12,
                        // and a null or empty remark shows 00:01.
                        holder.findText(R.id.tvTime).text =
                            if (msg.remark.isNullOrEmpty()) "00:01" else "00:" + if (msg.remark.length == 1) "0" + msg.remark else msg.remark
                    }
                }
            }

            // Needed because row views are recycled; without it, a section shown for an earlier
            // message type would stay visible on the new row.
            private fun resetItemViews(holder: SparseViewHolder) {
                holder.findView(R.id.frameImgVideo).visibility = View.GONE
                holder.findView(R.id.tvContent).visibility = View.GONE
                holder.findView(R.id.linearAudio).visibility = View.GONE
                holder.findView(R.id.relativeFile).visibility = View.GONE
                holder.findView(R.id.ivPlay).visibility = View.GONE
                holder.findView(R.id.viewLayerVideo).visibility = View.GONE
            }
        }
        findViewById<RecyclerView>(R.id.rvData).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvData).adapter = adapter
        // The footer is inflated with rvData as parent only for its layout params; attachToRoot is
        // false.
        adapter.setLoadMoreView(
            findViewById(R.id.rvData),
            findViewById<RecyclerView>(R.id.rvData).layoutManager,
            LayoutInflater.from(this)
                .inflate(R.layout.view_loadmore, findViewById(R.id.rvData), false)
        )
        // The footer starts in EMPTY before the first page; once a page arrives, loadData moves it
        // to GONE or READY.
        adapter.setLoadState(BaseQuickAdapter.ELoadState.EMPTY)
        loadData()
    }

}
