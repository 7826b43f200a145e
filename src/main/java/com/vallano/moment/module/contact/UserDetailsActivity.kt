package com.vallano.moment.module.contact

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.dialog.DeleteFriendsDialog
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.media2.PrefsUtil
import app.media2.PreferenceHelper
import app.media2.TimeUtils
import app.download.AvatarUrlHelper
import app.event.FriendEvent
import app.event.OperatorEvent
import app.event.UserOfflineEvent
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.msg.SingleMsgData
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.entity.user.UserInfoData
import com.vallano.moment.module.chat.P2PActivity
import com.vallano.moment.module.chat.P2PDetailsActivity
import com.vallano.moment.module.chat.ShowPicActivity
import com.vallano.moment.module.chat.TeamChatActivity
import com.vallano.moment.module.user.userInfo.EditNameActivity
import com.vallano.moment.widget.RectRelativeView
import com.vallano.moment.widget.TransLayout
import com.vallano.moment.widget.ViewMoreGroupView
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.ThreadMode
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.internals.AnkoInternals

@Suppress("UNUSED_PARAMETER")
class UserDetailsActivity : BaseAct() {
    private var isFriend = false
    private var avatarUrl: String? = ""
    private var displayName: String? = null
    private var userInfo: ExtUserBean? = null
    private var username: String? = ""
    private var requestId: String? = null
    private var uid: String? = null
    private var isAdmin: Boolean = false
    private var type = 0

