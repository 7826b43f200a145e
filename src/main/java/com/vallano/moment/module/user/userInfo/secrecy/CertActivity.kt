/*
 * Shows a lock screen that makes the signed-in user enter a stored numeric or gesture password
 * before going on. The stored value under "certPwd" plus the user id is compared with "1:" plus
 * the typed digits, or with "2:" plus the joined indexes of the drawn pattern cells. A match puts
 * the attempt counter back to 5 and, when typeFilter is 0, opens MainActivity with the incoming
 * extras. Each miss lowers the counter kept in preferences; at zero it stores the failure time and
 * logs the user out locally. onResume works out the lock from that counter and time, and the
 * companion object exposes the live instance and the opened flag until onDestroy clears them.
 */
package com.vallano.moment.module.user.userInfo.secrecy

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.download.AvatarUrlHelper
import app.media2.PreferenceHelper
import app.media2.PrefsUtil
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils

import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseEmptyActivity
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.module.MainActivity
import com.vallano.moment.module.login.LoginActivity
import com.vallano.moment.server.SocketThread
import com.vallano.moment.widget.CustomRoundImageView
import com.vallano.moment.widget.NumberInputView
import com.vallano.moment.widget.lock.LockPatternView
import com.bumptech.glide.Glide
import com.mob.pushsdk.MobPush
import com.nineoldandroids.animation.Animator
import com.nineoldandroids.animation.AnimatorSet
import com.nineoldandroids.animation.ObjectAnimator

import okhttp3.FormBody

import org.jetbrains.anko.startActivity

class CertActivity : BaseEmptyActivity() {

    var isOpen = false
    /**
     * Read from the "typeFilter" extra; 0 sends a successful check on to MainActivity, any other
     * value only closes this screen.
     */
    private var typeFilter = 0
    /**
     * True while the stored counter is 0 and a day has not yet passed since the recorded failure;
     * set in onResume and checked by both input listeners before any comparison.
     */
    private var pwdLocked = false

    override fun getLayoutId(): Int {
        return R.layout.activity_cert
    }

