/*
 * Shows a group announcement either as an editable form or as a read-only view, chosen by the
 * isOwner extra. In the read-only case, a notice passed in the intent fills in the poster's
 * avatar, name and time, and loadGroupInfo then fetches the group details to label the poster's
 * role. In the editable case, the save button posts the trimmed text to send_notice. On success
 * the returned message is stored locally as a group_notice message, the group's latest notice id
 * is updated, a MsgEvent is posted and the new text is returned to the caller before the screen
 * closes.
 */
package com.vallano.moment.module.chat.group

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.view.View
import app.download.AvatarUrlHelper
import app.event.MsgEvent
import app.media2.MediaHelper
import app.media2.PreferenceHelper
import app.media2.time.TimeFormatter
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.text.SimpleTextWatcher
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.db.GroupDetailsBean
import com.vallano.moment.entity.group.GroupInfoData
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.msg.SingleMsgData
import com.vallano.moment.entity.user.BaseUserBean
import com.vallano.moment.entity.user.ExtUserBean
import com.bumptech.glide.Glide
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.vallano.moment.widget.TransLayout

class GroupAnnounceActivity : BaseAct() {
    private val ivBack by lazy { findViewById<ImageView>(R.id.ivBack) }
    private val etContent by lazy { findViewById<EditText>(R.id.etContent) }
    private val tvSave by lazy { findViewById<TextView>(R.id.tvSave) }
    private val tvClose by lazy { findViewById<TextView>(R.id.tvClose) }
    private val tvAnnounceNumber by lazy { findViewById<TextView>(R.id.tvAnnounceNumber) }
    private val nsLast by lazy { findViewById<View>(R.id.nsLast) }
    private val edCommentLayout by lazy { findViewById<View>(R.id.edCommentLayout) }
    private val tvLastContent by lazy { findViewById<TextView>(R.id.tvLastContent) }
    private val rlNoticeInfo by lazy { findViewById<View>(R.id.rlNoticeInfo) }
    private val ivAvatar by lazy { findViewById<ImageView>(R.id.ivAvatar) }
    private val tvName by lazy { findViewById<TextView>(R.id.tvName) }
    private val tvTimestamp by lazy { findViewById<TextView>(R.id.tvTimestamp) }
    private val tvGrade by lazy { findViewById<TextView>(R.id.tvGrade) }
    private val transLayout by lazy { findViewById<TransLayout>(R.id.transLayout) }
    /**
     * Set in initData from the gid extra; every request and the local message key depend on it.
     */
    private lateinit var gid: String
    /**
     * Announcement text passed in by the caller; the save button compares the field against it to
     * detect whether anything changed.
     */
    private var content: String? = null
    /**
     * Copied into from_name_remark of the message built after a successful send.
     */
    private var userRemark: String? = null
    /**
     * Read from the intent only in the read-only case; loadGroupInfo compares its from and uid
     * against the group's owner and admins.
     */
    private var notice : MsgBean? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_announce_group
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        // The cast throws if the gid extra is missing, so callers must always pass it.
        gid = intent.getStringExtra("gid") as String
        content = intent.getStringExtra("content")
        userRemark = intent.getStringExtra("userRemark")
        val isOwner: Boolean = intent.getBooleanExtra("isOwner", false)
        // Owners keep the editable field and see the character counter; everyone else gets the
        // read-only layout in the else branch.
        if (isOwner) {
            tvAnnounceNumber.visibility = View.VISIBLE
        } else {
            notice = intent.getParcelableExtra("notice")
            tvSave.visibility = View.VISIBLE
            etContent.isEnabled = false
            etContent.clearFocus()
            etContent.setFocusableInTouchMode(false)
            tvSave.visibility = View.GONE
            tvClose.visibility = View.GONE
            nsLast.visibility = View.VISIBLE
            edCommentLayout.visibility = View.GONE
            tvLastContent.text = content
            if (notice != null) {
                notice?.run {
                    rlNoticeInfo.visibility = View.VISIBLE
                    Glide.with(this@GroupAnnounceActivity).load(AvatarUrlHelper.buildUrl(avatar)).into(ivAvatar)
                    tvName.text = nickname
                    // A zero timestamp falls back to the time field, so the shown time comes from
                    // whichever of the two is set.
                    tvTimestamp.text = TimeFormatter.format(if (timestamp == 0) time else timestamp)
                    loadGroupInfo()
                }
            }
        }
        // Runs in both modes: it prefills the field and sets the counter, e.g. a 37-character text
        // shows 37/200.
        if (!TextUtils.isEmpty(content)) {
            etContent.setText(content)
            tvAnnounceNumber.text = content!!.length.toString() + "/200"
        }
    }

    private fun loadGroupInfo() {
        val subUrl = "detail_group/$gid"
        HttpHelper.getInActivity(this, subUrl, GroupInfoData::class.java, object : ResponseCallback {
            override fun onSuccess(data: Any?) {
                data as GroupInfoData
                data.data?.run info@{
                    group?.run {
                        val uid = owner_uid
                        // The poster counts as owner when either from or uid equals owner_uid.
                        // Otherwise admin membership is checked against supervise_uid of the outer
                        // info object, not of the group.
                        val grade = if (uid == notice?.from || uid == notice?.uid){
                            "群主"
                        }else{
                            val supervise_uid = this@info.supervise_uid
                            // With no admin list, the poster is labelled ordinary without further
                            // checks.
                            if (supervise_uid.isNullOrEmpty()){
                                "普通"
                            }else{
                                if (supervise_uid.contains(notice?.from) || supervise_uid.contains(notice?.uid)){
                                    "管理员"
                                }else{
                                    "普通"
                                }
                            }
                        }
                        tvGrade.text = grade
                    }
                }
            }

            // Failures are ignored, so tvGrade keeps whatever text the layout gave it.
            override fun onError(error: Any?) {

            }
        })
    }

    override fun initViews() {

    }

    override fun initListeners() {
        ivBack.setOnClickListener { finish() }
        tvSave.setOnClickListener {
            // Stops here when MediaHelper rejects the field's content.
            if (MediaHelper.isEditTextInvalid(etContent, 0)) {
                return@setOnClickListener
            }
            // Compares the trimmed text, so adding only surrounding whitespace counts as no change
            // and just shows a toast.
            if (content != etContent.text.toString().trim()) {
                sendNotice(0)
            } else {
                showToast("未做修改")
            }
        }
        etContent.addTextChangedListener(object : SimpleTextWatcher(){
            @SuppressLint("SetTextI18n")
            override fun afterTextChanged(s: Editable?) {
                // Refreshes the counter on every edit, e.g. 120 characters shows 120/200.
                tvAnnounceNumber.text = "${s?.length}/200"
            }
        })
    }


    fun sendNotice(customRepId: Int) {
        transLayout.showLoading()
        // Each run of exactly four newlines is removed before sending: a, four newlines and b
        // becomes ab, while five newlines in a row leave one behind.
        val body = FormBody.Builder().add("gid", gid).add(
            "content",
            etContent.text.toString().trim().replace("\n\n\n\n","")
        ).build()
        HttpHelper.postInActivity(
            this, "send_notice", body, SingleMsgData::class.java,
            object : ResponseCallback {
                override fun onSuccess(data: Any?) {
                    transLayout.showContent()
                    data as SingleMsgData
                    // Only a 200 code counts as success; any other code shows the server message
                    // and keeps the screen open with loading cleared.
                    if (data.code == 200) {
                        // The sender's uid, avatar and nickname come from the cached user profile
                        // stored under userCache.
                        val userBean: BaseUserBean = PreferenceHelper.getObject(this@GroupAnnounceActivity,"userCache", ExtUserBean::class.java) as ExtUserBean
                        val bean = MsgBean()
                        bean.to = gid
                        bean.to_avatar = ""
                        bean.to_name = ""
                        bean.type = "group"
                        // mid, content and timestamp are taken from the server response rather
                        // than from the local field.
                        bean.mid = data.data.mid
                        bean.from = userBean.uid
                        bean.avatar = userBean.avatar
                        bean.nickname = userBean.nickname
                        bean.sub_type = "message"
                        bean.content_type = "group_notice"
                        bean.content = data.data.content
                        bean.timestamp = data.data.timestamp
                        bean.from_name_remark = userRemark
                        bean.orientation = 1
                        // Messages for this group are stored under the key group followed by the
                        // gid.
                        DbDao.getInstance(applicationContext).insertMsg("group" + gid, bean)
                        val details: GroupDetailsBean? =
                            DbDao.getInstance(applicationContext).getGroupDetails(gid)
                        // The latest notice mid is updated only when a local details record for
                        // this group already exists.
                        if (details != null) {
                            details.nearbyNoticeMid = data.data.mid
                            DbDao.getInstance(applicationContext).updateGroupDetails(details)
                        }
                        EventBus.getDefault().post(MsgEvent(bean))
                        // The result carries the trimmed field text, not the server-returned
                        // content.
                        setResult(
                            Activity.RESULT_OK,
                            Intent().putExtra("content", etContent.text.toString().trim())
                        )
                        finish()

                    } else {
                        showToast(data.msg)
                    }
                }

                // Shows the error text and clears loading, leaving the edit in place for another
                // try.
                override fun onError(error: Any?) {
                    showToast(ResponseUtils.getMessage(error))
                    transLayout.showContent()
                }
            })
    }

}
