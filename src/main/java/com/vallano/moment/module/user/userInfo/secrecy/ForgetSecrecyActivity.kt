/*
 * Lets the user recover the lock password by SMS: a code is sent to the cached phone number, then
 * checked, and on success the screen for setting a new password opens. A send_sms response with
 * code 200 sets codeSent and starts a 60-second CodeTimer that disables the resend button.
 * Submitting needs a non-empty code field and codeSent before check_code is posted. The next
 * screen depends on whether the stored certPwd starts with "1:", while the "type" extra only picks
 * the title. The timer is cancelled in onDestroy.
 */
package com.vallano.moment.module.user.userInfo.secrecy

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.media2.MediaHelper
import app.media2.PreferenceHelper
import app.media2.PrefsUtil
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils

import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.user.ExtUserBean

import okhttp3.FormBody

import org.jetbrains.anko.startActivity

class ForgetSecrecyActivity : BaseAct() {

    /**
     * Becomes true only after send_sms answers 200 and is never reset, so onSubmitClick refuses to
     * check a code before one was sent.
     */
    private var codeSent = false
    /**
     * A 60-second countdown ticking once a second, created on first use.
     */
    private val timer by lazy { CodeTimer(60000, 1000) }
    /**
     * Taken from the cached user; stays null without one, and then the send click does nothing.
     */
    private var phone: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_forget_secrecy
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        // The "type" extra defaults to 1, which gives the numeric title; any other value gives the
        // gesture title.
        findViewById<TextView>(R.id.tvTitle).text =
            if (intent.getIntExtra("type", 1) == 1) "忘记数字密码" else "忘记手势密码"
        val userBean = PreferenceHelper.getObject(
            this,
            "userCache",
            ExtUserBean::class.java
        )
        if (userBean != null) {
            phone = userBean.phone
            // Shows "+86  " followed by the phone, or by nothing when the phone is empty.
            findViewById<TextView>(R.id.tvPhone).text = "+86  " + if (!TextUtils.isEmpty(
                    userBean.phone
                )
            ) userBean.phone else ""
        }
    }

    override fun initViews() {
    }

    override fun initListeners() {
        findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvCode).setOnClickListener {
            onSendCodeClick(
               it
            )
        }
        findViewById<TextView>(R.id.tvNext).setOnClickListener {
            onSubmitClick(
                it
            )
        }
    }

    private fun onSendCodeClick(view: View?) {
        // No request is made while the phone is null or empty.
        if (!TextUtils.isEmpty(phone)) {
            requestCode(0)
        }
    }

    private fun onSubmitClick(view: View?) {
        // The empty-code check runs first, so an empty field shows its toast even before a code
        // was sent.
        if (MediaHelper.isEditTextInvalid(findViewById<EditText>(R.id.etContent), 0)) {
            showToast("验证码不能为空")
        } else if (codeSent) {
            requestCode(1)
        } else {
            showToast("请先获取验证码")
        }
    }

    /**
     * 0 sends the SMS code and 1 checks the entered code; any other value does nothing.
     */
    fun requestCode(type: Int) {
        if (type == 0) {
            HttpHelper.postInActivity(this, "send_sms", FormBody.Builder()
                .add("phone", phone.toString()).build(),
                BaseResData::class.java, object : ResponseCallback {
                override fun onError(obj: Any?) {
                    showToast(ResponseUtils.getMessage(obj))
                }

                override fun onSuccess(obj: Any?) {
                    val resData = obj as BaseResData
                    if (resData.code == 200) {
                        codeSent = true
                        timer.start()
                        return
                    }
                    showToast(resData.msg)
                }
            })
        } else if (type == 1) {
            HttpHelper.postInActivity(this, "check_code", FormBody.Builder()
                .add("code", findViewById<EditText>(R.id.etContent).text.toString().trim()).build(),
                BaseResData::class.java, object : ResponseCallback {
                override fun onError(obj: Any?) {
                    showToast(ResponseUtils.getMessage(obj))
                }

                override fun onSuccess(obj: Any?) {
                    val resData = obj as BaseResData
                    if (resData.code == 200) {
                        val pwd =
                            PrefsUtil.getString(
                                this@ForgetSecrecyActivity,
                                "certPwd" + App.userId,
                                ""
                            )
                        // The format of the stored password decides the next screen, which gets
                        // "type" 1 either way.
                        if (pwd.startsWith("1:")) {
                            this@ForgetSecrecyActivity.startActivity<NumberSecrecyActivity>(
                                "type" to 1
                            )
                        } else {
                            this@ForgetSecrecyActivity.startActivity<GestureActivity>(
                                "type" to 1
                            )
                        }
                        // Finishing here keeps Back from returning to the recovery screen after
                        // the new-password screen opens.
                        finish()
                        return
                    }
                    showToast(resData.msg)
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    /**
     * During the countdown the resend button is disabled and grey; onFinish enables it again and
     * restores the blue color.
     */
    inner class CodeTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 59,999 ms left shows "重新获取(59)" and 999 ms shows 0.
            findViewById<TextView>(R.id.tvCode).text = "重新获取(" + millisUntilFinished / 1000 + ")"
            findViewById<TextView>(R.id.tvCode).isEnabled = false
            findViewById<TextView>(R.id.tvCode).setTextColor(
                ContextCompat.getColor(
                    this@ForgetSecrecyActivity,
                    R.color.colorGrayText
                )
            )
        }

        override fun onFinish() {
            findViewById<TextView>(R.id.tvCode).isEnabled = true
            findViewById<TextView>(R.id.tvCode).text = "重新获取"
            findViewById<TextView>(R.id.tvCode).setTextColor(
                ContextCompat.getColor(
                    this@ForgetSecrecyActivity,
                    R.color.colorPrimeBlue
                )
            )
        }
    }
}
