/*
 * A screen that shows a user's QR card. It sets its title, wires the back arrow to finish(), and
 * when data loads it posts get_qrcode with the uid passed in the intent, then loads the returned
 * image address into ivQrCode with Glide or shows the server's message as a toast.
 */
package com.vallano.moment.module.user.userInfo

import android.widget.ImageView
import android.widget.TextView
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import com.bumptech.glide.Glide
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.SingleData
import okhttp3.FormBody

/**
 * The user's own QR card: POST get_qrcode type=1 gives `qr_url` (type 2 is the group card in
 * ShowQRCodeActivity).
 */
class UserQrCodeActivity : BaseAct() {

    override fun getLayoutId(): Int = R.layout.activity_user_qr_code

    override fun initViews() {
        findViewById<TextView>(R.id.tvTitle).text = "我的二维码"
    }

    override fun initData() {
        // A missing "uid" extra is sent as an empty string rather than left out of the form.
        HttpHelper.postInActivity(this, "get_qrcode", FormBody.Builder().add("type", "1")
            .add("uid", intent.getStringExtra("uid") ?: "").build(), SingleData::class.java,
            object : ResponseCallback {
                override fun onError(o: Any?) {
                    showToast(ResponseUtils.getMessage(o), 0)
                }

                override fun onSuccess(o: Any?) {
                    val result = o as SingleData
                    // Only code 200 together with a non-null data object loads the image; any
                    // other answer, including 200 with no data, shows msg instead.
                    if (result.code == 200 && result.data != null) {
                        Glide.with(this@UserQrCodeActivity).load(result.data.qr_url)
                            .into(findViewById<ImageView>(R.id.ivQrCode))
                    } else {
                        showToast(result.msg, 0)
                    }
                }
            })
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
    }
}