    override fun initData() {
        // Makes this activity reachable through the companion instance getter until onDestroy
        // clears it.
        currentInstance = this
        typeFilter = intent.getIntExtra("typeFilter", 0)
        if (intent.getBooleanExtra("isOpen", false)) {
            opened = true
            isOpen = true
        }
        // For example, a stored "1:1234" shows the numeric pad, while "2:0125" or an empty value
        // falls to the gesture branch, since only the "1:" prefix selects the pad.
        val certPwd = PrefsUtil.getString(this, "certPwd" + App.userId, "")
        // "1:" marks a numeric password, anything else a gesture pattern
        if (certPwd.startsWith("1:")) {
            findViewById<View>(R.id.inputView).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.mLockPatternView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTips).text = "输入手势密码"
            findViewById<TextView>(R.id.tvForgetSecrecy).text = "忘记手势密码"
        }
        // The avatar comes from the cached ExtUserBean and is the view that animateAvatar shakes
        // on a wrong entry.
        val extUserBean =
            PreferenceHelper.getObject(this, "userCache", ExtUserBean::class.java)
        Glide.with(this).load(AvatarUrlHelper.buildUrl(extUserBean.avatar))
            .into(findViewById<CustomRoundImageView>(R.id.ivHead))
    }

    override fun initViews() {
    }

    override fun initListeners() {
        findViewById<NumberInputView>(R.id.inputView)
            .setOnVerifyListener(object : NumberInputView.OnVerifyListener {
                // The typed digits match only when the stored value is exactly "1:" followed by
                // them, so "1234" matches "1:1234"; the function returns true on every path.
                override fun verify(char: String): Boolean {
                    if (pwdLocked) {
                        findViewById<TextView>(R.id.tvTips).text = "当天输入错误已达上限"
                        findViewById<TextView>(R.id.tvTips).setTextColor(
                            ContextCompat.getColor(
                                this@CertActivity,
                                R.color.colorFF433B
                            )
                        )
                        // While locked, the entry is cleared and no attempt is used up.
                        findViewById<NumberInputView>(R.id.inputView).resetAll()
                    } else {
                        val pwd =
                            PrefsUtil.getString(
                                this@CertActivity,
                                "certPwd" + App.userId,
                                ""
                            )
                            if (pwd == ("1:$char")) {
                            onVerifySuccess()
                        } else {
                            findViewById<NumberInputView>(R.id.inputView).resetAll()
                            onWrongPassword()
                        }
                    }
                    return true
                }
            })
        findViewById<TextView>(R.id.tvLogout).setOnClickListener {
            onLogoutClick(
                it
            )
        }
        findViewById<LockPatternView>(R.id.mLockPatternView)
            .setOnPatternListener(object : LockPatternView.OnPatternListener {
                // Clears the previous pattern, including a red error one, as soon as a new drag
                // begins.
                override fun onPatternStart() {
                    findViewById<LockPatternView>(R.id.mLockPatternView).clearPattern()
                    findViewById<LockPatternView>(R.id.mLockPatternView)
                        .setPattern(LockPatternView.DisplayMode.DEFAULT)
                }

                override fun onPatternDetected(list: List<LockPatternView.Cell>?) {
                    if (pwdLocked) {
                        findViewById<TextView>(R.id.tvTips).setText("当天输入错误已达上限")
                        findViewById<TextView>(R.id.tvTips).setTextColor(
                            ContextCompat.getColor(
                                this@CertActivity,
                                R.color.colorFF433B
                            )
                        )
                        return
                    }
                    try {
                        // Patterns of fewer than 4 cells count as a wrong attempt without reading
                        // the stored value.
                        if (list!!.size >= 4) {
                            val pwd =
                                PrefsUtil.getString(
                                    this@CertActivity,
                                    "certPwd" + App.userId,
                                    ""
                                )
                            // The cell indexes are joined with no separator, so cells with indexes
                            // 0, 1, 2 and 5 give "2:0125" to compare.
                            if ((pwd == ("2:" + list.map {
                                    it.getIndex()
                                }.joinToString(separator = "")))
                            ) {
                                onVerifySuccess()
                            } else {
                                findViewById<LockPatternView>(R.id.mLockPatternView)
                                    .setPattern(LockPatternView.DisplayMode.ERROR)
                                onWrongPassword()
                            }
                        } else {
                            // A short pattern uses up an attempt, turns red, and is cleared after
                            // 300 ms.
                            onWrongPassword()
                            findViewById<LockPatternView>(R.id.mLockPatternView)
                                .setPattern(LockPatternView.DisplayMode.ERROR)
                            findViewById<LockPatternView>(R.id.mLockPatternView)
                                .clearPatternDelayed(300)
                        }
                    } catch (unused: Exception) {
                    }
                }
            })
        findViewById<TextView>(R.id.tvForgetSecrecy).setOnClickListener {
            onVerifyErrorClick(
                it
            )
        }
    }

    /**
     * Empty on purpose in effect: Back does not dismiss the lock, so leaving it takes a successful
     * check or a logout.
     */
    override fun onBackPressed() {
    }

    @SuppressLint("SetTextI18n")
    private fun onWrongPassword() {
        // Defaults to 5 when nothing is stored. For example, a stored 3 becomes 2 and the tip
        // reads "还可以输入2次"; a result below 0 is written back as 0.
        val pwdSurplusCount = PrefsUtil.getInt(
            this,
            "pwdSurplusCount" + App.userId,
            5
        ) - 1
        PrefsUtil.putInt(
            this,
            "pwdSurplusCount" + App.userId,
            if (pwdSurplusCount > 0) pwdSurplusCount else 0
        )
        animateAvatar()
        findViewById<TextView>(R.id.tvTips).setText("密码错误,还可以输入" + pwdSurplusCount + "次")
        findViewById<TextView>(R.id.tvTips).setTextColor(ContextCompat.getColor(this, R.color.colorFF433B))
        findViewById<NumberInputView>(R.id.inputView).resetAll()
        // At zero, saves the failure time that onResume uses for the one-day lock, then logs out.
        if (pwdSurplusCount <= 0) {
            PrefsUtil.putLong(
                this,
                "pwdErrorStatusDateCert" + App.userId,
                System.currentTimeMillis()
            )
            showToast("密码错误, 请重新登录")
            logout()
        }
    }

    /**
     * Clears push notifications, alias and tags, the cached user and the token, finishes
     * MainActivity and releases the socket thread before opening LoginActivity and closing this
     * screen.
     */
    private fun logout() {
        MobPush.clearAllNotification()
        MobPush.deleteAlias()
        MobPush.cleanTags()
        PrefsUtil.getString(this.applicationContext, "dev" + App.userId, "null")
        PreferenceHelper.clearPreferences(this, "userCache")
        PrefsUtil.putString(this, "token", "")
        MainActivity.instance?.finish()
        SocketThread.instance.release()
        startActivity<LoginActivity>()
        finish()
    }

    /**
     * Posts "login_out" with an empty form; the local logout runs only when the response code is
     * 200, otherwise the server message is shown.
     */
    fun requestLogout(type: Int) {
        HttpHelper.postInActivity(
            this, "login_out", FormBody.Builder().build(),
            BaseResData::class.java, object : ResponseCallback {
                override fun onError(obj: Any?) {
                    showToast(ResponseUtils.getMessage(obj))
                }

                override fun onSuccess(obj: Any?) {
                    val resData = obj as BaseResData
                    if (resData.code == 200) {
                        logout()
                        return
                    }
                    showToast(resData.msg)
                }
            })
    }

    /**
     * Scales the avatar down to 70% and back on both axes together over 320 ms as wrong-password
     * feedback.
     */
    fun animateAvatar() {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
            *arrayOf<Animator>(
                ObjectAnimator.ofFloat(
                    findViewById<CustomRoundImageView>(R.id.ivHead),
                    "scaleX",
                    1.0f,
                    0.7f,
                    1.0f
                ).setDuration(320),
                ObjectAnimator.ofFloat(
                    findViewById<CustomRoundImageView>(R.id.ivHead),
                    "scaleY",
                    1.0f,
                    0.7f,
                    1.0f
                ).setDuration(320)
            )
        )
        animatorSet.start()
    }

    private fun onVerifySuccess() {
        // A successful check gives back the full 5 attempts.
        PrefsUtil.putInt(
            this,
            "pwdSurplusCount" + App.userId,
            5
        )
        // With a nonzero typeFilter this screen simply finishes and returns to whatever started
        // it.
        if (typeFilter == 0) {
            startActivity<MainActivity>(
                "sharePath" to intent.getStringExtra("sharePath"),
                "type" to intent.getStringExtra("type"),
                "pushData" to intent.getStringExtra("pushData")
            )
        }
        finish()
    }

    /**
     * Opens VerifyErrorActivity on top without finishing this screen.
     */
    fun onVerifyErrorClick(view: View?) {
        startActivity<VerifyErrorActivity>()
    }

    fun onLogoutClick(view: View?) {
        requestLogout(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        opened = false
        currentInstance = null
    }

    override fun onResume() {
        super.onResume()
        // Worked out again on every resume. For example, with the counter at 0 and a failure
        // stored at time T, the screen stays locked until T + 86,400,000 ms; from then on the
        // counter goes back to 5.
        pwdLocked = PrefsUtil.getInt(
            this,
            "pwdSurplusCount" + App.userId,
            5
        ) == 0
        // The lock is lifted one day after the last failed attempt
        if (pwdLocked && PrefsUtil.getLong(
                this,
                "pwdErrorStatusDateCert" + App.userId,
                0L
            ) + 86400000 <= System.currentTimeMillis()
        ) {
            PrefsUtil.putInt(
                this,
                "pwdSurplusCount" + App.userId,
                5
            )
            pwdLocked = false
        }
    }

    companion object {
        /** Set by ActivityTracker when a call screen stops over this lock screen. */
        @JvmField
        var opened = false
        /**
         * Private backing for the read-only instance getter; set in initData and cleared in
         * onDestroy.
         */
        private var currentInstance: CertActivity? = null

        val instance: CertActivity?
            get() = currentInstance
    }
}
