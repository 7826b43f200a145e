/*
 * Shows one group notice message taken from the intent extra "data": the sender's avatar,
 * nickname, content and formatted time, plus a role label fetched from the server. initData fills
 * the views, keeps the message's to field as groupId, and then calls loadGroupDetails. The
 * callback of loadGroupDetails compares the group's owner_uid and supervise_uid with the message's
 * from and uid, and writes the result to tvRole.
 */
package com.vallano.moment.module.chat.group

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.vallano.moment.R
import com.vallano.moment.core.BaseEmptyActivity
import com.vallano.moment.entity.group.GroupInfoData
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.widget.CustomRoundImageView

import app.net.HttpHelper
import app.net.ResponseCallback
import app.download.AvatarUrlHelper
import app.media2.time.TimeFormatter
import com.bumptech.glide.Glide

class GroupNoticeDetailsActivity : BaseEmptyActivity() {

    private var message: MsgBean? = null

    private var groupId: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_group_notice_details
    }

    override fun initViews() {}

    override fun initData() {
        message = intent.getParcelableExtra("data")
        if (message != null) {
            try {
                Glide.with(this)
                    .asBitmap()
                    .load(AvatarUrlHelper.buildUrl(message!!.avatar))
                    .into(findViewById<CustomRoundImageView>(R.id.ivAvatar))
                findViewById<TextView>(R.id.tvNickname).text = message!!.nickname
                findViewById<TextView>(R.id.tvContent).text = message!!.content

                // A timestamp of 0 falls back to the time field; for example, timestamp 0 and time
                // 500 formats 500, while timestamp 700 formats 700 whatever time holds.
                val time = if (message!!.timestamp == 0) {
                    message!!.time
                } else {
                    message!!.timestamp
                }

                findViewById<TextView>(R.id.tvTime).text = TimeFormatter.format(time)

                // groupId is only set here, and loadGroupDetails puts it in the request path, so
                // this line must run before that call.
                groupId = message!!.to
            } catch (e: Exception) {
            }
        }

        loadGroupDetails(0)
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackClick(it) }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    fun loadGroupDetails(page: Int) {
        HttpHelper.getInActivity(
            this,
            "detail_group/$groupId",
            GroupInfoData::class.java,
            object : ResponseCallback {
                override fun onSuccess(o: Any?) {
                    val responseData = o as GroupInfoData
                    if (responseData.data != null && responseData.data.group != null) {
                        val owner = responseData.data.group.owner_uid
                        val from = message?.from
                        val uid = message?.uid
                        // The owner test runs first, so a sender who is owner and also listed in
                        // supervise_uid gets the owner label; a null or empty supervise_uid skips
                        // the membership check and yields the ordinary label.
                        val manager = responseData.data.supervise_uid
                        // The sender's role: owner, admin or ordinary member
                        val role = if (owner == from || owner == uid) {
                            "群主"
                        } else if (manager == null || manager.isEmpty()) {
                            "普通"
                        } else if (manager.contains(from) || manager.contains(uid)) {
                            "管理员"
                        } else {
                            "普通"
                        }

                        findViewById<TextView>(R.id.tvRole).text = role
                    }

                }

                override fun onError(o: Any?) {
                }

            })
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations closes the screen with no transition, and this applies to
        // every finish call, including the back button.
        overridePendingTransition(0, 0)
    }
}
