/*
 * Drives the sign-up screen: the user enters a phone number, requests an SMS code, fills in a
 * nickname and two passwords, ticks the agreement and submits a registration form. Every network
 * call goes through requestByStep, where the step number picks the endpoint (4 sends the SMS, 1
 * fetches a captcha image, 3 registers). Each callback hides the loading overlay and re-enables
 * the button it disabled. The codeSent flag, set only after a successful SMS send, and the
 * agreement tick feed updateRegisterButton, whose selected state on the register button gates
 * submission. SendCodeTimer keeps the code button disabled for a minute after a send and is
 * cancelled on destroy.
 */
package com.vallano.moment.module.login

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.vallano.moment.R
import com.vallano.moment.core.BaseEmptyActivity
import com.vallano.moment.entity.Base64ResultData
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.user.UserInfoData
import com.vallano.moment.module.other.WebActivity
import com.vallano.moment.widget.CustomCheckImageView
import com.vallano.moment.widget.TransLayout

import app.media2.MediaHelper
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.res.ResourceIds

import org.jetbrains.anko.startActivity

import okhttp3.FormBody

import java.net.HttpURLConnection

class SignActivity : BaseEmptyActivity() {
    /**
     * Becomes true only after send_sms answers with code 200 in its body, and it is never reset,
     * so one successful send lets registration proceed for the rest of this activity's life.
     */
    private var codeSent = false
    /**
     * Created in initData, so touching it before then would throw; onDestroy checks isInitialized
     * for that reason.
     */
    private lateinit var timer: SendCodeTimer
    override fun getLayoutId(): Int {
        return R.layout.activity_sign
    }

    override fun initViews() {}
    override fun initData() {
        // Counts down 60 000 ms in 1 000 ms ticks, which gives the roughly sixty-second resend
        // lock shown on the code button.
        timer = SendCodeTimer(60 * 1000, 1000)
    }

    override fun onDestroy() {
        // Cancelling stops further ticks from writing to the views of a destroyed activity.
        if (::timer.isInitialized) {
            timer.cancel()
        }
        super.onDestroy()
    }

