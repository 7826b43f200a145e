/*
 * Shows a group whose id comes from the launching intent's "gid" extra, and lets the user join it.
 * initData reads the id and calls loadGroupOrJoin(0), which fetches the group and stores it in
 * groupDetails. The join button acts only once that field is set, and then calls
 * loadGroupOrJoin(1). On a 200 join reply the code posts a room-join event and a message event,
 * adds a push tag for the group, writes a notice into the local database and closes the screen.
 */
package com.vallano.moment.module.other

import android.annotation.SuppressLint
import android.widget.ImageView
import android.widget.TextView
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.core.SuperActivity
import com.vallano.moment.db.DbDao
import com.vallano.moment.db.GroupDetailsBean
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.CreateGroupData
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.widget.CustomRoundImageView
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.Glide
import com.mob.pushsdk.MobPush
import app.event.JoinRoomEvent
import app.event.MessageEvent
import app.net.HttpHelper
import app.net.ResponseCallback
import app.media2.PreferenceHelper
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus

class ScanGroupDetailsActivity : BaseAct() {
    /**
     * Set in initData before any request is sent, and read by both request paths and by every
     * message built here.
     */
    private lateinit var gid:String
    /**
     * Stays null until a fetch returns data; it gates the join button and supplies the name and
     * avatar for the join messages.
     */
    private var groupDetails: GroupDetailsBean? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_scan_group_details
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.join_group).setOnClickListener {
            // Blocks a join until the group fetch has returned data, so the join messages below
            // carry the fetched name and avatar.
            if (groupDetails != null) {
                loadGroupOrJoin(1)
            }
        }
    }

    override fun initViews() {

    }

    override fun initData() {
        // The !! makes a launch without a "gid" extra throw here, before any request is sent.
        gid = intent.getStringExtra("gid")!!
        loadGroupOrJoin(0)
    }

    /*
     * 查询群聊或者加群
     * */
    private fun loadGroupOrJoin(type:Int) {
        // type selects the action: 0 fetches the group, 1 sends the join request, and any other
        // value does nothing.
        if (type == 0) {
            HttpHelper.getInActivity(this, "get_group/$gid", CreateGroupData::class.java,
                object : ResponseCallback {
                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(o: Any?) {
                        val httpResponse = o as CreateGroupData
                        // Only code 200 with non-null data fills the views; 200 with null data
                        // leaves the screen unchanged and shows no toast.
                        if (httpResponse.code == 200) {
                            val data = httpResponse.data
                            if (data != null) {
                                groupDetails = data

                                Glide.with(this@ScanGroupDetailsActivity)
                                    .load(app.download.AvatarUrlHelper.buildUrl(data.avatar))
                                    .into(findViewById<CustomRoundImageView>(R.id.group_avatar))
                                // The member count follows the name in parentheses, e.g. groupname
                                // "Hikers" with num 12 shows "Hikers(12)".
                                findViewById<TextView>(R.id.group_name).text = data.groupname + "(" + data.num + ")"
                            }
                        } else {
                            this@ScanGroupDetailsActivity.showToast(httpResponse.msg)
                        }
                    }

                    override fun onError(o: Any?) {
                        this@ScanGroupDetailsActivity.showToast(
                            app.net.ResponseUtils.getMessage(o))
                    }
                }
            )
        } else if (type == 1) {
            // Both callbacks hide the loading overlay, so any reply, whatever its code, clears it.
            findViewById<TransLayout>(R.id.trans_layout).showLoading()
            HttpHelper.postInActivity(this, "join_group/$gid", FormBody.Builder().build(),
                BaseResData::class.java, object : ResponseCallback {
                    override fun onSuccess(o: Any?) {
                        findViewById<TransLayout>(R.id.trans_layout).hideLoading()
                        val baseResData = o as BaseResData
                        if (baseResData.code == 200) {
                            this@ScanGroupDetailsActivity.showToast("加群成功")
                            // The room key is "group-" plus gid, e.g. gid 42 posts "group-42"; the
                            // database conversation id below is "group42", with no dash.
                            EventBus.getDefault().post(JoinRoomEvent("group-$gid"))
                            // The cast expects a cached user object under "userCache"; its
                            // nickname fills both message texts.
                            val localUser =
                                PreferenceHelper.getObject(this@ScanGroupDetailsActivity, "userCache",
                                    ExtUserBean::class.java) as ExtUserBean

                            //  加群通知消息
                            EventBus.getDefault().post(MessageEvent(MsgBean().apply {
                                // The posted event message is text-typed and has no mid, while the
                                // stored copy below is notice-typed and gets its own mid; both use
                                // the same content and timestamp rule.
                                this.type = "group"
                                // The timestamp is in seconds: milliseconds are divided by 1000
                                // and then narrowed to Int.
                                timestamp = (System.currentTimeMillis() / 1000).toInt()
                                to = this@ScanGroupDetailsActivity.gid
                                to_name = this@ScanGroupDetailsActivity.groupDetails?.groupname
                                to_avatar = this@ScanGroupDetailsActivity.groupDetails?.avatar
                                content = "${localUser.nickname}加入群聊"
                                content_type = "txt"
                                sub_type = "txt"
                                unread_count = 0
                            }))
                            // Subscribes the device to the group's push tag, e.g. gid 42 gives
                            // "mpush_dev_tag_42".
                            MobPush.addTags(arrayOf("mpush_dev_tag_$gid"))

                            val dbDao = DbDao.getInstance(applicationContext)
                            val conversionId = "group$gid"
                            val bean = MsgBean().apply {
                                this.type = "group"
                                timestamp = (System.currentTimeMillis() / 1000).toInt()
                                to = this@ScanGroupDetailsActivity.gid
                                to_name = this@ScanGroupDetailsActivity.groupDetails?.groupname
                                to_avatar = this@ScanGroupDetailsActivity.groupDetails?.avatar
                                content = "${localUser.nickname}加入群聊"
                                content_type = "notice"
                                sub_type = "notice"
                                // mid joins gid and the current time in milliseconds, e.g. gid 42
                                // at time 1000 gives "421000".
                                mid = gid + System.currentTimeMillis()
                                unread_count = 0
                                avatar = ""
                                name = ""
                            }
                            // The notice is written before finish, so it is already in the local
                            // database when the screen closes.
                            dbDao.insertMsg(conversionId, bean)
                            finish()
                        } else if (baseResData.code == 201) {
                            // Code 201 shows a pending-review toast; the screen stays open and no
                            // events or database writes happen.
                            this@ScanGroupDetailsActivity.showToast("申请已发送,待审核...")
                        } else {
                            this@ScanGroupDetailsActivity.showToast(baseResData.msg)
                        }
                    }

                    override fun onError(o: Any?) {
                        this@ScanGroupDetailsActivity.showToast(
                            app.net.ResponseUtils.getMessage(o))
                        findViewById<TransLayout>(R.id.trans_layout).hideLoading()
                    }
                })
        }

    }
}
