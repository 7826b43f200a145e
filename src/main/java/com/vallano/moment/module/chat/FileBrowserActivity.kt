/*
 * Shows a file given by the "path" extra inside an embedded x5 TbsReaderView, and lets the user
 * hand it on to the app's picture or video screens or to a system chooser. A local path goes
 * straight to openWithReader. A URL is first looked for in a cache file under external storage at
 * gqjExt/downFile. If that file is missing, DownloadPool fetches it, and the progress callback
 * reopens the same cache path on the UI thread once progress reaches 1. openWithReader needs
 * readerView, which only initViews creates, and getMimeType reads the extension table that the
 * companion's init block fills.
 */
package com.vallano.moment.module.chat

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider

import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.widget.TransLayout
import com.tencent.smtt.sdk.TbsReaderView

import app.net.UrlChecker
import app.download2.DownloadPool
import app.media2.MediaHelper
import app.base.common.tools.FileTypes

import org.jetbrains.anko.startActivity

import java.io.File
import java.util.HashMap

/**
 * Description:查看/下载文件
 */
class FileBrowserActivity : BaseAct() {

    /**
     * Either a URL or a local file path, read from the "path" extra; the !! in initData makes a
     * launch without that extra throw NullPointerException.
     */
    lateinit var path: String
    /**
     * Assigned only in initViews; onDestroy calls it without a guard, so it must be initialised by
     * then or UninitializedPropertyAccessException is thrown.
     */
    lateinit var readerView: TbsReaderView

    override fun getLayoutId(): Int = R.layout.activity_file_browser

    override fun initData() {
        path = intent.getStringExtra("path")!!
        // The URL test decides between the cache-or-download branch and opening the path as it
        // stands.
        if (UrlChecker.isUrl(path)) {
            // A URL is cached under gqjExt/downFile with the name MediaHelper.getFileName(path).
            // onOpenClick and openDownloadedFile rebuild the same path, so all three must stay in
            // step.
            val file = File(Environment.getExternalStorageDirectory(), "gqjExt/downFile/" + MediaHelper.getFileName(this.path))
            //判断是否已经下载了该文件，打开阅读器
            if (file.exists()) {
                openWithReader(file.absolutePath)
            }

            //在本地找不到就从服务器下载
            if (!file.exists()) {
                // The loading overlay stays up until openDownloadedFile hides it, which happens
                // only after a completed download for this same path.
                findViewById<TransLayout>(R.id.trans_layout).showLoading()
                showToast("正在下载中...")
                //下载文件
                DownloadPool.getInstance().download(this.path) { f, s -> onDownloadProgress(this, f, s) }
            }
        } else {
            // No existence check is made here; a missing or unsupported local file ends up in
            // openWithReader's catch or error branch.
            openWithReader(this.path)
        }
    }

    override fun initViews() {

        //x5阅读器
        readerView = TbsReaderView(this@FileBrowserActivity) { integer, o, o1 -> }
        val frame = findViewById<FrameLayout>(R.id.read)
        // -1 for both dimensions is MATCH_PARENT, so the reader fills the "read" frame.
        frame.addView(readerView, FrameLayout.LayoutParams(-1, -1))
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { view -> onBackClick(this, view) }
        findViewById<TextView>(R.id.tv_open).setOnClickListener { view -> onOpenClick(this, view) }
        findViewById<TextView>(R.id.tv_error).setOnClickListener { view -> onNoopClick(view) }
    }

