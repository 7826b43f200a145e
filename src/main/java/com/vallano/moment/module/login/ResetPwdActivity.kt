/*
 * Runs a password-reset screen in two server steps: sending a verification code by SMS to the
 * entered phone number, then submitting phone, code and new password. The send-code click handler
 * checks the phone and calls requestStep(0). On success it sets codeSent and starts a 60-second
 * countdown that keeps the send button disabled. The reset click handler checks every field and
 * calls requestStep(1). Text watchers on all four inputs update the reset button's selected look,
 * and they count the code as sent only after a successful send.
 */
package com.vallano.moment.module.login

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.res.ResourceIds
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.media2.MediaHelper
import com.vallano.moment.R
import com.vallano.moment.core.BaseEmptyActivity
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.widget.TransLayout
import okhttp3.FormBody
import org.jetbrains.anko.startActivity

class ResetPwdActivity : BaseEmptyActivity() {
    /**
     * Assigned in initData; the send-code success path calls timer.start(), which throws if
     * initData has not run first.
     */
    private lateinit var timer: ResendCountDownTimer
    /**
     * Becomes true only after a send_sms reply with code 200 and never goes back to false, so
     * later edits keep the reset button selected even if the phone number changes.
     */
    private var codeSent: Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_reset_pwd

    override fun onDestroy() {
        // The isInitialized guard covers teardown before initData ran; cancelling stops pending
        // ticks from touching views of a destroyed activity.
        if (::timer.isInitialized) timer.cancel()
        super.onDestroy()
    }

    override fun initViews() {
    }

    override fun initData() {
        // 60000 ms total with a 1000 ms interval gives about one tick per second for a minute
        // before onFinish re-enables the button.
        timer = ResendCountDownTimer(60 * 1000L, 1000L)
    }

    override fun initListeners() {
        findViewById<ImageView>(ResourceIds.ivBack).setOnClickListener { finish() }

        // These checks run on every click no matter whether the button is shown as selected, so
        // the watcher state only affects appearance.
        findViewById<RelativeLayout>(ResourceIds.btnReset).setOnClickListener {
            val etPwd = findViewById<EditText>(ResourceIds.etPwd)
            val etConfirmPwd = findViewById<EditText>(ResourceIds.etConfirmPwd)
            val etPhone = findViewById<EditText>(ResourceIds.etPhone)
            val etVerifyCode = findViewById<EditText>(ResourceIds.etVerifyCode)

            if (MediaHelper.isEditTextInvalid(etPhone, 0)) {
                showToast("输入手机号")
                return@setOnClickListener
            }
            if (MediaHelper.isEditTextInvalid(etVerifyCode, 0)) {
                showToast("输入验证码")
                return@setOnClickListener
            }

            if (MediaHelper.isEditTextInvalid(etPwd, 0)) {
                showToast("输入密码")
                return@setOnClickListener
            }

            if (MediaHelper.isEditTextInvalid(etConfirmPwd, 0)) {
                showToast("输入密码")
                return@setOnClickListener
            }

            // Each trimmed value is read from the other field, which changes nothing because the
            // comparison is symmetric; surrounding spaces are ignored, so "abc " and "abc" count
            // as equal.
            val newPwd = findViewById<EditText>(ResourceIds.etConfirmPwd).text.toString().trim()
            val confirmPwd = findViewById<EditText>(ResourceIds.etPwd).text.toString().trim()

            if (newPwd != confirmPwd) {
                showToast("密码不一致")
                return@setOnClickListener
            }
            requestStep(1)
        }

        // The selected flag is passed before it is toggled. The first click passes false and shows
        // the text, then marks the icon selected, and the next click passes true and masks it
        // again.
        findViewById<ImageView>(ResourceIds.ivPwdVisibility).setOnClickListener {
            val editText = findViewById<EditText>(ResourceIds.etPwd)
            setPasswordVisible(editText, it.isSelected)
            it.isSelected = !it.isSelected
        }

        findViewById<ImageView>(ResourceIds.ivConfirmPwdVisibility).setOnClickListener {
            val editText = findViewById<EditText>(ResourceIds.etConfirmPwd)
            setPasswordVisible(editText, it.isSelected)
            it.isSelected = !it.isSelected
        }

        findViewById<TextView>(ResourceIds.tvSendCode).setOnClickListener {
            // Disabled first to block repeated taps while the request runs; every failure branch
            // below and in requestStep(0) turns it back on.
            findViewById<TextView>(ResourceIds.tvSendCode).isEnabled = false

            val etPhone = findViewById<EditText>(ResourceIds.etPhone)
            if (MediaHelper.isEditTextInvalid(etPhone, 0)) {
                findViewById<TextView>(ResourceIds.tvSendCode).isEnabled = true
                showToast("请输入手机号")
                return@setOnClickListener
            }

            val phone = etPhone.text.toString().trim()

            // matches() needs the whole string to match: a 1, a digit from 3 to 9, then nine
            // digits, so 11 digits in all. "13812345678" passes, while "12812345678" fails on its
            // second digit.
            if (!Regex("[1][3456789]\\d{9}").matches(phone)) {
                showToast("手机格式错误")
                findViewById<TextView>(ResourceIds.tvSendCode).isEnabled = true
                return@setOnClickListener
            }


            requestStep(0)
        }

        val etPhone = findViewById<EditText>(ResourceIds.etPhone)
        watchInput(etPhone)

        val etVerifyCode = findViewById<EditText>(ResourceIds.etVerifyCode)
        watchInput(etVerifyCode)

        val etPwd = findViewById<EditText>(ResourceIds.etPwd)
        watchInput(etPwd)

        val etConfirmPwd = findViewById<EditText>(ResourceIds.etConfirmPwd)
        watchInput(etConfirmPwd)
    }

