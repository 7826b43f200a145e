/*
 * Downloads voice files in the background into the app's audio cache directory, through a single
 * shared instance. `startDownload` records each URL in `array` while its download runs, so repeat
 * calls for the same URL start no second thread. Each `DownloadTask` writes the body on HTTP 200.
 * On a first 404 it marks the URL in `areaReverseArray` and starts a fallback download. Every path
 * ends by removing the URL from `array`, which lets it be requested again later.
 */
package com.vallano.moment.net.download

import app.download.AvatarUrlHelper
import app.media2.MediaHelper
import app.media2.TimedLogger
import app.net.HttpHelper
import app.net.UrlConfig
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.util.Collections

class DownVoiceProxy private constructor() {

    /**
     * Holds URLs with a running task; all reads and writes lock on the list itself.
     */
    private val array: ArrayList<String> by lazy {
        ArrayList<String>()
    }

    /**
     * Holds URLs that hit a 404 and already got a fallback attempt; the list is synchronized per
     * call.
     */
    private val areaReverseArray: MutableList<String> by lazy {
        Collections.synchronizedList(ArrayList<String>())
    }

    companion object {

        val downProxy: DownVoiceProxy by lazy { DownVoiceProxy() }
    }

    fun startDownload(url: String?) {

        if (url == null){
            return
        }

        // The check and the add share one lock, so two threads asking for the same URL at once
        // start one download.
        synchronized(array) {
            if (!array.contains(url)) {
                array.add(url)
                Thread(DownloadTask(url)).start()
            }
        }
    }

    inner class DownloadTask(val bean: String) : Runnable {
        override fun run() {
            // If `buildUrl` returns null, `!!` throws here; the catch block still frees the URL
            // from `array`.
            val request = Request.Builder().url(AvatarUrlHelper.buildUrl(bean)!!).addHeader("referer", UrlConfig.ossUrl).build()
            val call = HttpHelper.client.newCall(request)
            var response: Response? = null
            try {
                response = call.execute()
                if (response.code == 200) {
                    val fileDir = MediaHelper.getAppDir(".cache/audio")
                    if (!fileDir.exists()) {
                        fileDir.mkdirs()
                    }
                    // Opening with `false` overwrites any existing file of the same name instead
                    // of appending.
                    FileOutputStream(File(fileDir, MediaHelper.getFileName(bean)), false).use { fos ->
                        fos.write(response.body!!.bytes())
                    }
                    if (areaReverseArray.contains(bean)) {
                        areaReverseArray.remove(bean)
                    }
                } else if (404 == response.code) {
                    // 首次 404 时改用备用地址再下载一次
                    if (!areaReverseArray.contains(bean)) {
                        // Marking before the retry means a second 404 for this same string takes
                        // the else branch, which clears the mark instead of retrying again.
                        areaReverseArray.add(bean)
                        // The fallback goes through `startDownload`, so it gets its own entry in
                        // `array` and its own thread; a null fallback URL is ignored there.
                        startDownload(AvatarUrlHelper.getFallbackUrl(bean))
                    } else {
                        if (areaReverseArray.contains(bean)) {
                            areaReverseArray.remove(bean)
                        }
                    }
                } else {
                    if (areaReverseArray.contains(bean)) {
                        areaReverseArray.remove(bean)
                    }
                }

                response.close()
                // Removal happens only after the response is closed, so a new request for this URL
                // can start a fresh download.
                synchronized(array) { array.remove(bean) }

            } catch (e: Exception) {
                e.printStackTrace()
                TimedLogger.logInfo("DownVoiceProxy : ${e.toString()} : ${e.message}", System.currentTimeMillis())
                response?.close()
                synchronized(array) { array.remove(bean) }
                if (areaReverseArray.contains(bean)) {
                    areaReverseArray.remove(bean)
                }
            }
        }

    }
}