    override fun initListeners() {
        findViewById<ImageView>(ResourceIds.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(ResourceIds.btnGetCode).setOnClickListener {
            // Disabled at once so repeated taps cannot queue several SMS requests; each failure
            // path below re-enables it, while on success the timer keeps it off.
            findViewById<TextView>(ResourceIds.btnGetCode).isEnabled = false
            if (!MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etPhone), 0)) {
                val phone = findViewById<EditText>(ResourceIds.etPhone).text.toString().trim()
                // matches requires the whole trimmed string to fit: eleven digits, the first 1 and
                // the second 3 to 9. For example 13812345678 passes, while 12812345678 or a
                // twelve-digit number fails.
                val matches = Regex("[1][3456789]\\d{9}").matches(phone)
                if (!matches) {
                    showToast("手机号错误")
                    findViewById<TextView>(ResourceIds.btnGetCode).isEnabled = true
                } else {
                    requestByStep(4)
                }
            } else {
                findViewById<TextView>(ResourceIds.btnGetCode).isEnabled = true
                showToast("请输入手机号")
            }
        }
        // Tapping the captcha image reloads it, but only once the phone field holds a well-formed
        // number; an empty field and a malformed one get the same toast.
        findViewById<ImageView>(ResourceIds.ivCaptcha).setOnClickListener {
            if (!MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etPhone), 0)) {
                val phone = findViewById<EditText>(ResourceIds.etPhone).text.toString().trim()
                val matches = Regex("[1][3456789]\\d{9}").matches(phone)
                if (matches) {
                    requestByStep(1)
                } else {
                    showToast("手机号错误")
                }
            } else {
                showToast("手机号错误")
            }
        }
        findViewById<RelativeLayout>(ResourceIds.btnRegister).setOnClickListener {
            if (MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etPhone), 0)) {
                showToast("输入手机号")
            } else if (MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etVerifyCode), 0)) {
                showToast("输入验证码")
            } else if (MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etNickName), 0)) {
                showToast("输入昵称")
            } else if (MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etPwd), 0)) {
                showToast("输入密码")
            } else if (!findViewById<RelativeLayout>(ResourceIds.btnRegister).isSelected) {
                showToast("请勾选注册协议")
            } else if (findViewById<EditText>(ResourceIds.etPwd).text.toString().trim() !=
                findViewById<EditText>(ResourceIds.etConfirmPwd).text.toString().trim()) {
                showToast("两次输入的密码不一致")
            } else {
                requestByStep(3)
            }
        }
        findViewById<ImageView>(ResourceIds.ivTogglePwd).setOnClickListener {
            val pwdView = findViewById<EditText>(ResourceIds.etPwd)
            // The icon's selected state before the flip decides the mode: selected masks and
            // unselected reveals, so each tap alternates between the two.
            val isPasswordVisible = it.isSelected
            setPasswordVisible(pwdView, isPasswordVisible)
            it.isSelected = !it.isSelected
        }
        findViewById<ImageView>(ResourceIds.ivToggleConfirmPwd).setOnClickListener {
            val pwdView = findViewById<EditText>(ResourceIds.etConfirmPwd)
            val isPasswordVisible = it.isSelected
            setPasswordVisible(pwdView, isPasswordVisible)
            it.isSelected = !it.isSelected
        }
        findViewById<CustomCheckImageView>(ResourceIds.checkAgree).setOnClickListener {
            it.isSelected = !it.isSelected
            updateRegisterButton()
        }
        findViewById<TextView>(ResourceIds.tvProtocol).setOnClickListener {
            startActivity<WebActivity>(
                "title" to "用户协议",
                "url" to "https://dev-m.app.example/pages/common/protocol"
            )
        }
        // These watchers keep the register button current on each edit, and together with the
        // checkbox they are the only places where a change to codeSent gets picked up.
        addInputWatcher(findViewById(ResourceIds.etPwd))
        addInputWatcher(findViewById(ResourceIds.etNickName))
        addInputWatcher(findViewById(ResourceIds.etPhone))
        addInputWatcher(findViewById(ResourceIds.etVerifyCode))
    }

    // true masks the password, false shows it in plain text
    fun setPasswordVisible(et: EditText, isPasswordVisible: Boolean) {
        if (isPasswordVisible) {
            et.transformationMethod = PasswordTransformationMethod.getInstance()
        } else {
            et.transformationMethod = HideReturnsTransformationMethod.getInstance()
        }
        // After the transformation method is swapped, the cursor is placed at the end of the text;
        // any failure from setSelection is swallowed.
        try {
            et.setSelection(et.text.toString().length)
        } catch (e: Exception) {
        }
    }

    /**
     * Registration may proceed only when the password, nickname, phone and code fields all pass
     * MediaHelper.isEditTextInvalid with 0, codeSent is true and the agreement box is ticked. The
     * result is stored as the button's selected state, which the register click handler reads.
     */
    private fun updateRegisterButton() {
        val btn = findViewById<RelativeLayout>(ResourceIds.btnRegister)
        btn.isSelected = !MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etPwd), 0) && !MediaHelper.isEditTextInvalid(
            findViewById(ResourceIds.etNickName), 0
        ) && !MediaHelper.isEditTextInvalid(findViewById(ResourceIds.etPhone), 0) && !MediaHelper.isEditTextInvalid(
            findViewById(ResourceIds.etVerifyCode), 0
        ) && codeSent && findViewById<CustomCheckImageView>(ResourceIds.checkAgree).isSelected
    }

    fun addInputWatcher(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                updateRegisterButton()
            }
        })
    }

    /**
     * Sends one request per step value, and values other than 4, 1 and 3 do nothing. Each
     * onSuccess casts its argument to the class that was passed to HttpHelper for that call.
     */
    fun requestByStep(step: Int) {
        when (step) {
            4 -> {
                val formBody = FormBody.Builder()
                findViewById<TransLayout>(ResourceIds.loadingLayout).showLoading()
                val phone = findViewById<EditText>(ResourceIds.etPhone).text.toString().trim()
                formBody.add("phone", phone)
                HttpHelper.postInActivity(this, "send_sms", formBody.build(), BaseResData::class.java,
                    object : ResponseCallback {
                        override fun onError(o: Any?) {
                            showToast(ResponseUtils.getMessage(o))
                            findViewById<TransLayout>(ResourceIds.loadingLayout).hideLoading()
                            findViewById<TextView>(ResourceIds.btnGetCode).isEnabled = true
                        }

                        override fun onSuccess(o: Any?) {
                            val resData = o as BaseResData
                            // The status code inside the body is compared with 200; a response
                            // carrying any other code shows its msg and frees the button.
                            if (resData.code == HttpURLConnection.HTTP_OK) {
                                codeSent = true
                                // Starting the timer here rather than at tap time means the resend
                                // lock applies only after the server accepted the send.
                                timer.start()
                                showToast("发送成功")
                            } else {
                                showToast(resData.msg)
                                findViewById<TextView>(ResourceIds.btnGetCode).isEnabled = true
                            }
                            findViewById<TransLayout>(ResourceIds.loadingLayout).hideLoading()
                        }
                    })
            }

            1 -> {
                HttpHelper.getInActivity(this, "get_captcha", Base64ResultData::class.java, object :
                    ResponseCallback {
                    override fun onError(o: Any?) {
                        showToast(ResponseUtils.getMessage(o))
                        findViewById<TransLayout>(ResourceIds.loadingLayout).hideLoading()
                    }

                    override fun onSuccess(o: Any?) {
                        val data = o as Base64ResultData
                        findViewById<TransLayout>(ResourceIds.loadingLayout).hideLoading()
                        // The img field goes through decodeBase64Bitmap, so it must carry a header
                        // and a comma before the Base64 payload.
                        if (data.code == HttpURLConnection.HTTP_OK) {
                            findViewById<ImageView>(ResourceIds.ivCaptcha).setImageBitmap(
                                decodeBase64Bitmap(
                                    data.data.img
                                )
                            )
                        } else {
                            showToast(data.msg)
                        }
                    }
                })
            }

            3 -> {
                findViewById<TransLayout>(ResourceIds.loadingLayout).showLoading()
                val formBody = FormBody.Builder()
                // All four values are trimmed, including the password, which matches the trimmed
                // comparison against the confirmation field.
                formBody.add("phone", findViewById<EditText>(ResourceIds.etPhone).text.toString().trim())
                    .add("nickname", findViewById<EditText>(ResourceIds.etNickName).text.toString().trim())
                    .add("password", findViewById<EditText>(ResourceIds.etPwd).text.toString().trim())
                    .add("code", findViewById<EditText>(ResourceIds.etVerifyCode).text.toString().trim())
                HttpHelper.postInActivity(this, "register", formBody.build(), UserInfoData::class.java,
                    object : ResponseCallback {
                        override fun onError(o: Any?) {
                            showToast(ResponseUtils.getMessage(o))
                            findViewById<TransLayout>(ResourceIds.loadingLayout).hideLoading()
                        }

                        override fun onSuccess(o: Any?) {
                            val userInfoData = o as UserInfoData
                            if (userInfoData.code == HttpURLConnection.HTTP_OK) {
                                // On success the user moves to LoginStatusCallActivity with type 1
                                // and this screen closes, and the timer is cancelled in onDestroy.
                                startActivity<LoginStatusCallActivity>("type" to 1)
                                finish()
                            } else {
                                showToast(userInfoData.msg)
                            }
                            findViewById<TransLayout>(ResourceIds.loadingLayout).hideLoading()
                        }
                    })
            }
        }
    }

    fun decodeBase64Bitmap(base64Str: String): Bitmap {
        // Keeps only the text after the first comma, as in a data URI with a header before the
        // payload; a string with no comma makes index 1 throw.
        val imageBytes = Base64.decode(base64Str.split(",")[1], Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    /**
     * Declared inner so its callbacks can reach the activity's views through findViewById.
     */
    inner class SendCodeTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // 倒计时显示
            findViewById<TextView>(ResourceIds.btnGetCode).text = "重新获取(" + millisUntilFinished / 1000 + ")"
            // The label above floors the remaining milliseconds to seconds, so 59 500 ms shows 59;
            // the button stays disabled until onFinish.
            findViewById<TextView>(ResourceIds.btnGetCode).isEnabled = false
        }

        /**
         * Reached after the full minute; it re-enables the code button and sets its label without
         * a count.
         */
        override fun onFinish() {
            // 计时到0时的回调
            findViewById<TextView>(ResourceIds.btnGetCode).isEnabled = true
            findViewById<TextView>(ResourceIds.btnGetCode).text = "重新获取"
        }
    }
}
