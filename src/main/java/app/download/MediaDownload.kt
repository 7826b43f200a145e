/*
 * Copies files and saves media from URLs into folders under external storage. saveImage derives a
 * file name and skips the work if the file already exists. It then fetches the image through Glide
 * on a background thread and copies it into gqjExt/downLocal on the main thread. saveImage and
 * downloadFile both end by broadcasting a media-scan intent so the gallery can see the file, and
 * both report a status text through action.
 */
package app.download

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import app.media2.MediaHelper
import app.net.HttpHelper
import app.listener.DownloadListener2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

fun copyFile(sourceFile: File, desFile: File) {
    copyStream(sourceFile, desFile)
}

/**
 * Copies in 1024-byte chunks until read returns 0 or -1, flushing after each write. use closes
 * both streams even if a write throws, and FileOutputStream replaces any existing destination
 * content.
 */
fun copyStream(sourceFile: File, desFile: File) {
    FileInputStream(sourceFile).use { uIn ->
        FileOutputStream(desFile).use { out ->
            val buffer = ByteArray(1024)
            var c: Int
            while (uIn.read(buffer).apply { c = this } > 0) {
                out.write(buffer, 0, c)
                out.flush()
            }
        }
    }
}


fun Activity.saveImage(url: String?, action: (String) -> Unit) {
    if (url == null) {
        action("下载失败")
        return
    }
    var fileName = if (url.contains("?"))
        url.substring(0, url.indexOf("?")).let { s -> s.substring(s.lastIndexOf("/") + 1) }
    else
        url.substring(url.lastIndexOf("/") + 1)
    // The check is a substring test, so a name such as "a.jpg.bak" is kept as it is.
    if (!fileName.contains(".jpg") && !fileName.contains(".png") && !fileName.contains(".gif"))
        fileName += ".jpg"

    // Checks the final target path, so an image already saved under that name is never fetched
    // again.
    if (File(Environment.getExternalStorageDirectory(), "gqjExt/downLocal/" + fileName).exists()) {
        action("已存在")
        return

    }
    object : AsyncTask<Void, Void, File>() {

        /**
         * Glide's get() blocks, so it must stay in the background method. Any failure returns null
         * and is reported afterwards.
         */
        override fun doInBackground(vararg params: Void?): File? {
            return try {
                Glide.with(applicationContext)
                        .applyDefaultRequestOptions(RequestOptions())
                        .asFile()
                        .load(url)
                        .submit()
                        .get()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Runs on the main thread, so action is called there.
         */
        override fun onPostExecute(result: File?) {
            try {
                if (result == null) {
                    action("保存失败")
                    return
                }
                val path = File(Environment.getExternalStorageDirectory(), "gqjExt/downLocal")
                if (!path.exists()) {
                    path.mkdirs()
                }

                val lastCacheName = File(path.absolutePath + "/" + fileName)
                try {
                    copyFile(result, lastCacheName)
                    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    val uri = Uri.fromFile(lastCacheName)
                    intent.data = uri
                    sendBroadcast(intent)
                    action("保存成功")
                } catch (e: Exception) {
                    action("保存失败")
                }
            } catch (e: Exception) {

            }
        }
    }.execute()
}

fun Activity.downloadFile(url: String, action: (String) -> Unit) {
    HttpHelper.downloadFile(url, object : DownloadListener2 {
        override fun onProgress(progress: Float, saveUrl: String?) {

        }

        override fun onFailed() {
            action("下载失败")
        }

        override fun onFinished() {

            action("下载成功")
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            // The scanned path is built from gqjExt/downFile and the URL's file name. This
            // broadcast runs after the success message has been sent.
            val uri = Uri.fromFile(File(Environment.getExternalStorageDirectory().absolutePath + "/gqjExt/downFile/" + MediaHelper.getFileName(url)))
            intent.data = uri
            sendBroadcast(intent)
        }
    })
}