    companion object {
        /**
         * 打开文件
         */
        private  fun onOpenClick(activity: FileBrowserActivity, view: View) {
            // Rebuilds the cache path exactly as initData does, so a downloaded URL resolves to
            // the same local file.
            val file = if (UrlChecker.isUrl(activity.path)) File(Environment.getExternalStorageDirectory(), "gqjExt/downFile/" + MediaHelper.getFileName(activity.path)) else File(activity.path)
            if (file.exists()) {
                val intent = Intent("android.intent.action.VIEW")
                val uri: Uri
                //判断版本
                if (Build.VERSION.SDK_INT > 23) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    uri = FileProvider.getUriForFile(activity, "com.vallano.moment.fileprovider", file)
                } else {
                    uri = Uri.fromFile(file)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // Example: "report.PDF" lowercases to ".pdf", gives "application/pdf", misses both
                // checks below and reaches the chooser; "a.jpg" gives "image/jpeg" and opens
                // ShowPicActivity instead.
                val type = activity.getMimeType(file.absolutePath)

                // 调用系统程序打开文件
                if (type != null) {
                    // contains is used, not a prefix test, so every "image/…" or "video/…" type
                    // goes to the app's own screens, while audio and other types go to the
                    // chooser; uri and intent are only used in that last branch.
                    if (type.contains("image")) {
                        activity.startActivity<ShowPicActivity>("path" to file.absolutePath)
                        activity.overridePendingTransition(R.anim.act_enter_alpha, 0)
                    }else if(type.contains("video")){
                        activity.startActivity<ShowVideoActivity>("video" to file.absolutePath)
                        activity.overridePendingTransition(0, 0)
                    } else {
                        intent.setDataAndType(uri, type)
                        activity.startActivity(Intent.createChooser(intent, ""))
                    }
                }
                // Both an unmapped extension and a missing file end in the same "未知类型" toast.
                if (type == null) {
                    activity.showToast("未知类型")
                }
            }
            if (!file.exists()) {
                activity.showToast("未知类型")
            }
        }

        /**
         * 返回
         */
        private  fun onBackClick(activity: FileBrowserActivity, view: View) {
            activity.finish()
        }

        /**
         * 错误
         */
        private  fun onNoopClick(view: View) {

        }

        //下载进度
        private fun onDownloadProgress(activity: FileBrowserActivity, progress: Float, url: String) {
            // Intermediate progress values are ignored, and so are callbacks whose url differs
            // from this screen's path; runOnUiThread moves the view work onto the main thread.
            if (url == activity.path && progress >= 1) {
                activity.runOnUiThread {
                    //找到下载好的文件
                    openDownloadedFile(activity, url)
                }
            }
        }

        /**
         * 下载成功打开文件
         */
        private fun openDownloadedFile(activity: FileBrowserActivity, url: String) {
            activity.findViewById<TransLayout>(R.id.trans_layout).hideLoading()
            // url equals activity.path here because of the check in onDownloadProgress, so this is
            // the same file initData looked for.
            val file = File(Environment.getExternalStorageDirectory(), "gqjExt/downFile/" + MediaHelper.getFileName(url))
            activity.openWithReader(file.absolutePath)
        }

        //文件后缀与MIME类型对照表
        private val mimeTypes: HashMap<String, String> = HashMap()

        /**
         * Runs once when the companion is initialised; keys carry the leading dot and are
         * lowercase to match the key getMimeType builds. Several Office extensions share a type,
         * for example ".docx" maps to "application/msword".
         */
        init {
            mimeTypes[".3gp"] = "video/3gpp"
            mimeTypes[".apk"] = "application/vnd.android.package-archive"
            mimeTypes[".asf"] = "video/x-ms-asf"
            mimeTypes[".avi"] = "video/x-msvideo"
            mimeTypes[".bin"] = "application/octet-stream"
            mimeTypes[".bmp"] = "image/bmp"
            mimeTypes[".c"] = "text/plain"
            mimeTypes[".chm"] = "application/x-chm"
            mimeTypes[".class"] = "application/octet-stream"
            mimeTypes[".conf"] = "text/plain"
            mimeTypes[".cpp"] = "text/plain"
            mimeTypes[".doc"] = "application/msword"
            mimeTypes[".docx"] = "application/msword"
            mimeTypes[".exe"] = "application/octet-stream"
            mimeTypes[".gif"] = "image/gif"
            mimeTypes[".gtar"] = "application/x-gtar"
            mimeTypes[".gz"] = "application/x-gzip"
            mimeTypes[".h"] = "text/plain"
            mimeTypes[".htm"] = "text/html"
            mimeTypes[".html"] = "text/html"
            mimeTypes[".jar"] = "application/java-archive"
            mimeTypes[".java"] = "text/plain"
            mimeTypes[".jpeg"] = "image/jpeg"
            mimeTypes[".jpg"] = "image/jpeg"
            mimeTypes[".js"] = "application/x-javascript"
            mimeTypes[".log"] = "text/plain"
            mimeTypes[".m3u"] = "audio/x-mpegurl"
            mimeTypes[".m4a"] = "audio/mp4a-latm"
            mimeTypes[".m4b"] = "audio/mp4a-latm"
            mimeTypes[".m4p"] = "audio/mp4a-latm"
            mimeTypes[".m4u"] = "video/vnd.mpegurl"
            mimeTypes[".m4v"] = "video/x-m4v"
            mimeTypes[".mov"] = "video/quicktime"
            mimeTypes[".mp2"] = "audio/x-mpeg"
            mimeTypes[".mp3"] = "audio/x-mpeg"
            mimeTypes[".mp4"] = "video/mp4"
            mimeTypes[".mpc"] = "application/vnd.mpohun.certificate"
            mimeTypes[".mpe"] = "video/mpeg"
            mimeTypes[".mpeg"] = "video/mpeg"
            mimeTypes[".mpg"] = "video/mpeg"
            mimeTypes[".mpg4"] = "video/mp4"
            mimeTypes[".mpga"] = "audio/mpeg"
            mimeTypes[".msg"] = "application/vnd.ms-outlook"
            mimeTypes[".ogg"] = "audio/ogg"
            mimeTypes[".pdf"] = "application/pdf"
            mimeTypes[".png"] = "image/png"
            mimeTypes[".pps"] = "application/vnd.ms-powerpoint"
            mimeTypes[".ppt"] = "application/vnd.ms-powerpoint"
            mimeTypes[".pptx"] = "application/vnd.ms-powerpoint"
            mimeTypes[".prop"] = "text/plain"
            mimeTypes[".rar"] = "application/x-rar-compressed"
            mimeTypes[".rc"] = "text/plain"
            mimeTypes[".rmvb"] = "audio/x-pn-realaudio"
            mimeTypes[".rtf"] = "application/rtf"
            mimeTypes[".sh"] = "text/plain"
            mimeTypes[".tar"] = "application/x-tar"
            mimeTypes[".tgz"] = "application/x-compressed"
            mimeTypes[".txt"] = "text/plain"
            mimeTypes[".wav"] = "audio/x-wav"
            mimeTypes[".wma"] = "audio/x-ms-wma"
            mimeTypes[".wmv"] = "video/x-ms-wmv"
            mimeTypes[".wps"] = "application/vnd.ms-works"
            mimeTypes[".xml"] = "text/plain"
            mimeTypes[".xls"] = "application/vnd.ms-excel"
            mimeTypes[".xlsx"] = "application/vnd.ms-excel"
            mimeTypes[".z"] = "application/x-compress"
            mimeTypes[".zip"] = "application/zip"
            mimeTypes[""] = "*/*"
        }
    }

