/*
 * Lists chat-history messages that carry files matching a search key, reads them from the local
 * database, groups them under date section headers and opens or downloads a file when a row is
 * tapped. initViews shows the empty state first. initData reads the "key" extra, builds the
 * adapter and section decoration, and calls loadData. loadData fills mData, the one list shared by
 * the adapter, the decoration and the click listener. initListeners reads the lateinit adapter, so
 * it must run after initData or it throws.
 */
package com.vallano.moment.module.chat.chatHistory

import android.os.Environment
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vallano.moment.R
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import app.ui.SectionDecoration
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.module.chat.FileBrowserActivity
import app.download.AvatarUrlHelper
import app.download2.DownloadPool
import app.media2.MediaHelper
import app.media2.TimeUtil
import app.media2.time.TimeFormatter
import com.vallano.moment.widget.TransLayout
import java.io.File
import org.jetbrains.anko.internals.AnkoInternals
import com.alibaba.fastjson.JSON
import rx.android.schedulers.AndroidSchedulers
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class SearchFilesActivity : BaseAct() {
    private lateinit var adapter: ViewHolderAdapter<MsgBean>
    private var searchKey: String? = null  // 搜索内容
    /**
     * Rows are only ever appended to this list, and a row's index is the adapter position used by
     * the decoration and the click handler.
     */
    private val mData: ArrayList<MsgBean> by lazy { ArrayList<MsgBean>() }
    override fun getLayoutId() = R.layout.activity_normal_recycler

    override fun initData() {
        findViewById<TextView>(R.id.titleCtr).text = "文件"
        searchKey = intent.getStringExtra("key")
        adapter = object : ViewHolderAdapter<MsgBean>(this, R.layout.item_search_files, mData) {
            override fun convert(helper: SparseViewHolder, item: MsgBean) {
                //加载头像
                Glide.with(this@SearchFilesActivity).asBitmap().load(
                        AvatarUrlHelper.buildUrl(
                                if (item.from_avatar != null) item.from_avatar else
                                    item.avatar)
                )
                        .apply(RequestOptions().placeholder(R.mipmap.icon_default_avatar))
                        .into(helper.findImage(R.id.ivRoundAvatar))
                // For "group" rows where nickname differs from from_name, the remark wins only on
                // orientation 1. For example, nickname "A", from_name "B", orientation 0 and
                // remark "R" shows "A". When nickname equals from_name, a non-empty remark always
                // wins. Otherwise nickname is used if non-empty, else from_name. Other types show
                // from_name.
                helper.findText(R.id.tvName).text =
                        if (item.type == "group") {
                            if (item.nickname != item.from_name) {
                                if (item.orientation == 1 && !TextUtils.isEmpty(item.from_name_remark)) {
                                    item.from_name_remark
                                } else if (!TextUtils.isEmpty(item.nickname)) item.nickname else item.from_name
                            } else
                                if (TextUtils.isEmpty(item.from_name_remark)) {
                                    if (!TextUtils.isEmpty(item.nickname)) {
                                        item.nickname
                                    } else {
                                        item.from_name
                                    }
                                } else {
                                    item.from_name_remark
                                }
                        } else item.from_name
                helper.findText(R.id.tvTimes).text = TimeFormatter.format(item.timestamp)

                // remark is expected to be a JSON object with fileName, fileSize and fileType.
                // Anything that throws here falls back to the raw remark as the name, "未知" as the
                // size and the undefined icon.
                try {
                    val fileInfo = JSON.parseObject(item.remark)
                    helper.findText(R.id.tvFileName).text = fileInfo["fileName"].toString()
                    helper.findText(R.id.tvFileSize).text = fileInfo["fileSize"].toString()
                    helper.findImage(R.id.ivType).setImageResource(
                            when {
                                // fileType is matched exactly, so any type not listed, such as an
                                // upper-case "PDF", gets icon_undefine.
                                fileInfo["fileType"] == "word" -> R.mipmap.icon_word
                                fileInfo["fileType"] == "excel" -> R.mipmap.icon_excel
                                fileInfo["fileType"] == "ppt" -> R.mipmap.icon_ppt
                                fileInfo["fileType"] == "pdf" -> R.mipmap.icon_pdf
                                fileInfo["fileType"] == "zip" -> R.mipmap.icon_zip
                                fileInfo["fileType"] == "txt" -> R.mipmap.icon_txt
                                else -> R.mipmap.icon_undefine
                            }
                    )
                } catch (e: Exception) {
                    helper.findImage(R.id.ivType).setImageResource(R.mipmap.icon_undefine)
                    helper.findText(R.id.tvFileName).text = item.remark
                    helper.findText(R.id.tvFileSize).text = "未知"
                }

            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = this@SearchFilesActivity.adapter
        }

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            addItemDecoration(object : SectionDecoration(this@SearchFilesActivity) {
                // The title comes from the groupname that loadData stamps on each bean; an
                // out-of-range position yields null instead of crashing.
                override fun getSectionTitle(pos: Int): String? {
                    return try {
                        mData[pos].groupname
                    } catch (e: Exception) {
                        null
                    }
                }
            })
        }
        loadData(0)
    }

    /**
     * Nothing loads when no search key was passed. Results arrive on the main thread, so the list
     * and adapter are touched only there.
     */
    fun loadData(pager: Int) {
        searchKey?.let {
            DbDao.getInstance(this).getFileMsgQuery(it)?.list()?.
            observeOn(AndroidSchedulers.mainThread())?.subscribe {
                it.forEach { bean ->
                    bean.groupname = TimeUtil.formatTime(bean.timestamp * 1000L)
                }
                // Existing rows are kept and new results are added after them; mData is never
                // cleared first.
                mData.addAll(it)
                this.adapter.notifyDataSetChanged()
                // On an empty result the empty state set in initViews stays visible.
                if (mData.isNotEmpty()) findViewById<TransLayout>(R.id.trans_layout).showContent()
            }
        }
    }

    override fun initViews() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // Pull-to-refresh is disabled, and no refresh listener is set.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        findViewById<TransLayout>(R.id.trans_layout).showEmpty()
    }


    override fun initListeners() {

        adapter.setOnItemClickListener { view, position ->
            // 跳转文件
            if (mData[position].orientation != 1) {
                val storage = Environment.getExternalStorageDirectory()
                val fileFlag = "gqjExt/downFile/${MediaHelper.getFileName(mData[position].content)}"
                val file = File(storage, fileFlag)
                if (file.exists()) {
                    // 本地文件存在
                    mData[position].isFileExist = true
                    AnkoInternals.internalStartActivity(this, FileBrowserActivity::class.java, arrayOf("path" to
                            file.absolutePath))
                }
                if (!file.exists()) {
                    // 本地不存在时下载文件，回调不做处理
                    DownloadPool.getInstance().download(AvatarUrlHelper.buildUrl(
                            mData[position].content)) { progress, resultPath ->
                    }
                }
            } else {
                // content 即文件路径，直接打开
                AnkoInternals.internalStartActivity(this, FileBrowserActivity::class.java, arrayOf("path" to
                        mData[position].content))
            }

        }

        // The title's left icon closes the screen.
        findViewById<ImageView>(R.id.ivTitleLeft).setOnClickListener {
            finish()
        }
    }


}