    companion object {

        /**
         * A static reference to the current screen, read through activity. It is set in initData
         * and cleared in finish().
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: UserDetailsActivity? = null

        val activity: UserDetailsActivity?
            get() {
                return instance
            }
    }

    private fun onAvatarClick(v: View) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            AnkoInternals.internalStartActivity(
                this@UserDetailsActivity,
                ShowPicActivity::class.java,
                arrayOf(
                    "path" to avatarUrl
                )
            )
            overridePendingTransition(
                R.anim.act_enter_alpha,
                0
            )
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * The negative button depends on state. For a friend it deletes (request 2), only after the
     * dialog confirms. With a pending request id it refuses (request 4). Otherwise it does
     * nothing.
     */
    private fun onNegativeActionClick(view: View) {
        if (isFriend) {
            //执行删除好友的操作
            DeleteFriendsDialog(this).setOnConfirmListener {
                onConfirmDeleteClick(it)
            }.show()
        } else if (!TextUtils.isEmpty(requestId)) {
            runRequest(4)
        }
    }

    private fun onConfirmDeleteClick(view: View) {
        runRequest(2)
    }

    /**
     * For a friend, any open team chat, P2P chat and P2P details screen is finished before
     * P2PActivity is passed uid and displayName, so only the new chat remains. With a pending
     * request id this accepts (request 3). Otherwise uid goes to RequestNewFriendActivity.
     */
    private fun onPositiveActionClick(view: View) {
        if (isFriend) {
            TeamChatActivity.getCurrentInstance()?.finish()
            P2PActivity.getCurrentInstance()?.finish()
            P2PDetailsActivity.instance?.finish()
            AnkoInternals.internalStartActivity(
                this@UserDetailsActivity,
                P2PActivity::class.java,
                arrayOf(
                    "uid" to uid,
                    "name" to displayName
                )
            )
            NewNotifyActivity.getActivity()?.finish()
            finish()
        } else if (!TextUtils.isEmpty(requestId)) {
            //接受好友的请求
            runRequest(3)
        } else {
            AnkoInternals.internalStartActivity(
                this@UserDetailsActivity,
                RequestNewFriendActivity::class.java,
                arrayOf(
                    "uid" to uid
                )
            )
        }
    }

    private fun onEditRemarkClick(view: View) {
        // Request code 5 must match the branch in onActivityResult that reads the "content" extra
        // back.
        AnkoInternals.internalStartActivityForResult(
            this@UserDetailsActivity,
            EditNameActivity::class.java,
            5,
            arrayOf(
                "type" to 1,
                "name" to userInfo?.remark
            )
        )
    }

    /**
     * With a null username nothing is copied and no toast appears. Any exception from the
     * clipboard is swallowed.
     */
    private fun onCopyUsernameClick(view: View) {
        try {
            username?.let {
                val cmb =
                    this@UserDetailsActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData: ClipData = ClipData.newPlainText("Label", it)
                cmb.setPrimaryClip(clipData)
                showToast("复制成功")
            }
        } catch (e: Exception) {

        }
    }

    override fun initListeners() {
        findViewById<RectRelativeView>(R.id.avatar_container)
            .setOnClickListener { onAvatarClick(it) }
        findViewById<ImageView>(R.id.back).setOnClickListener { onBackClick(it) }
        findViewById<TextView>(R.id.negative_action)
            .setOnClickListener { onNegativeActionClick(it) }
        findViewById<TextView>(R.id.positive_action)
            .setOnClickListener { onPositiveActionClick(it) }
        findViewById<ViewMoreGroupView>(R.id.edit_remark)
            .setOnClickListener { onEditRemarkClick(it) }
        findViewById<TextView>(R.id.copy_username)
            .setOnClickListener { onCopyUsernameClick(it) }
    }

    override fun initViews() {
    }

    /**
     * Reloads the profile (request 0) only for events about the shown uid: "addFriend" also clears
     * requestId so the reload does not offer accept and refuse again. "init" reloads unless the
     * shown uid is the signed-in user, whose data comes from request 5. Any other event type is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addFriendEvent(friendEvent: FriendEvent) {
        if (friendEvent.type == "addFriend") {
            if (friendEvent.bean?.uid != uid) {
                return
            }
            requestId = null
        } else if (friendEvent.type == "removeFriend") {
            if ((friendEvent.bean?.uid ?: null) != uid)
                return
        } else if (friendEvent.type == "init") {
            if (PrefsUtil.getString(
                    this,
                    "userId",
                    ""
                ) == uid
            ) return
        } else return
        runRequest(0)
    }

    /**
     * 按类型执行请求：0 获取好友资料，1 申请好友，2 删除好友，3 同意，4 拒绝，5 获取自己的资料
     */
    fun runRequest(type: Int) {
        when (type) {
            0 -> {
                HttpHelper.getInActivity(
                    this,
                    "get_friend_info/$uid",
                    UserInfoData::class.java,
                    object : ResponseCallback {
                        override fun onError(msg: Any?) {
                            showToast(
                                ResponseUtils.getMessage(
                                    msg
                                )
                            )
                            // On a failed load both actions are hidden, so no add or delete runs
                            // against an unknown relation.
                            findViewById<TextView>(R.id.positive_action)
                                .visibility = View.GONE
                            findViewById<TextView>(R.id.negative_action)
                                .visibility = View.GONE
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                        }

                        @SuppressLint("SetTextI18n")
                        @Suppress("UNUSED_EXPRESSION")
                        override fun onSuccess(data: Any?) {
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                            val tUserInfoData = data as UserInfoData
                            // With code 200 but no data nothing is changed apart from the content
                            // being shown.
                            if (tUserInfoData.code == 200) {
                                tUserInfoData.data?.let {
                                    findViewById<TextView>(R.id.state).text =
                                        if (it.state == "online") {
                                            "在线"
                                        } else {
                                            // logout_timestamp is in seconds, so the current time
                                            // is divided by 1000 first; with now at 1,000,600 s
                                            // and logout at 1,000,000 s the formatter gets 600.
                                            TimeUtils.formatElapsed(
                                                System.currentTimeMillis() / 1000 - it.logout_timestamp
                                            )
                                        }
                                    findViewById<View>(R.id.state_indicate).visibility =
                                        if (it.state == "online") View.VISIBLE else View.GONE
                                    userInfo = it
                                    username = it.username
                                    avatarUrl = it.avatar
                                    Glide.with(this@UserDetailsActivity)
                                        .asBitmap()
                                        .load(
                                            AvatarUrlHelper.buildUrl(
                                                it.avatar
                                            )
                                        )
                                        .apply(
                                            RequestOptions()
                                                .placeholder(R.mipmap.icon_default_avatar)
                                                .error(
                                                    R.mipmap.icon_default_avatar
                                                )
                                        )
                                        .into(findViewById<ImageView>(R.id.avatar))
                                    findViewById<TextView>(R.id.name).text =
                                        it.nickname
                                    findViewById<TextView>(R.id.user_id).text =
                                        "007号：${it.username}"
                                    findViewById<ViewMoreGroupView>(R.id.user_autograph).setMsgCount(
                                        it.sign
                                    )

                                    // isFriend decides what both action buttons do on click, so it
                                    // is set before the buttons are relabelled.
                                    isFriend = it.isIs_friend
                                    if (it.isIs_friend) {
                                        findViewById<ViewMoreGroupView>(R.id.edit_remark)
                                            .visibility = View.VISIBLE
                                        // An empty or null remark falls back to the nickname. The
                                        // separate nickname line appears only when a remark
                                        // exists, since otherwise the title already is the
                                        // nickname.
                                        displayName = if (TextUtils.isEmpty(it.remark))
                                            it.nickname
                                        else it.remark
                                        if (!TextUtils.isEmpty(it.remark)) {
                                            findViewById<TextView>(R.id.nickname).visibility =
                                                View.VISIBLE
                                            findViewById<TextView>(R.id.nickname).text =
                                                "昵称：${it.nickname}"
                                        }
                                        findViewById<ViewMoreGroupView>(R.id.edit_remark).setMsgCount(
                                            it.remark
                                        )
                                        findViewById<TextView>(R.id.name).text =
                                            displayName
                                        findViewById<TextView>(R.id.negative_action)
                                            .visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.positive_action)
                                            .visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.negative_action).text =
                                            "删除好友"
                                        findViewById<TextView>(R.id.positive_action).text =
                                            "发起聊天"
                                        DbDao.getInstance(applicationContext).updateAllUser(
                                            uid!!,
                                            it.remark,
                                            it.nickname,
                                            it.avatar
                                        )
                                        findViewById<TextView>(R.id.user_id).visibility =
                                            View.VISIBLE
                                        findViewById<TextView>(R.id.copy_username).visibility =
                                            View.VISIBLE
                                    } else {
                                        // A non-friend is cached through saveUser, not
                                        // updateFriend. Both need the uid extra to be present.
                                        DbDao.getInstance(applicationContext).queryUserFromAllTable(
                                            uid!!,
                                            it.avatar,
                                            it.nickname,
                                            it.remark,
                                            true
                                        )
                                        findViewById<TextView>(R.id.positive_action).text =
                                            "加好友"
                                        // Not a friend: the negative button is shown only while a
                                        // request id is pending, and then the positive label
                                        // becomes accept. The click handlers decide on requestId,
                                        // not on these labels.
                                        if (TextUtils.isEmpty(requestId))
                                            findViewById<TextView>(R.id.negative_action).visibility =
                                                View.GONE
                                        else {
                                            findViewById<TextView>(R.id.negative_action).visibility =
                                                View.VISIBLE
                                            findViewById<TextView>(R.id.positive_action).text =
                                                "同意"
                                        }
                                    }
                                }
                            } else {
                                // On a non-200 code the actions are hidden, and the avatar and
                                // name fall back to the locally stored user. Any exception from
                                // that lookup leaves the default views.
                                showToast(
                                    tUserInfoData.msg
                                )
                                findViewById<TextView>(R.id.positive_action).visibility =
                                    View.GONE
                                findViewById<TextView>(R.id.negative_action).visibility =
                                    View.GONE
                                try {
                                    val user = DbDao.getInstance(applicationContext)
                                        .getFriendInfo(
                                            uid!!
                                        )
                                    if (user != null) {
                                        Glide.with(this@UserDetailsActivity)
                                            .asBitmap()
                                            .load(
                                                AvatarUrlHelper.buildUrl(
                                                    user.avatar
                                                )
                                            )
                                            .apply(
                                                RequestOptions()
                                                    .placeholder(R.mipmap.icon_default_avatar)
                                                    .error(
                                                        R.mipmap.icon_default_avatar
                                                    )
                                            )
                                            .into(findViewById<ImageView>(R.id.avatar))
                                        findViewById<TextView>(R.id.name).text =
                                            user.name
                                    }
                                } catch (e: Exception) {

                                }
                            }
                        }
                    })
            }
            //发送添加请求
            1 -> {
                findViewById<TransLayout>(R.id.trans_layout).showLoading()
                HttpHelper.postInActivity(
                    this,
                    "apply_friend/$uid",
                    FormBody.Builder().build(),
                    BaseResData::class.java,
                    object : ResponseCallback {
                        override fun onError(msg: Any?) {
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                            showToast(
                                ResponseUtils.getMessage(
                                    msg
                                )
                            )
                        }

                        override fun onSuccess(data: Any?) {
                            val baseResData = data as BaseResData
                            if (baseResData.code == 200) {
                                showToast("好友请求发送成功")
                            } else {
                                // On code 3005 the pending request id is dropped and the profile
                                // reloaded, so the buttons follow the server's view. The server
                                // message is still shown after the reload has been issued.
                                if (baseResData.code == 3005) {
                                    requestId = null
                                    runRequest(0)
                                }
                                showToast(
                                    baseResData.msg
                                )
                            }
                            // The reload started above answers later. This only ends the loading
                            // state of the apply call.
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                        }
                    })
            }
            //删除好友
            2 -> {
                findViewById<TransLayout>(R.id.trans_layout).showLoading()
                HttpHelper.postInActivity(
                    this,
                    "del_friend/$uid",
                    FormBody.Builder().build(),
                    BaseResData::class.java,
                    object : ResponseCallback {
                        override fun onError(msg: Any?) {
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                            showToast(
                                ResponseUtils.getMessage(
                                    msg
                                )
                            )
                        }

                        // Order matters: local state and cache are cleared and the event is posted
                        // before finish(). The open P2P chat is closed only when it is with this
                        // uid.
                        override fun onSuccess(data: Any?) {
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                            val tBaseResData = data as BaseResData
                            if (tBaseResData.code == 200) {
                                isFriend = false
                                showToast("删除成功")
                                findViewById<TextView>(R.id.positive_action).text =
                                    "加好友"
                                findViewById<TextView>(R.id.negative_action).visibility =
                                    View.GONE
                                DbDao.getInstance(applicationContext).deleteFriend(
                                    uid!!
                                )
                                // The conversation key is "friend" followed by uid, so uid "42"
                                // removes "friend42"; the friend row goes first, then the
                                // conversation, then the event, then any open chat with this uid.
                                DbDao.getInstance(applicationContext)
                                    .deleteRecentChat("friend${uid}")
                                EventBus.getDefault().post(
                                    OperatorEvent(
                                        key = uid!!,
                                        sessionType = "friend"
                                    )
                                )
                                P2PActivity.getCurrentInstance()?.let {
                                    if (P2PActivity.getCurrentUid() == uid) {
                                        it.finish()
                                    }
                                }
                                finish()
                            } else {
                                showToast(
                                    tBaseResData.msg
                                )
                            }
                        }
                    })
            }
            //同意好友请求
            3 -> {
                findViewById<TransLayout>(R.id.trans_layout).showLoading()
                HttpHelper.postInActivity(
                    this,
                    "apply_friend_agree/$requestId",
                    FormBody.Builder().build(),
                    SingleMsgData::class.java,
                    object : ResponseCallback {
                        override fun onError(msg: Any?) {
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                            showToast(
                                ResponseUtils.getMessage(
                                    msg
                                )
                            )
                        }

                        // requestId is cleared and isFriend set, so any later click here behaves
                        // as for a friend.
                        override fun onSuccess(data: Any?) {
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                            val res = data as SingleMsgData
                            if (res.code == 200) {
                                findViewById<TextView>(R.id.msg).visibility = View.GONE
                                findViewById<ImageView>(R.id.msg_img).visibility = View.GONE
                                requestId = null
                                isFriend = true
                                findViewById<TextView>(R.id.positive_action).text =
                                    "发起聊天"
                                findViewById<TextView>(R.id.negative_action).text =
                                    "删除好友"
                                findViewById<ViewMoreGroupView>(R.id.edit_remark).visibility =
                                    View.VISIBLE
                                AnkoInternals.internalStartActivity(
                                    this@UserDetailsActivity,
                                    P2PActivity::class.java,
                                    arrayOf(
                                        "uid" to uid,
                                        "name" to (displayName ?: userInfo?.nickname)
                                    )
                                )
                                finish()
                                NewNotifyActivity.getActivity()?.finish()
                                showToast("已同意")
                                // Carries code 6 with uid.
                                EventBus.getDefault().post(
                                    OperatorEvent(
                                        6,
                                        uid!!
                                    )
                                )
                            } else showToast(
                                res.msg
                            )
                        }
                    })
            }
            //拒绝
            4 -> {
                findViewById<TransLayout>(R.id.trans_layout).showLoading()
                HttpHelper.postInActivity(
                    this,
                    "apply_friend_refuse/$requestId",
                    FormBody.Builder().build(),
                    BaseResData::class.java,
                    object : ResponseCallback {
                        override fun onError(msg: Any?) {
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                            showToast(
                                ResponseUtils.getMessage(
                                    msg
                                )
                            )
                        }

                        // Once requestId is cleared and isFriend stays false, the next positive
                        // click goes to RequestNewFriendActivity.
                        override fun onSuccess(data: Any?) {
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                            val res = data as BaseResData
                            if (res.code == 200) {
                                findViewById<TextView>(R.id.msg).visibility = View.GONE
                                findViewById<ImageView>(R.id.msg_img).visibility = View.GONE
                                requestId = null
                                showToast("已拒绝")
                                findViewById<TextView>(R.id.negative_action).visibility =
                                    View.GONE
                                findViewById<TextView>(R.id.positive_action).text =
                                    "加好友"
                                // Carries code 5 with uid.
                                EventBus.getDefault().post(
                                    OperatorEvent(
                                        5,
                                        uid!!
                                    )
                                )
                            } else {
                                showToast(
                                    res.msg
                                )
                            }
                        }
                    })
            }
            //获取自己的信息
            5 -> {
                // Loads the signed-in user's own profile. avatarUrl and username are set so that
                // tapping the avatar and copying the id work.
                HttpHelper.getInActivity(
                    this,
                    "get_user",
                    UserInfoData::class.java,
                    object :
                        ResponseCallback {
                        override fun onError(msg: Any?) {
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                            showToast(
                                ResponseUtils.getMessage(
                                    msg
                                )
                            )
                        }

                        @SuppressLint("SetTextI18n")
                        override fun onSuccess(data: Any?) {
                            val res = data as UserInfoData
                            findViewById<TransLayout>(R.id.trans_layout).showContent()
                            if (res.code == 200) {
                                avatarUrl =
                                    res.data.avatar
                                // The own profile is also cached under the "userCache" key.
                                PreferenceHelper.putObject(
                                    this@UserDetailsActivity,
                                    "userCache",
                                    res.data
                                )
                                username = res.data.username
                                Glide.with(this@UserDetailsActivity)
                                    .asBitmap()
                                    .load(
                                        AvatarUrlHelper.buildUrl(
                                            res.data.avatar
                                        )
                                    )
                                    .apply(
                                        RequestOptions()
                                            .placeholder(R.mipmap.icon_default_avatar)
                                            .error(R.mipmap.icon_default_avatar)
                                    )
                                    .into(findViewById<ImageView>(R.id.avatar))
                                findViewById<TextView>(R.id.name).text =
                                    res.data.nickname
                                findViewById<TextView>(R.id.user_id).text =
                                    "007号：${res.data.username}"
                                findViewById<ViewMoreGroupView>(R.id.user_autograph).setMsgCount(
                                    res.data.sign
                                )
                            }
                        }
                    })

            }
        }
    }

    /**
     * An empty name clears the remark. The nickname line is hidden and the title falls back to the
     * nickname.
     */
    @SuppressLint("SetTextI18n")
    fun updateRemark(name: String) {
        findViewById<TransLayout>(R.id.trans_layout).showLoading()
        HttpHelper.postInActivity(
            this,
            "remark_friend",
            FormBody.Builder()
                .add("friend_uid", uid!!)
                .add("remark", name)
                .build(),
            BaseResData::class.java,
            object : ResponseCallback {
                // On failure only the loading state ends, and no message is shown.
                override fun onError(msg: Any?) {
                    findViewById<TransLayout>(R.id.trans_layout).showContent()
                }

                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: Any?) {
                    findViewById<TransLayout>(R.id.trans_layout).showContent()
                    val res = data as BaseResData
                    if (res.code == 200) {
                        if (!TextUtils.isEmpty(name)) {
                            findViewById<TextView>(R.id.nickname).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.nickname).text =
                                "昵称：${userInfo?.nickname}"
                            findViewById<TextView>(R.id.name).text = name
                        } else {
                            findViewById<TextView>(R.id.nickname).visibility = View.GONE
                            findViewById<TextView>(R.id.nickname).text = ""
                            findViewById<TextView>(R.id.name).text = userInfo?.nickname.toString()
                        }
                        DbDao.getInstance(this@UserDetailsActivity)
                            .updateAllUser(
                                uid!!,
                                name
                            )
                        val userFriendTable = DbDao.getInstance(applicationContext)
                            .getUserFriend(
                                uid!!
                            )
                        userFriendTable?.let {
                            // mixName is the remark, a space, then the nickname. Remark "R" with
                            // nickname "N" gives "R N", and an empty remark gives " N".
                            it.mixName = "$name ${userInfo?.nickname}"
                            it.bean.remark = name
                            DbDao.getInstance(applicationContext)
                                .updateUserFriend(it)
                        }
                        // Carries code 2, uid and the name now shown, which is the remark or the
                        // nickname when the remark is empty.
                        EventBus.getDefault().post(
                            OperatorEvent(
                                2,
                                uid!!,
                                if (TextUtils.isEmpty(name)) userInfo?.nickname.toString() else name
                            )
                        )
                        findViewById<ViewMoreGroupView>(R.id.edit_remark).setMsgCount(name)
                    } else {
                        showToast(
                            res.msg
                        )
                    }
                }
            })
    }

    /**
     * Only request code 5 with RESULT_OK and non-null data is handled. The local remark is set
     * before updateRemark sends it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                5 -> {
                    if (data != null) {
                        val content = data.getStringExtra("content")
                        userInfo?.remark = content
                        updateRemark(content!!)

                    }
                }
            }
        }
    }

    /**
     * instance is cleared here rather than in onDestroy, so activity returns null as soon as
     * finishing starts.
     */
    override fun finish() {
        super.finish()
        instance = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the o(this) call made in initData.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Only for other users: the offline text is elapsed time, so it is recomputed on return to
        // keep it current. The signed-in user's own profile is skipped.
        if (PrefsUtil.getString(this, "userId", "") != uid) {
            userInfo?.let {
                if (it.state == "offline")
                    findViewById<TextView>(R.id.state).text =
                        TimeUtils.formatElapsed(System.currentTimeMillis() / 1000 - it.logout_timestamp)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userOffline(userOfflineEvent: UserOfflineEvent) {
        if (uid == userOfflineEvent.uid) {
            // Status 1 means online. Any other status is treated as offline.
            if (userOfflineEvent.status == 1) {
                findViewById<TextView>(R.id.state).text = "在线"
                findViewById<View>(R.id.state_indicate).visibility = View.VISIBLE
                userInfo?.state = "online"
            } else {
                userInfo?.state = "offline"
                // Stored in seconds, like the server value, so onResume counts the elapsed time
                // from this moment.
                userInfo?.logout_timestamp = (System.currentTimeMillis() / 1000).toInt()
                findViewById<View>(R.id.state_indicate).visibility = View.GONE
                findViewById<TextView>(R.id.state).text = "刚刚在线"
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_details
    }

    /**
     * instance is set first so activity works from this point on.
     */
    override fun initData() {
        instance = this
        EventBus.getDefault().register(this)
        // isAllowAdd defaults to true. Actions, user id and copy button are hidden only when
        // isAllowAdd, isAdmin and isManager are all false.
        val isAllowAdd = intent.getBooleanExtra("isAllowAdd", true)
        val isManager = intent.getBooleanExtra("isManager", false)
        isAdmin = intent.getBooleanExtra("isAdmin", false)
        if (isAllowAdd || isAdmin || isManager) {

        } else {
            findViewById<TextView>(R.id.positive_action).visibility = View.GONE
            findViewById<TextView>(R.id.negative_action).visibility = View.GONE
            findViewById<TextView>(R.id.user_id).visibility = View.GONE
            findViewById<TextView>(R.id.copy_username).visibility = View.GONE
        }
        type = intent.getIntExtra("type", 0)
        // The pending friend request id arrives under the "nid" extra.
        requestId = intent.getStringExtra("nid")
        uid = intent.getStringExtra("uid")
        val msg = intent.getStringExtra("msg")
        // When uid equals the stored "userId", this is the user's own profile. It loads through
        // request 5 with both actions hidden.
        if (PrefsUtil.getString(
                this,
                "userId",
                ""
            ) == uid
        ) {
            findViewById<View>(R.id.state_indicate).visibility = View.VISIBLE
            findViewById<TextView>(R.id.positive_action).visibility = View.GONE
            findViewById<TextView>(R.id.negative_action).visibility = View.GONE
            runRequest(5)
        } else {
            // With a pending request the buttons are labelled pass and refuse before the load. A
            // successful request 0 then relabels them from the server data.
            if (!TextUtils.isEmpty(requestId)) {
                findViewById<TextView>(R.id.positive_action).text = "通过"
                findViewById<TextView>(R.id.negative_action).text = "拒绝"
                // The request message and its icon appear only when a non-empty message was
                // passed. Accepting or refusing hides them again.
                if (!TextUtils.isEmpty(msg)) {
                    findViewById<TextView>(R.id.msg).let {
                        it.text = msg
                        it.visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.msg_img).visibility = View.VISIBLE
                    }

                }
            }
            runRequest(0)
        }
    }
}
