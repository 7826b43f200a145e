/*
 * Screen where the user can wipe the current account's local data and sign out. initData picks the
 * label text from a stored per-user lock setting, and the reset button opens a confirmation
 * dialog. Confirming deletes every database row, then posts a logout request. Only a success
 * response with code 200 resets the per-user lock and verification preferences, push state, cache
 * and token. It then closes other screens, releases the socket and opens the login screen.
 * Per-user preference keys end with App.userId, so each account's settings stay apart.
 */
package com.vallano.moment.module.user.userInfo.secrecy

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.dialog.ExitLoginDialog
import app.media2.PreferenceHelper
import app.media2.PrefsUtil
import app.media2.TimedLogger
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.module.MainActivity
import com.vallano.moment.module.login.LoginActivity
import com.vallano.moment.server.SocketThread
import com.mob.pushsdk.MobPush
import okhttp3.FormBody
import org.jetbrains.anko.startActivity

class VerifyErrorActivity : BaseAct() {
    override fun getLayoutId(): Int {
        return R.layout.activity_verify_error
    }

    /**
     * Reads the key "certPwd" plus App.userId, so userId 7 reads "certPwd7". A value containing
     * "1:" shows the numeric-password label; the empty default, meaning nothing stored, falls to
     * the gesture label.
     */
    override fun initData() {
        val pwdLockType: String =
            PrefsUtil.getString(this, "certPwd${App.userId}", "")
        if (pwdLockType.contains("1:")) {
            findViewById<TextView>(R.id.forget_tv).text = "忘记数字密码"
            findViewById<TextView>(R.id.title_right_txt).text = "忘记数字密码"
        } else {
            findViewById<TextView>(R.id.forget_tv).text = "忘记手势密码"
            findViewById<TextView>(R.id.title_right_txt).text = "忘记手势密码"
        }
    }

    override fun initListeners() {
        // Clicks go through method references to the private handlers below.
        findViewById<RelativeLayout>(R.id.back_layout).setOnClickListener(this::onBackClick)
        findViewById<TextView>(R.id.reset_tv).setOnClickListener(this::onClearDataClick)
    }

    override fun initViews() {

    }

    private fun onBackClick(v: View){
        finish()
    }

    /**
     * Nothing is deleted here; clearAllData runs only when the dialog's confirm listener fires.
     */
    private fun onClearDataClick(v: View){
        ExitLoginDialog(this)
            .setTitleAndButton(
                "再次确定后将会清除当前账户的所有聊天数据", ""
            )
            .setOnConfirmListener(this::clearAllData)
            .show()
    }

    /**
     * The database is emptied before the logout request is sent. If the request fails, onError
     * only shows a toast, so local data is already gone while the session preferences stay as they
     * were.
     */
    private fun clearAllData(v: View) {
        TimedLogger.logInfo("VerifyErrorActivity  销毁所有本地数据"
            , System.currentTimeMillis()
        )
        DbDao.getInstance(applicationContext).deleteAllData()
        logout(0)
    }

    /**
     * Posts an empty form to "login_out". Every cleanup step sits in the code 200 branch; any
     * other code shows the server message and leaves the stored state untouched.
     */
    fun logout(index: Int) {
        val formBody = FormBody.Builder()
            .build()
        HttpHelper.postInActivity(
            this, "login_out", formBody, BaseResData::class.java,
            object : ResponseCallback {
                override fun onError(data: Any?) {
                    showToast(ResponseUtils.getMessage(data))
                }

                override fun onSuccess(data: Any?) {
                    val baseResData = data as BaseResData
                    if (baseResData.code == 200) {
                       // Clears the lock timer in memory here and in preferences at the putLong
                       // below, so neither copy keeps the old value.
                       App.autoLockTime = 0
                        PrefsUtil.putBoolean(
                            this@VerifyErrorActivity,
                            "certEnable${App.userId}", false
                        )
                        PrefsUtil.putString(
                            this@VerifyErrorActivity,
                            "certPwd${App.userId}", ""
                        )
                        PrefsUtil.putLong(
                            applicationContext,
                            "autoLockTime${App.userId}",
                            0L
                        )
                        // Closes the lock screen only if its static instance is still held; the
                        // safe call skips it when null.
                        val activity = CertActivity.instance
                        activity?.finish()
                        MobPush.clearAllNotification()
                        MobPush.deleteAlias()
                        MobPush.cleanTags()
                        PrefsUtil.getString(
                            applicationContext,
                            "dev${App.userId}", "null"
                        )
                       //清空掉身份认证cache
                        PrefsUtil.putLong(
                            this@VerifyErrorActivity,
                            "pwdErrorStatusDate${App.userId}",
                            0L
                        )
                        // Together with the zeroed error date above, restores five verification
                        // attempts for the next login of this user.
                        PrefsUtil.putInt(
                            this@VerifyErrorActivity,
                            "pwdSurplusVerifyCount${App.userId}",
                            5
                        )
                        // Clearing the "userCache" store and the token means the login screen
                        // starts with no session.
                        PreferenceHelper.clearPreferences(
                            this@VerifyErrorActivity,
                            "userCache"
                        )
                        PrefsUtil.putString(
                            this@VerifyErrorActivity,
                            "token", ""
                        )
                        val activity2 =
                            MainActivity.getInstance()
                        activity2?.finish()
                        // MainActivity is finished and the socket released before LoginActivity
                        // starts; this screen finishes last.
                        SocketThread.getInstance().release()
                        this@VerifyErrorActivity.startActivity<LoginActivity>()
                        finish()
                    } else {
                        showToast(baseResData.msg)
                    }
                }
            })
    }
}
