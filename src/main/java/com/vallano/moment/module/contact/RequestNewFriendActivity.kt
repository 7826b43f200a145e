/*
 * Sends a friend request to the user whose uid arrives as the "uid" intent extra. Tapping the
 * top-right text posts the trimmed message as form field "msg" to apply_friend/{uid}, with a
 * loading overlay shown until the reply arrives. A reply with code 200 shows a toast and closes
 * the screen; any other code or an error shows the server message and leaves the screen open.
 */
package com.vallano.moment.module.contact

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.widget.TransLayout
import okhttp3.FormBody

class RequestNewFriendActivity : BaseAct() {

    private var friendUid: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_new_friend_request
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivTopBack).setOnClickListener(::onBackClick)
        findViewById<TextView>(R.id.tvTopRight).setOnClickListener(::onSubmitClick)
    }

    override fun initViews() {
    }

    private fun onBackClick(view: View) {
        finish()
    }

    override fun initData() {
        // The uid stays null if the extra is missing, and it is put into the request path as it
        // is.
        friendUid = intent.getStringExtra("uid")
    }

    private fun onSubmitClick(view: View) {
        submitRequest(0)
    }

    fun submitRequest(type: Int) {
        findViewById<TransLayout>(R.id.viewTrans).showLoading()
        HttpHelper.postInActivity(
            this,
            "apply_friend/$friendUid",
            FormBody.Builder().apply {
                // The message is trimmed, so input of only spaces is sent as an empty msg.
                add("msg", findViewById<EditText>(R.id.etMessage).text.toString().trim())
            }.build(),
            BaseResData::class.java,
            object : ResponseCallback {
                override fun onError(httpError: Any?) {
                    findViewById<TransLayout>(R.id.viewTrans).showContent()
                    showToast(ResponseUtils.getMessage(httpError))
                }

                override fun onSuccess(response: Any?) {
                    val data = response as BaseResData
                    // Only code 200 counts as success; any other code keeps the screen open so the
                    // user can edit and send again.
                    if (data.code == 200) {
                        showToast("好友请求发送成功")
                        finish()
                    } else {
                        showToast(data.msg)
                    }
                    // The overlay is cleared in both branches, even after finish has been called.
                    findViewById<TransLayout>(R.id.viewTrans).showContent()
                }
            })
    }
}