    /**
     * Adds a listener to one field; after any edit it looks at all four fields again, not only the
     * edited one. The button is selected only when each check passes and codeSent is true.
     */
    fun watchInput(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                findViewById<RelativeLayout>(ResourceIds.btnReset).isSelected =
                    !MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etPhone), 0)
                            && !MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etPwd), 0)
                            && !MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etConfirmPwd), 0)
                            && !MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etVerifyCode), 0)
                            && codeSent
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int,
            ) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })
    }

    /**
     * Step 0 requests the SMS code and step 1 submits the reset; any other value does nothing.
     * Both show the TransLayout loading state and each callback path hides it again.
     */
    fun requestStep(step: Int) {
        when (step) {
            0 -> {
                findViewById<TransLayout>(ResourceIds.transLayout).showLoading()
                val formBody = FormBody.Builder()
                    .add("img_code", "")
                    .add("key", "")
                    .add(
                        "phone", findViewById<EditText>(ResourceIds.etPhone).text.toString()
                            .trim()
                    )
                    .build()
                // The reply is parsed as BaseResData and passed to the callback below; onError
                // covers failures where no usable reply comes back.
                HttpHelper.postInActivity(
                    this,
                    "send_sms",
                    formBody,
                    BaseResData::class.java,
                    object : ResponseCallback {
                        override fun onError(error: Any?) {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                            showToast(ResponseUtils.getMessage(error))
                            findViewById<TextView>(ResourceIds.tvSendCode).isEnabled = true
                        }

                        override fun onSuccess(responseData: Any?) {
                            // A reply with a code other than 200 shows the server's msg and
                            // re-enables sending. A 200 reply leaves the button disabled and hands
                            // it to the countdown.
                            val baseResData = responseData as BaseResData
                            if (baseResData.code == 200) {
                                showToast("发送成功")
                                codeSent = true
                                // codeSent is set before the timer starts, but the reset button's
                                // look only changes on the next text edit because no watcher runs
                                // here.
                                timer.start()
                            } else {
                                showToast(baseResData.msg)
                                findViewById<TextView>(ResourceIds.tvSendCode).isEnabled = true
                            }
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                        }

                    })
            }

            1 -> {
                findViewById<TransLayout>(ResourceIds.transLayout).showLoading()
                // The password comes from etPwd only; etConfirmPwd was used just for the match
                // check in the click handler.
                val formBody = FormBody.Builder()
                    .add(
                        "phone", findViewById<EditText>(ResourceIds.etPhone).text.toString()
                            .trim()
                    )
                    .add(
                        "code",
                        findViewById<EditText>(ResourceIds.etVerifyCode).text.toString().trim()
                    )
                    .add(
                        "password", findViewById<EditText>(ResourceIds.etPwd).text.toString()
                            .trim()
                    )
                    .build()

                HttpHelper.postInActivity(
                    this,
                    "reset_password",
                    formBody,
                    BaseResData::class.java,
                    object : ResponseCallback {
                        override fun onError(error: Any?) {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                            showToast(ResponseUtils.getMessage(error))
                        }

                        override fun onSuccess(responseData: Any?) {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                            val baseResData = responseData as BaseResData
                            if (baseResData.code == 200) {
                                // On a code of 200 the login status screen opens with extra type
                                // set to 2, and this activity finishes so Back does not return to
                                // the reset form.
                                this@ResetPwdActivity.startActivity<LoginStatusCallActivity>(
                                    "type" to 2
                                )
                                finish()
                            } else {
                                showToast(baseResData.msg)
                            }
                        }

                    })
            }
        }
    }

    /**
     * An inner class, so its callbacks can reach the activity's views; ticks run on the thread
     * that started the timer.
     */
    inner class ResendCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Integer division drops the fraction: 59500 ms left shows 59, so the label counts
            // down through whole seconds.
            findViewById<TextView>(ResourceIds.tvSendCode).text =
                "重新获取(${millisUntilFinished / 1000})"
            // The button is disabled again on every tick, so it stays off for the whole countdown
            // even if something else turns it on.
            findViewById<TextView>(ResourceIds.tvSendCode).isEnabled = false
        }

        /**
         * Turns sending back on after the minute and removes the seconds count from the label.
         */
        override fun onFinish() {
            findViewById<TextView>(ResourceIds.tvSendCode).isEnabled = true
            findViewById<TextView>(ResourceIds.tvSendCode).text = "重新获取"
        }
    }

    /**
     * hide true sets the masking transformation; false sets one that shows the characters.
     */
    fun setPasswordVisible(editText: EditText, hide: Boolean) {
        editText.transformationMethod = if (hide) {
            PasswordTransformationMethod.getInstance()
        } else {
            HideReturnsTransformationMethod.getInstance()
        }
        try {
            // Puts the cursor back at the end of the current text after the transformation change;
            // any exception from setSelection is ignored.
            editText.setSelection(editText.text.toString().length)
        } catch (ignored: Exception) {
        }
    }
}