    /**
     * 文件后缀名匹配类型
     */
    fun getMimeType(file: String): String? {
        return try {
            // Without a dot, lastIndexOf gives -1 and substring throws, so the catch returns null.
            // The key keeps its dot and is lowercased, so ".PDF" matches ".pdf".
            val end = file.substring(file.lastIndexOf(".")).lowercase()
            // An extension missing from the table returns null, which onOpenClick reports as an
            // unknown type.
            if (mimeTypes.containsKey(end)) {
                mimeTypes[end]
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /*
      Opens a file using the x5 reader
    */
    fun openWithReader(file: String) {
        // Any exception from directory creation or from the reader is caught and ignored, so
        // nothing here reaches the caller.
        try {
            //创建阅读器临时目录
            val root = Environment.getExternalStorageDirectory().absolutePath + "/gqjExt/.cache/x5ReaderTemp"
            // mkdirs creates the whole gqjExt/.cache/x5ReaderTemp chain before the reader is given
            // it as tempPath.
            if (!File(root).exists()) {
                File(root).mkdirs()
            }
            val params = Bundle()
            params.putString("filePath", file)
            params.putString("tempPath", root)

            // preOpen is asked with the file's suffix whether the reader can show this type; when
            // it cannot, the reader frame is hidden and the error frame shown in its place.
            val support = readerView.preOpen(FileTypes.getSuffix(file), false)
            if (support) {
                readerView.openFile(params)
            } else {
                findViewById<FrameLayout>(R.id.read).visibility = View.GONE
                findViewById<FrameLayout>(R.id.error).visibility = View.VISIBLE
            }
        } catch (e: Exception) {

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the reader that initViews attached once the activity is being destroyed.
        readerView.onStop()
    }
}
