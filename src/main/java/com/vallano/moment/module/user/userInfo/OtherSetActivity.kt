/*
 * A settings screen leading to cache clearing, feedback, the about page and logout. Clearing asks
 * in a dialog, then clears Glide's disk cache on a new thread and its memory cache on the calling
 * thread. Logout asks in a dialog and posts login_out with an empty form. Only a response with
 * code 200 releases the socket, clears the session through HttpHelper.logout and closes this
 * screen; any other code or an error shows a toast and the user stays logged in.
 */
package com.vallano.moment.module.user.userInfo

import android.widget.ImageView
import android.widget.TextView
import app.dialog.CleanCacheDialog
import app.dialog.ExitLoginDialog
import app.media2.MediaHelper
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import com.bumptech.glide.Glide
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.server.SocketThread
import okhttp3.FormBody
import org.jetbrains.anko.startActivity

/**
 * Other settings: clear the image cache, feedback, the version row (about and update check), and
 * log out (POST login_out, then the session is dropped as on a 401 and the login screen opens).
 */
class OtherSetActivity : BaseAct() {

    override fun getLayoutId(): Int = R.layout.activity_other_set

    override fun initViews() {
        findViewById<TextView>(R.id.tvTitle).text = "其他设置"
        findViewById<TextView>(R.id.tvVersion).text = "关于我们  v" + MediaHelper.getAppVersionName(this)
    }

    override fun initData() {}

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvCleanCache).setOnClickListener {
            CleanCacheDialog(this).setOnConfirmListener {
                // Glide requires disk clearing off the main thread and memory clearing on it; the
                // toast appears before the disk clearing has finished.
                Thread { Glide.get(applicationContext).clearDiskCache() }.start()
                Glide.get(this).clearMemory()
                showToast("清理成功", 0)
            }.show()
        }
        findViewById<TextView>(R.id.tvFeedback).setOnClickListener { startActivity<FeedbackActivity>() }
        findViewById<TextView>(R.id.tvVersion).setOnClickListener { startActivity<AboutUsActivity>() }
        findViewById<TextView>(R.id.tvLogout).setOnClickListener {
            val dialog = ExitLoginDialog(this)
            dialog.title = "确定退出登录吗？"
            dialog.setOnConfirmListener { logout() }.show()
        }
    }

    private fun logout() {
        // The request sends an empty form body.
        HttpHelper.postInActivity(this, "login_out", FormBody.Builder().build(), BaseResData::class.java,
            object : ResponseCallback {
                override fun onError(o: Any?) {
                    showToast(ResponseUtils.getMessage(o), 0)
                }

                override fun onSuccess(o: Any?) {
                    val result = o as BaseResData
                    // Any code other than 200 keeps the session and the socket as they are.
                    if (result.code != 200) {
                        showToast(result.msg, 0)
                        return
                    }
                    SocketThread.getInstance().release()
                    // Clears the session, returns to MainActivity and its LoginEvent opens the login screen.
                    HttpHelper.logout(this@OtherSetActivity)
                    finish()
                }
            })
    }
}
