/*
 * Shows the cached user's nickname, signature and avatar, and saves edits to the nickname or
 * signature. A tap starts the edit screen for a result, passing the current value.
 * onActivityResult maps the request code to a form field, and save posts that one field. On
 * success the user object returned by the server replaces both user and the cached "userCache",
 * UserInfoEvent is posted and the screen is redrawn; on failure a toast is shown and nothing
 * changes.
 */
package com.vallano.moment.module.user.userInfo

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import app.download.AvatarUrlHelper
import app.event.UserInfoEvent
import app.media2.PreferenceHelper
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import com.bumptech.glide.Glide
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.entity.user.UserInfoData
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus

/**
 * The user's own profile: avatar, nickname and signature. The nickname and signature are edited
 * in EditNickName2Activity / EditSignActivity and saved here with POST update_user; the cached
 * user is replaced and UserInfoEvent tells the "me" tab.
 */
class UserInfoActivity : BaseAct() {
    /**
     * Null until initData, and still null when no cached user exists; then render draws nothing
     * and the edit screens receive a null extra.
     */
    private var user: ExtUserBean? = null

    override fun getLayoutId(): Int = R.layout.activity_user_info

    override fun initViews() {
        findViewById<TextView>(R.id.tvTitle).text = "个人信息"
    }

    override fun initData() {
        user = PreferenceHelper.getObject(this, "userCache", ExtUserBean::class.java)
        render()
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNickname).setOnClickListener {
            // The request code is what onActivityResult uses to choose the nickname field.
            startActivityForResult(Intent(this, EditNickName2Activity::class.java).putExtra("name", user?.nickname), REQUEST_NICKNAME)
        }
        findViewById<TextView>(R.id.tvSign).setOnClickListener {
            // The request code is what onActivityResult uses to choose the sign field.
            startActivityForResult(Intent(this, EditSignActivity::class.java).putExtra("sign", user?.sign), REQUEST_SIGN)
        }
    }

    private fun render() {
        val bean = user ?: return
        findViewById<TextView>(R.id.tvNickname).text = bean.nickname
        findViewById<TextView>(R.id.tvSign).text = bean.sign
        Glide.with(this).load(AvatarUrlHelper.buildUrl(bean.avatar)).into(findViewById(R.id.ivAvatar))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val content = data?.getStringExtra("content")
        // Needs RESULT_OK and a non-null "content"; an empty string still passes and is saved.
        if (resultCode != RESULT_OK || content == null) return
        // Unknown request codes are ignored.
        when (requestCode) {
            REQUEST_NICKNAME -> save("nickname", content)
            REQUEST_SIGN -> save("sign", content)
        }
    }

    private fun save(field: String, value: String) {
        // Each request carries a single field; for example, save("sign", "hi") posts sign=hi.
        HttpHelper.postInActivity(this, "update_user", FormBody.Builder().add(field, value).build(),
            UserInfoData::class.java, object : ResponseCallback {
                override fun onError(o: Any?) {
                    showToast(ResponseUtils.getMessage(o), 0)
                }

                override fun onSuccess(o: Any?) {
                    val result = o as UserInfoData
                    // A 200 response without data is rejected the same way as a failed code.
                    if (result.code != 200 || result.data == null) {
                        showToast(result.msg, 0)
                        return
                    }
                    // The server's whole object replaces the local one, not just the edited field.
                    user = result.data
                    PreferenceHelper.putObject(this@UserInfoActivity, "userCache", result.data)
                    // The cache is written before the event is posted, so a subscriber that reads
                    // userCache when the event arrives gets the new value.
                    EventBus.getDefault().post(UserInfoEvent())
                    render()
                }
            })
    }

    companion object {
        /**
         * Request codes for the two edit screens; onActivityResult maps each to the form field it
         * saves.
         */
        const val REQUEST_NICKNAME = 1
        const val REQUEST_SIGN = 2
    }
}
