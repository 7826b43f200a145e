/*
 * Shows the app name with its installed version and, on request, asks the server for a newer
 * version, which it offers in an UpdateDialog. checkUpdate compares the server version with the
 * installed one through compareVersion. The dialog's update button leads to downloadApk, which
 * either installs a file already present or starts ApkDownloader. Download progress and completion
 * come back as DownloadEvent on the main thread through downApkEvent, which drives the same
 * dialog. The activity registers with EventBus in initData and unregisters in onDestroy, so events
 * reach it only between those calls.
 */
package com.vallano.moment.module.user.userInfo

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.core.SuperActivity
import com.vallano.moment.entity.UpdateData
import com.vallano.moment.widget.TransLayout
import app.dialog.UpdateDialog
import app.event.DownloadEvent
import app.net.ApkDownloader
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.UrlChecker
import app.media2.FileHelper
import app.media2.MediaHelper
import app.media2.TimeUtil
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AboutUsActivity : BaseAct() {
    /**
     * Null until a reply reports a newer version, and replaced by each such reply; downloadApk and
     * downApkEvent act only on the current dialog.
     */
    private var updateDialog: UpdateDialog? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }

    override fun initListeners() {
        findViewById<RelativeLayout>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.check_update).setOnClickListener {
            // Each tap sends a fresh request and, if the server version is newer, builds a new
            // dialog.
            checkUpdate(0)
        }
    }

    override fun initViews() {

    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        EventBus.getDefault().register(this)
        // Shows, e.g., "Name v1.2.3", built from the app name resource and the installed version
        // name.
        findViewById<TextView>(R.id.version_name).text = (resources.getString(R.string.app_name) + " v" + MediaHelper.getAppVersionName(this))
    }

    /*
     * 开始下载apk
     * */
    private fun downloadApk(url: String, version: String, md5_sign: String) {
        // A URL that fails the check closes any showing dialog and returns without downloading.
        if (!UrlChecker.isUrl(url)) {
            updateDialog?.apply {
                if (isShowing) {
                    dismiss()
                }
            }
            return
        }

        // The path lies under the public downloads folder, with dots in the version turned into
        // underscores, e.g. version 2.1.0 contributes 2_1_0, followed by the formatted current
        // time and ".apk".
        val package_name = "${Environment.DIRECTORY_DOWNLOADS}/yiqi8_${version.replace(".", "_")}_${TimeUtil.formatTime(System.currentTimeMillis())}.apk"

        val file = File(Environment.getExternalStorageDirectory(), package_name)
        // An existing regular file at that path is installed directly after the dialog's selection
        // is reset; otherwise ApkDownloader fetches it, and progress arrives through downApkEvent.
        if (file.exists() && file.isFile) {
            updateDialog?.apply {
                if (isShowing) {
                    resetSelected()
                }
            }
            installApk(file, md5_sign)
        } else {
            this@AboutUsActivity.showToast("正在下载")
            ApkDownloader.download(url, version, md5_sign)
        }
    }

    /**
     * 检查更新
     */
    private fun checkUpdate(type: Int) {
        // Both callbacks hide the overlay; on success this happens after the dialog or toast is
        // shown.
        findViewById<TransLayout>(R.id.trans_layout).showLoading()
        val params: MutableMap<String, String> = HashMap()
        params["clientType"] = "android"
        HttpHelper.getInActivityWithParams(this, "get_version?platform=", params,
            UpdateData::class.java, object : ResponseCallback {
                override fun onSuccess(o1: Any?) {
                    val userResponse = o1 as UpdateData
                    // Only a strictly newer server version opens the dialog; an equal or lower
                    // version, or missing data, shows the up-to-date toast.
                    if (userResponse.data != null && compareVersion(userResponse.data.ver, MediaHelper.getAppVersionName(this@AboutUsActivity)) > 0) {
                        updateDialog =
                            UpdateDialog(this@AboutUsActivity).setData(userResponse.data.state, userResponse.data.content, userResponse.data.ver)

                        // The click reuses this reply's url, ver and md5_sign; an empty url shows
                        // a failure toast instead of downloading.
                        updateDialog?.setOnUpdateClickListener { view: View? ->
                            if (!TextUtils.isEmpty(userResponse.data.url)) {
                                downloadApk(
                                    userResponse.data.url, userResponse.data.ver,
                                    userResponse.data.md5_sign
                                )
                            } else {
                                this@AboutUsActivity.showToast("下载失败")
                            }
                        }
                        updateDialog?.show()
                    } else {
                        this@AboutUsActivity.showToast("已是最新版本")
                    }
                    findViewById<TransLayout>(R.id.trans_layout).hideLoading()
                }

                override fun onError(o: Any?) {
                    findViewById<TransLayout>(R.id.trans_layout).hideLoading()
                }
            })
    }

    /**
     * 安装apk
     */
    private fun installApk(file: File, md5: String?) {
        try {
            // Installation goes ahead only when a non-empty expected hash equals the file's MD5;
            // otherwise the file is deleted and a toast asks for a new download.
            if (!TextUtils.isEmpty(md5) && md5 == FileHelper.md5(file)) {
                var intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.addCategory(Intent.CATEGORY_DEFAULT)

                val uri: Uri
                // Android 7.0 and up need a content URI from the FileProvider with read permission
                // granted, while older versions use a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // On Android 8.0 and up without permission to install packages, the intent
                        // is replaced by the settings screen for that permission, and no install
                        // starts in this call.
                        if (!packageManager.canRequestPackageInstalls()) { // 没有开启允许安装权限
                            val packageURI = Uri.parse("package:$packageName")
                            intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
                        } else {
                            uri = FileProvider.getUriForFile(
                                this, "com.vallano.moment.fileprovider", file
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                            intent.setDataAndType(uri, "application/vnd.android.package-archive")
                        }
                        // This branch starts its own activity and returns, skipping the shared
                        // setDataAndType below.
                        startActivity(intent)
                        return
                    } else {
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        uri = FileProvider.getUriForFile(
                            this@AboutUsActivity, "com.vallano.moment.fileprovider", file
                        )
                        //  注意File2Uri需要加上读取权限
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                } else {  //  7.0之前不需要转换成uri虚拟路径
                    uri = Uri.fromFile(file)
                }
                //设置intent的data和Type属性。
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                //跳转
                startActivity(intent)
            } else {
                this.showToast("安装失败, 请重新下载")
                file.delete()
            }
        } catch (e: Exception) {
            // Any exception, including one from hashing or from starting the installer, ends in a
            // generic failure toast.
            this.showToast("安装失败")
        }
    }

    /**
     * Compares dotted versions field by field as integers, counting a missing field as 0, e.g.
     * "1.10.0" against "1.9" compares 10 with 9 and returns a positive value, while "2.0" against
     * "2" returns 0.
     */
    private fun compareVersion(a: String, b: String): Int {
        val pa = a.split(".")
        val pb = b.split(".")
        for (i in 0 until maxOf(pa.size, pb.size)) {
            // Only the leading digits of a field count, so "3beta" reads as 3, and a field with no
            // leading digits, such as "beta", reads as 0.
            val x = pa.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
            val y = pb.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    //  下载更新监听
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun downApkEvent(event: DownloadEvent) {
        // Type 1 carries progress, and at 1 or above the dialog's selection is reset before the
        // progress is shown. Type 3 dismisses the dialog unless its updateType is 1, and other
        // types are ignored.
        if (event.type == 1) {
            updateDialog?.apply {
                if (isShowing) {
                    if (event.progress >= 1) {
                        resetSelected()
                    }
                    showProgress(event.progress)
                }
            }
        } else if (event.type == 3) {
            updateDialog?.apply {
                if (isShowing && updateType != 1) {
                    dismiss()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops DownloadEvent delivery to the destroyed activity.
        EventBus.getDefault().unregister(this)
    }
}
