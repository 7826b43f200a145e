/*
 * Shows the user's collected messages as a paged list read from the local database, and either
 * opens a message's details or, in send mode, hands a chosen message back to the caller. initData
 * reads the intent extras, looks up the avatar and name of the target friend or group, registers
 * for delete events, builds the adapter and loads page 0. The adapter's load-more listener
 * advances pageIndex and appends further pages. The category and search buttons open child screens
 * with the same send context, and a picked item coming back from them is passed straight up to
 * this screen's caller. MsgDeleteEvent removes or edits rows in place while the screen is alive.
 */
package com.vallano.moment.module.user.userInfo

import android.annotation.SuppressLint
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.firstMatch
import app.dialog.SendCollectionDialog
import app.download.AvatarUrlHelper
import app.event.MsgDeleteEvent
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.time.TimeFormatter
import app.net.UrlChecker
import com.alibaba.fastjson.JSON
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.core.adapter.BaseQuickAdapter
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.module.user.userInfo.collection.CollectionDetailsActivity
import com.vallano.moment.module.user.userInfo.collection.CollectionSearchActivity
import com.vallano.moment.module.user.userInfo.collection.CollectionTypeActivity
import com.vallano.moment.widget.EmojiTextView
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 收藏
 */
class CollectionActivity : BaseAct() {
    /**
     * Taken from the "isSend" extra: when true, a tap opens a confirm dialog and returns the item
     * instead of opening details, and the flag is forwarded to every child screen.
     */
    private var isSend = false
    /**
     * The same value starts every child screen and is matched in onActivityResult, so both uses
     * must stay in step.
     */
    private var requestCode = 0
    /**
     * Avatar and display name of the friend or group resolved in initData; they stay null when the
     * extras are missing or the database has no row, and are passed to the dialog and child
     * screens.
     */
    private var avatar: String? = null
    private var name: String? = null
    /**
     * Chat kind from the "type" extra: "friend" selects a user lookup, and any other non-null
     * value selects a group lookup.
     */
    private var type: String? = null
    private lateinit var adapter: ViewHolderAdapter<MsgBean>

    /**
     * Zero-based page passed to getCollectionMsgs; page 0 replaces dataList, while higher pages
     * append to it.
     */
    private var pageIndex = 0
    private val dataList: ArrayList<MsgBean> by lazy { ArrayList() }
    /**
     * Filters passed to getCollectionMsgs together with pageIndex.
     */
    private var keyword = ""
    private var uid: String? = null

    override fun getLayoutId() = R.layout.activity_collection
    override fun initViews() {}

