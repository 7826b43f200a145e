/*
 * Shows one chat's image and video messages as a four-column grid of thumbnails, grouped under
 * time headers. initData builds the adapter over the images list and calls loadImages. loadImages
 * reads the media messages for the key extra from DbDao, sets each one's formatted time as its
 * section title, appends them and scrolls to the last one. Tapping a thumbnail opens
 * MediaShowPicActivity at the matching index counted from the end. imageAdapter is lateinit and
 * set in initData, so initListeners needs initData to have run first.
 */
package com.vallano.moment.module.chat.chatHistory

import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import app.download.AvatarUrlHelper
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.TimeUtil
import app.ui.SectionDecoration
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.module.other.MediaShowPicActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.startActivity
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vallano.moment.widget.TransLayout

class SearchImageActivity : BaseAct() {
    private val ivBack by lazy { findViewById<ImageView>(R.id.ivBack) }
    private val tvTitle by lazy { findViewById<TextView>(R.id.tvTitle) }
    private val swipeRLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.swipeRLayout) }
    private val rvSearchResults by lazy { findViewById<RecyclerView>(R.id.rvSearchResults) }
    private val transLayout by lazy { findViewById<TransLayout>(R.id.transLayout) }

    private val images by lazy { arrayListOf<MsgBean>() }

    /** 图片列表适配器 **/
    private lateinit var imageAdapter: ViewHolderAdapter<MsgBean>

    private var chatKey: String? = null

    override fun initListeners() {
        ivBack.setOnClickListener { finish() }
        // The viewer index counts from the end of the list. With 10 items, position 0 becomes
        // index 9 and position 9 becomes index 0.
        imageAdapter.setOnItemClickListener { _, position ->
            startActivity<MediaShowPicActivity>(
                "key" to chatKey,
                "index" to images.size - position - 1)
            overridePendingTransition(R.anim.act_enter_alpha, 0)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_normal_recycler

    override fun initViews() {
        rvSearchResults.layoutManager = GridLayoutManager(this, 4)
        swipeRLayout.isEnabled = false
    }

    override fun initData() {
        tvTitle.text = "图片和视频"
        chatKey = intent.getStringExtra("key")
        imageAdapter = object : ViewHolderAdapter<MsgBean>(this, R.layout.item_album_history, images) {
            override fun convert(helper: SparseViewHolder, item: MsgBean) {
                // Videos load their thumbnail from remark, and other messages load it from
                // content. The request is sized to 120 and center-cropped.
                Glide.with(this@SearchImageActivity)
                    .applyDefaultRequestOptions(RequestOptions().override(120).centerCrop())
                    .asBitmap()
                    .load(AvatarUrlHelper.buildUrl(if (item.content_type == "video")
                        item.remark else item.content))
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(helper.findImage(R.id.iv_album))
                helper.findView(R.id.ivVideo).isVisible = item.content_type == "video"
            }
        }
        rvSearchResults.adapter = imageAdapter
        rvSearchResults.addItemDecoration(object : SectionDecoration(this) {
            override fun getSectionTitle(position: Int): String? {
                // A position outside the list gives a null title instead of throwing.
                return try {
                    images[position].groupname
                } catch (e: Exception) {
                    null
                }
            }
        })
        loadImages(0)
    }

    /**
     * 加载消息记录
     */
    fun loadImages(page: Int) {
        // Without a key nothing is read, and the list stays empty.
        if (chatKey != null) {
            DbDao.getInstance(this).getMediaMsgs(chatKey!!)?.apply {
                forEach {
                    // timestamp is in seconds and is multiplied into milliseconds before
                    // formatting, so 1500 becomes 1500000. The result is the section title, and
                    // items with equal text share a header.
                    it.groupname = TimeUtil.formatTime(it.timestamp * 1000L)
                }
                // Results are added after any earlier ones rather than replacing them. The grid
                // then jumps to the last item.
                images.addAll(this)
                imageAdapter.notifyDataSetChanged()
                rvSearchResults.scrollToPosition(size - 1)
            }
        }
        // The empty view appears when there was no key or the query found nothing.
        if (images.isEmpty()) {
            transLayout.showEmpty()
        }
    }
}
