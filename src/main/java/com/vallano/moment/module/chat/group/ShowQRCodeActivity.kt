/*
 * Shows a group's QR code and lets the user save it. initData picks the label from the intent and
 * posts a get_qrcode request. A reply with code 200 stores the image URL in qrUrl and loads it
 * into the image view with Glide. The save button asks for storage write permission when needed,
 * and down then saves the URL stored in qrUrl.
 */
package com.vallano.moment.module.chat.group

import android.Manifest
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import app.download.saveImage
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.SingleData
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import okhttp3.FormBody

class ShowQRCodeActivity : BaseAct() {

    /**
     * Stays null until a get_qrcode reply with code 200 arrives, and down checks it before saving.
     */
    private var qrUrl: String? = null
    private var gid: String? = null

    override fun getLayoutId() = R.layout.activity_qr_code

    override fun initData() {
        gid = intent.getStringExtra("gid")
        val groupId = intent.getStringExtra("groupId")
        // A non-empty groupId becomes the label. Otherwise gid is shown, and a missing gid appears
        // as the text "null" because toString is called on a null String?.
        if (!TextUtils.isEmpty(groupId)) {
            findViewById<TextView>(R.id.tv_qr_code_group_id).text = groupId
        } else {
            findViewById<TextView>(R.id.tv_qr_code_group_id).text = gid.toString()
        }
        loadQrCode(0)
    }

    override fun initViews() {}

    override fun initListeners() {
        findViewById<ImageView>(R.id.iv_app_list_close).setOnClickListener { onCloseClick(it) }
        findViewById<TextView>(R.id.tv_qr_code_save_button).setOnClickListener { onSaveClick(it) }
    }

    /**
     * 保存二维码
     */
    fun down() {
        // A save made before a successful reply, or after an error or a code other than 200, ends
        // here with a toast.
        if (qrUrl == null) {
            showToast("网络异常, 图片保存失败")
            return
        }
        saveImage(qrUrl!!) { errorMessage -> showToast(errorMessage) }
    }

    /**
     * 加载群二维码
     */
    fun loadQrCode(flag: Int) {
        val requestBody: FormBody = FormBody.Builder()
            .add("type", "2")
            .add("gid", gid.toString())
            .build()
        HttpHelper.postInActivity(
            this, "get_qrcode", requestBody, SingleData::class.java,
            object : ResponseCallback {
                override fun onError(t: Any?) {
                    showToast(ResponseUtils.getMessage(t))
                }

                override fun onSuccess(t: Any?) {
                    val data = t as SingleData
                    // Any other code is ignored without a message and leaves qrUrl unchanged.
                    if (data.code == 200) {
                        qrUrl = data.data.qr_url
                        Glide.with(this@ShowQRCodeActivity).load(data.data.qr_url)
                            .apply(RequestOptions().centerCrop())
                            .into(findViewById<ImageView>(R.id.iv_show_qr_code))
                    }
                }
            }
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Code 0 matches the request made in onSaveClick. A denial or an empty result array
            // does nothing.
            0 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                down()
            }
        }
    }

    private fun onCloseClick(view: View?) {
        finish()
    }

    private fun onSaveClick(view: View?) {
        // 判断权限
        if (isAtLeastMarshmallow()
            && isPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            // down runs from here only through onRequestPermissionsResult. When
            // isAtLeastMarshmallow is false or the permission is not denied, the else branch saves
            // at once.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                0
            )
        } else {
            down()
        }
    }
}