    override fun initData() {
        isSend = intent.getBooleanExtra("isSend", false)
        if (isSend) {
            findViewById<TextView>(R.id.tvTitle).text = "发送收藏内容"
        }
        type = intent.getStringExtra("type")
        val id = intent.getStringExtra("id")
        if (type != null && id != null) {
            if (type == "friend") {
                val user = DbDao.getInstance(applicationContext).getUserInfoByRom(id)
                if (user != null) {
                    avatar = user.avatar
                    // A non-empty remark is shown in place of the user's own name; an empty or
                    // null remark falls back to name.
                    name = if (!TextUtils.isEmpty(user.remark)) user.remark else user.name
                }
            } else {
                val groupDetailsBean = DbDao.getInstance(applicationContext).getGroupDetails(id)
                if (groupDetailsBean != null) {
                    avatar = groupDetailsBean.avatar
                    name = groupDetailsBean.groupname
                }
            }
        }

        // Registered here and unregistered in onDestroy, so onDeleteEvent receives events only
        // while this screen exists.
        EventBus.getDefault().register(this)
        adapter = object : ViewHolderAdapter<MsgBean>(this, R.layout.item_collection, dataList) {
            @SuppressLint("SetTextI18n")
            override fun convert(viewHolder: SparseViewHolder?, bean: MsgBean?) {
                viewHolder!!.findText(R.id.tvInfo)
                    .text = bean!!.nickname + "  " + TimeFormatter.format(
                    bean.timestamp
                )
                // Rows are recycled, so every optional block is hidden first and only the one
                // matching content_type is shown again; an unrecognised content_type leaves all of
                // them hidden.
                resetViews(viewHolder)
                when (bean.content_type) {
                    "txt" -> {
                        viewHolder.findView(R.id.tvContent).visibility = View.VISIBLE
                        (viewHolder.findText(R.id.tvContent) as EmojiTextView).setEmojiText(bean.content)
                    }
                    "img" -> {
                        viewHolder.findView(R.id.frameImgVideo).visibility = View.VISIBLE
                        // The picture comes from localAudioPath when it is non-empty and its built
                        // URL passes UrlChecker, and otherwise from content; either value goes
                        // through AvatarUrlHelper.buildUrl.
                        Glide.with(this@CollectionActivity)
                            .applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.drawable_default_empty).error(R.drawable.drawable_default_empty))
                            .load(
                                AvatarUrlHelper.buildUrl(
                                    if (!TextUtils.isEmpty(bean.localAudioPath) && UrlChecker.isUrl(
                                            AvatarUrlHelper.buildUrl(bean.localAudioPath)
                                        )
                                    ) bean.localAudioPath else bean.content
                                )
                            )
                            .into(viewHolder.findImage(R.id.ivContent))
                    }
                    "video" -> {
                        viewHolder.findView(R.id.frameImgVideo).visibility = View.VISIBLE
                        // For videos, remark holds the preview image path, and the play icon and
                        // overlay mark the row as a video.
                        Glide.with(this@CollectionActivity)
                            .applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.drawable_default_empty).error(R.drawable.drawable_default_empty))
                            .load(AvatarUrlHelper.buildUrl(bean.remark))
                            .into(viewHolder.findImage(R.id.ivContent))
                        viewHolder.findView(R.id.ivPlay).visibility = View.VISIBLE
                        viewHolder.findView(R.id.viewLayerVideo).visibility = View.VISIBLE
                    }
                    "file" -> {
                        viewHolder.findView(R.id.relativeFile).visibility = View.VISIBLE
                        // For files, remark is a JSON object: fileName and fileSize are shown as
                        // stored, and fileType picks the icon, with icon_undefine for any value
                        // not listed.
                        val jsonObject = JSON.parseObject(bean.remark)
                        viewHolder.findText(R.id.tvFileName).text = "" + jsonObject["fileName"]
                        viewHolder.findText(R.id.tvFileSize).text = "" + jsonObject["fileSize"]
                        val ivType = viewHolder.findImage(R.id.ivType)
                        ivType.setImageResource(
                            when (jsonObject["fileType"]) {
                                "word" -> R.mipmap.icon_word
                                "excel" -> R.mipmap.icon_excel
                                "ppt" -> R.mipmap.icon_ppt
                                "pdf" -> R.mipmap.icon_pdf
                                "zip" -> R.mipmap.icon_zip
                                "txt" -> R.mipmap.icon_txt
                                else -> R.mipmap.icon_undefine
                            }
                        )
                    }
                    "voice" -> {
                        viewHolder.findView(R.id.linearAudio).visibility = View.VISIBLE
                        // remark holds the length in seconds as text: "5" is padded to "00:05",
                        // "12" shows as "00:12", and a null or empty remark shows "00:01".
                        viewHolder.findText(R.id.tvTime).text =
                            if (bean.remark == null || bean.remark.isEmpty()) "00:01" else "00:" + if (bean.remark.length == 1) "0" + bean.remark else bean.remark
                    }
                }
            }

            private fun resetViews(viewHolder: SparseViewHolder) {
                viewHolder.findView(R.id.frameImgVideo).visibility = View.GONE
                viewHolder.findView(R.id.tvContent).visibility = View.GONE
                viewHolder.findView(R.id.linearAudio).visibility = View.GONE
                viewHolder.findView(R.id.relativeFile).visibility = View.GONE
                viewHolder.findView(R.id.ivPlay).visibility = View.GONE
                viewHolder.findView(R.id.viewLayerVideo).visibility = View.GONE
            }
        }
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // The inflated footer drives load-more; starting in EMPTY keeps it idle until
        // loadCollections decides whether another page may be fetched.
        adapter.setLoadMoreView(
            recyclerView,
            recyclerView.layoutManager,
            LayoutInflater.from(this).inflate(R.layout.view_loadmore, recyclerView, false)
        )
        adapter.setLoadState(BaseQuickAdapter.ELoadState.EMPTY)
        loadCollections()
    }


    override fun initListeners() {
        findViewById<TextView>(R.id.tvTxt).setOnClickListener { v -> openTextCollection(v) }
        findViewById<TextView>(R.id.tvImg).setOnClickListener { v -> openImageCollection(v) }
        findViewById<TextView>(R.id.tvVoice).setOnClickListener { v -> openVoiceCollection(v) }
        findViewById<TextView>(R.id.tvFile).setOnClickListener { v -> openFileCollection(v) }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { v -> closeActivity(v) }
        adapter.setOnItemClickListener { v, position -> handleItemClick(v, position) }
        adapter.setOnLoadMoreListener { loadNextPage() }
        findViewById<ImageView>(R.id.ivSearch).setOnClickListener { v -> openSearch(v) }
    }

    /**
     * A null result leaves the list and the load state untouched. Otherwise the footer is hidden,
     * and the page replaces or extends dataList. Only a page of 20 or more rows sets READY again,
     * so a page of 13 rows ends paging.
     */
    private fun loadCollections() {
        val collections = DbDao.getInstance(applicationContext).getCollectionMsgs(keyword, uid, pageIndex)
        if (collections != null) {
            adapter.setLoadState(BaseQuickAdapter.ELoadState.GONE)
            val temp = collections.map { it.bean }
            if (pageIndex == 0) dataList.clear()
            dataList.addAll(temp)
            adapter.notifyDataSetChanged()
            // 满一页时允许继续加载
            if (temp.size >= 20) adapter.setLoadState(BaseQuickAdapter.ELoadState.READY)
        }
        // This runs after every load, so the empty layout also appears when the first page comes
        // back null.
        if (dataList.isEmpty()) {
            findViewById<TransLayout>(R.id.transLayout).showEmpty()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An OK result with data under the matching request code means a child screen picked an
        // item; its intent becomes this screen's result and the screen closes, so the pick reaches
        // the original caller.
        if (resultCode == RESULT_OK && this.requestCode == requestCode && data != null) {
            setResult(RESULT_OK, data)
            finish()
        }
    }

    private fun openSearch(v: View) {
        // Search receives the chat kind as "type", while the category screens below receive it as
        // "typeChat" because their "type" carries the content kind.
        AnkoInternals.internalStartActivityForResult(
            this,
            CollectionSearchActivity::class.java,
            requestCode,
            arrayOf("isSend" to isSend, "avatar" to avatar, "name" to name, "type" to type)
        )
    }

    private fun closeActivity(v: View) {
        finish()
    }

    /**
     * The four category buttons open the same screen and differ only in the content kind they
     * pass: "file", "voice", "img" or "txt".
     */
    private fun openFileCollection(v: View) {
        AnkoInternals.internalStartActivityForResult(
            this,
            CollectionTypeActivity::class.java,
            requestCode,
            arrayOf("type" to "file", "isSend" to isSend, "avatar" to avatar, "name" to name, "typeChat" to type)
        )
    }

    private fun openVoiceCollection(v: View) {
        AnkoInternals.internalStartActivityForResult(
            this,
            CollectionTypeActivity::class.java,
            requestCode,
            arrayOf("type" to "voice", "isSend" to isSend, "avatar" to avatar, "name" to name, "typeChat" to type)
        )
    }

    private fun openImageCollection(v: View) {
        AnkoInternals.internalStartActivityForResult(
            this,
            CollectionTypeActivity::class.java,
            requestCode,
            arrayOf("type" to "img", "isSend" to isSend, "avatar" to avatar, "name" to name, "typeChat" to type)
        )
    }

    private fun openTextCollection(v: View) {
        AnkoInternals.internalStartActivityForResult(
            this,
            CollectionTypeActivity::class.java,
            requestCode,
            arrayOf("type" to "txt", "isSend" to isSend, "avatar" to avatar, "name" to name, "typeChat" to type)
        )
    }

    private fun returnSelectedItem(position: Int, v: View) {
        // The clicked message is returned under "data"; it is cast to Parcelable so putExtra
        // accepts it.
        setResult(RESULT_OK, Intent().putExtra("data", dataList[position] as android.os.Parcelable))
        finish()
    }

    /**
     * Advancing pageIndex before loading makes loadCollections append to the list instead of
     * replacing it.
     */
    private fun loadNextPage() {
        pageIndex++
        loadCollections()
    }

    private fun handleItemClick(convertView: View, position: Int) {
        // In send mode the dialog shows the item with the target's avatar and name, and confirming
        // returns the item. Otherwise the item opens in the details screen.
        if (isSend) {
            SendCollectionDialog(this)
                .setData(dataList[position], avatar, name, type)
                .setOnConfirmListener { returnSelectedItem(position, it) }
                .show()
        } else {
            AnkoInternals.internalStartActivity(
                this,
                CollectionDetailsActivity::class.java,
                arrayOf("data" to dataList[position])
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteEvent(event: MsgDeleteEvent) {
        // Only the first bean whose mid matches is changed. Event type 0 removes it and redraws
        // the whole list; any other type replaces its content and redraws just that row.
        val msgBean: MsgBean? = dataList.firstMatch { it.mid == event.mid }
        if (msgBean != null) {
            if (event.type == 0) {
                dataList.remove(msgBean)
                adapter.notifyDataSetChanged()
            } else {
                msgBean.content = event.content
                adapter.notifyItemChanged(dataList.indexOf(msgBean))
            }
        }
        // This check runs even when nothing matched, so a delete that empties the list shows the
        // empty layout.
        if (dataList.isEmpty()) findViewById<TransLayout>(R.id.transLayout).showEmpty()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
