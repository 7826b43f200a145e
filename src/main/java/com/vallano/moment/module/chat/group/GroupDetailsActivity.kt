/*
 * Shows a group chat's settings screen: the member grid, group name, announcement, avatar, several
 * switches, and the exit or dissolve action. On start it fills the switches from preferences and
 * local database rows. performAction(1) then fetches the group detail from the server, writes it
 * back to the database, rebuilds the member grid and decides which management rows are visible.
 * Each click either opens another screen, often for a result handled in onActivityResult, or posts
 * a form through HttpHelper with the TransLayout loading overlay shown until the callback hides
 * it. Successful changes are announced on EventBus, and incoming group, remark, join and owner
 * events trigger a fresh load; registration happens in initData and ends in onDestroy.
 */
package com.vallano.moment.module.chat.group

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.ResourceIds
import app.dialog.GroupOperatorDialog
import app.dialog.PhotoSelectorDialog
import app.download.AvatarUrlHelper
import app.event.GroupEvent
import app.event.GroupInfoEvent
import app.event.GroupRemarkEvent
import app.event.JoinEvent
import app.event.OperatorEvent
import app.event.OwnerChangedEvent
import app.event.RoomSubscribeEvent
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.MediaHelper
import app.media2.PreferenceHelper
import app.media2.PrefsUtil
import app.chat.requestOssToken
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.UploadListener
import app.net.UploadTask
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.db.GroupDetailsBean
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.group.GroupInfoData
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.module.other.RecordMediaActivity
import com.vallano.moment.module.chat.ShowPicActivity
import com.vallano.moment.module.chat.TeamChatActivity
import com.vallano.moment.module.contact.UserDetailsActivity
import com.vallano.moment.module.user.userInfo.CropActivity
import com.vallano.moment.module.user.userInfo.EditNameActivity
import com.vallano.moment.widget.CustomRoundImageView
import com.vallano.moment.widget.ToggleLayoutView
import com.vallano.moment.widget.TransLayout
import com.vallano.moment.widget.ViewMoreGroupView
import com.mob.pushsdk.MobPush
import okhttp3.FormBody
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.internals.AnkoInternals
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.CircleCrop

/**
 * 群聊详情页面
 */
class GroupDetailsActivity : BaseAct() {
    /**
     * Created in initData over mData itself, so initData must run before initListeners, which
     * attaches the item click listener; touching this lateinit property earlier throws.
     */
    private lateinit var adapter: ViewHolderAdapter<ExtUserBean>
    /**
     * Backs the grid and is shared by reference with the adapter, so clearing, refilling and then
     * notifyDataSetChanged is enough to redraw. Holds up to eight or ten real members, followed
     * for managing users by two menu entries with isGroupMenu set and state "add" or "delete".
     * Real members are the entries whose state is empty.
     */
    private val mData: ArrayList<ExtUserBean> by lazy { ArrayList() }

    /**
     * Recomputed by each detail load: true when the server flags the user as owner or when the
     * group role is 2, false otherwise and before the first load returns. It gates name editing,
     * avatar changes, the exit prompt and the two menu entries.
     */
    private var isOwner = false
    /**
     * Read from the "gid" intent extra in initData; many calls dereference it with !!, so the
     * screen needs that extra to work.
     */
    private var gid: String? = null
    /**
     * The server copy of the group from the most recent load, not the local database row. It is
     * null until that load returns, which is why the top switch ignores clicks early and member
     * clicks fall back to role 1.
     */
    private var groupDetails: GroupDetailsBean? = null
    /**
     * Holds the inverse of the group's add_friend flag: true unless add_friend is "on". It is
     * passed unchanged to the member profile and all-members screens.
     */
    private var isAllowAdd = false
    /**
     * Total member count from the last load, compared against the member limit before the add
     * screen opens.
     */
    private var memberCount = 0

    //管理员列表
    private val adminUids: ArrayList<String> = ArrayList()
    /**
     * Announcement record from the last load, handed to the announcement screen as the "notice"
     * extra.
     */
    private var notice: MsgBean? = null

    override fun getLayoutId(): Int {
        return com.vallano.moment.R.layout.activity_group_details
    }

    /**
     * Fills everything that local storage can supply before any network reply arrives, then builds
     * the adapter and starts the first server load.
     */
    override fun initData() {
        EventBus.getDefault().register(this)
        gid = intent.getStringExtra("gid")

        var autoClean = false
        // The preference holds a comma-joined list of chat keys for this user. The split and the
        // !! sit inside try, so a missing value just leaves the switch off. For example,
        // "group3,group7" turns the switch on when gid is 7.
        try {
            autoClean = PrefsUtil.getString(this, "devautoCleanArrays${App.userId}", "")!!.split(",").contains(
                "group$gid"
            )
        } catch (_: Exception) {
        }
        // Only the UI state is set here; onAutoCleanToggle keeps the stored list in step with it.
        findViewById<ToggleLayoutView>(ResourceIds.itemAutoClean).isSelected = autoClean

        // Cached row for the signed-in user, used below as the fallback nickname.
        val cacheUser = DbDao.getInstance(applicationContext).getUserInfoByRom(App.userId!!)

        val details = DbDao.getInstance(applicationContext).getGroupDetails(gid!!)
        // The top and do-not-disturb switches start from the local chat relation keyed
        // "group<gid>". Without such a row they keep their layout defaults until the server load.
        val relation = DbDao.getInstance(applicationContext).getChatRelation("group$gid")
        relation?.let {
            findViewById<ToggleLayoutView>(ResourceIds.itemTop).isSelected = it.isTop == 1
            findViewById<ToggleLayoutView>(ResourceIds.itemNotDisturb).isSelected = it.isDisturb == 1
        }
        details?.let {
            // The nickname label shows the user's own remark for this group, or the cached user
            // name when the remark is empty. With no local group row the label stays untouched
            // until a GroupRemarkEvent arrives, because the server load never sets it.
            val groupName =
                if (TextUtils.isEmpty(details.user_remark)) cacheUser?.name else details.user_remark
            findViewById<ViewMoreGroupView>(ResourceIds.itemGroupNickname).setMsgCount(groupName)
        }

        // The adapter draws each cell from one ExtUserBean and treats menu entries and real
        // members differently.
        adapter = object : ViewHolderAdapter<ExtUserBean>(
            this,
            com.vallano.moment.R.layout.item_group_user,
            mData
        ) {
            override fun convert(holder: SparseViewHolder?, bean: ExtUserBean?) {
                // Menu entries carry a drawable resource id and load that. Real members load a URL
                // built from their avatar field. Both are cropped to a circle, with the default
                // avatar as placeholder while loading.
                val b = Glide.with(this@GroupDetailsActivity)
                    .asBitmap().load(if (bean!!.isGroupMenu) bean.resource else AvatarUrlHelper.buildUrl(bean.avatar))
                    .apply(
                        RequestOptions.bitmapTransform(CircleCrop())
                            .placeholder(com.vallano.moment.R.mipmap.icon_default_avatar)
                    )
                b.into(holder!!.findImage(com.vallano.moment.R.id.ivAvatar))

                // The overlay layer is hidden on the add and delete entries and shown on member
                // avatars.
                holder.findView(com.vallano.moment.R.id.viewLayer).visibility =
                    if (bean.isGroupMenu) View.GONE else View.VISIBLE

                // Name order: a non-empty remark, then a non-empty user_remark, then nickname.
                holder.findText(com.vallano.moment.R.id.tvName).text =
                    if (!TextUtils.isEmpty(bean.remark)) bean.remark
                    else if (TextUtils.isEmpty(bean.user_remark)) bean.nickname else bean.user_remark
            }
        }
        findViewById<RecyclerView>(ResourceIds.recyclerView).adapter = adapter
        // First server load. It clears and refills mData, so the grid stays empty until the reply
        // arrives.
        performAction(1)
    }

    override fun initViews() {
        // Five columns, so the largest grid of ten cells fills exactly two rows.
        findViewById<RecyclerView>(ResourceIds.recyclerView).layoutManager =
            GridLayoutManager(this, 5)
    }

    override fun initListeners() {
        findViewById<ImageView>(ResourceIds.ivBack).setOnClickListener { onBackClick(it) }
        // Relies on adapter having been created in initData.
        adapter.setOnItemClickListener { view, i -> onMemberItemClick(view, i) }

        // All-members and the other plain rows below only open screens; the switches post to the
        // server.
        findViewById<TextView>(ResourceIds.btnAllMembers).setOnClickListener { onAllMembersClick(it) }
        findViewById<ViewMoreGroupView>(ResourceIds.itemAnnounce).setOnClickListener { onAnnounceClick(it) }
        findViewById<RelativeLayout>(ResourceIds.layoutQrCode).setOnClickListener { onQrCodeClick(it) }
        findViewById<ViewMoreGroupView>(ResourceIds.itemProhibit).setOnClickListener { onForbiddenClick(it) }
        findViewById<ToggleLayoutView>(ResourceIds.itemNotDisturb).setOnClickListener { onSilentClick(it) }
        findViewById<ToggleLayoutView>(ResourceIds.itemTop).setOnClickListener { onTopChatToggle(it) }
        findViewById<ToggleLayoutView>(ResourceIds.itemFnd).setOnClickListener { onAddFriendToggle(it) }
        findViewById<ToggleLayoutView>(ResourceIds.itemForbid).setOnClickListener { onForbidTalkToggle(it) }
        findViewById<TextView>(ResourceIds.tvExitGroup).setOnClickListener { onExitGroupClick(it) }
        findViewById<ViewMoreGroupView>(ResourceIds.itemClearHistory).setOnClickListener { onClearHistoryClick(it) }
        findViewById<ViewMoreGroupView>(ResourceIds.itemEditName).setOnClickListener { onEditNameClick(it) }
        findViewById<ToggleLayoutView>(ResourceIds.itemOpenGroupAdd).setOnClickListener { onAgreeJoinToggle(it) }
        findViewById<RelativeLayout>(ResourceIds.layoutJoinAgree).setOnClickListener { onJoinAgreeClick(it) }
        findViewById<ViewMoreGroupView>(ResourceIds.itemSearchHistory).setOnClickListener { onSearchHistoryClick(it) }
        findViewById<ViewMoreGroupView>(ResourceIds.itemGroupNickname).setOnClickListener { onGroupNicknameClick(it) }
        findViewById<ToggleLayoutView>(ResourceIds.itemAutoClean).setOnClickListener { onAutoCleanToggle(it) }
        findViewById<RelativeLayout>(ResourceIds.layoutAvatar).setOnClickListener { onAvatarClick(it) }
        findViewById<CustomRoundImageView>(ResourceIds.ivAvatar).setOnClickListener { onAvatarPreviewClick(it) }
        findViewById<ViewMoreGroupView>(ResourceIds.itemTransfer).setOnClickListener { onTransferClick(it) }
    }

    fun onBackClick(view: View) {
        finish()
    }

    /**
     * Menu entries open the member-operation screen, and real members open their profile. The
     * profile gets flags telling whether this user manages the group, whether the tapped user is
     * in adminUids, and isAllowAdd.
     */
    fun onMemberItemClick(view: View, position: Int) {
        // Any exception thrown in here is swallowed, so a failing tap simply does nothing.
        try {
            if (mData[position].isGroupMenu) {
                // Adding is refused once memberCount reaches the value stored under
                // "group_member_limit", which defaults to 1000. With 1000 members and no stored
                // value the warning toast shows and nothing opens. The delete entry is never
                // limited.
                if (mData[position].state == "add" && memberCount >= PrefsUtil.getInt(
                        applicationContext,
                        "group_member_limit",
                        1000
                    )
                ) {
                    showToast("群聊人数已达上限,无法添加新成员", com.vallano.moment.R.mipmap.icon_grouop_warm)
                    return
                }
                // The type extra is 0 for the add entry and 1 for delete. role falls back to 1
                // when no load has finished yet.
                AnkoInternals.internalStartActivity(
                    this,
                    GroupOperateMemberActivity::class.java,
                    arrayOf<Pair<String, Any?>>(
                        Pair("type", if (mData[position].state == "add") 0 else 1),
                        Pair("gid", this.gid),
                        Pair("role", groupDetails?.role ?: 1)
                    )
                )
            } else {
                // isManager carries isOwner, so role 2 users are sent as managers too.
                AnkoInternals.internalStartActivity(
                    this,
                    UserDetailsActivity::class.java,
                    arrayOf<Pair<String, Any?>>(
                        Pair("uid", mData[position].uid),
                        Pair("isManager", this.isOwner),
                        Pair("isAdmin", this.adminUids.contains(mData[position].uid)),
                        Pair("isAllowAdd", this.isAllowAdd)
                    )
                )
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Opens the full member list; it receives only the gid and isAllowAdd.
     */
    fun onAllMembersClick(view: View) {
        AnkoInternals.internalStartActivity(
            this,
            GroupAllUserActivity::class.java,
            arrayOf<Pair<String, Any?>>(Pair("gid", this.gid), Pair("isAllowAdd", this.isAllowAdd))
        )
    }

    /**
     * Uses request code 0. onActivityResult copies the returned "content" into groupDetails and
     * onto the announcement row.
     */
    fun onAnnounceClick(view: View) {
        AnkoInternals.internalStartActivityForResult(
            this,
            GroupAnnounceActivity::class.java,
            0,
            arrayOf<Pair<String, Any?>>(
                Pair("content", this.groupDetails?.groupnotice),
                Pair("gid", this.gid),
                Pair("isOwner", this.isOwner),
                Pair("userRemark", this.groupDetails?.user_remark),
                Pair("notice", this.notice)
            )
        )
    }

    /**
     * gaccount is null before the first load and is passed as it is.
     */
    fun onQrCodeClick(view: View) {
        AnkoInternals.internalStartActivity(
            this,
            ShowQRCodeActivity::class.java,
            arrayOf<Pair<String, Any?>>(Pair("gid", this.gid), Pair("groupId", this.groupDetails?.gaccount))
        )
    }

    /**
     * Opens the screen for managing restricted members of this group.
     */
    fun onForbiddenClick(view: View) {
        AnkoInternals.internalStartActivity(
            this,
            GroupForbiddenUserActivity::class.java,
            arrayOf<Pair<String, Any?>>(Pair("gid", this.gid))
        )
    }

    fun onSilentClick(view: View) {
        // When the "isSilent" preference is true, the switch is refused with a toast. Otherwise
        // performAction(4) asks the server and flips the switch only on a successful reply.
        if (PrefsUtil.getBoolean(this@GroupDetailsActivity, "isSilent", false)) {
            showToast("无效操作")
        } else {
            performAction(4)
        }
    }

    fun onTopChatToggle(view: View) {
        // Ignored until a detail load has set groupDetails.
        groupDetails ?: return
        performAction(3)
    }

    fun onAddFriendToggle(view: View) {
        // The clicked view is this same switch, so flipping it first makes the posted add_friend
        // value the new state: selecting sends "on", deselecting sends "off". The flip happens
        // before the request is sent.
        findViewById<ToggleLayoutView>(ResourceIds.itemFnd).isSelected = !view.isSelected
        val body = FormBody.Builder()
            .add("gid", gid!!)
            .add("add_friend", if (view.isSelected) "on" else "off")
            .build()


        // Type 2 only toggles the overlay and toasts on a non-200 code; it posts no event.
        updateGroupInfo(body, 2)
    }

    fun onForbidTalkToggle(view: View) {
        // Same flip-then-read order as the add-friend switch: selected sends forbid_talk "1",
        // otherwise "0".
        findViewById<ToggleLayoutView>(ResourceIds.itemForbid).isSelected = !view.isSelected
        val body = FormBody
            .Builder()
            .add("gid", gid!!)
            .add("forbid_talk", if (view.isSelected) "1" else "0")
            .build()
        updateGroupInfo(body, 0)
    }

    fun onExitGroupClick(view: View) {
        // The dissolve prompt appears only when isOwner is set and the role is 1. Every other
        // user, including role 2, gets the quit prompt. Confirming leads to performAction(0) or
        // performAction(2) respectively.
        if (isOwner && groupDetails?.role == 1) {
            GroupOperatorDialog(this)
                .setTitle("解散后，将不再接收此群的消息")
                .setConfirmListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onDissolveConfirm(view)
                    }
                }).show()
        } else {
            GroupOperatorDialog(this)
                .setTitle("退出后，将不再接收此群的消息")
                .setConfirmListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onQuitConfirm(view)
                    }
                }).show()
        }
    }

    /**
     * Posts the form to "update_group" behind the loading overlay. A non-200 code shows the server
     * message. Only type 1 with code 200 posts GroupInfoEvent, and value must then be non-null
     * because of the !!. Both success and error hide the overlay.
     */
    fun updateGroupInfo(body: FormBody, type: Int, value: String? = null) {
        findViewById<TransLayout>(ResourceIds.transLayout).showLoading()
        HttpHelper.postInActivity(
            this,
            "update_group",
            body,
            BaseResData::class.java,
            object : ResponseCallback {
                override fun onSuccess(data: Any?) {
                    val result = data as BaseResData
                    if (result.code != 200) {
                        showToast(result.msg)
                    } else if (type == 1) {
                        // Lets other screens pick up the new group name passed in as value.
                        EventBus.getDefault().post(GroupInfoEvent(gid!!, value!!))
                    }
                    findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                }

                override fun onError(error: Any?) {
                    findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                }
            })
    }

    /**
     * Reached from the dissolve prompt; performAction(0) posts delete_group for this gid.
     */
    fun onDissolveConfirm(view: View) {
        performAction(0)
    }

    /**
     * Reached from the quit prompt; performAction(2) posts leave_group for this gid.
     */
    fun onQuitConfirm(view: View) {
        performAction(2)
    }

    fun onClearHistoryClick(view: View) {
        // This dialog is shown without a title, and clearing happens only on confirm.
        GroupOperatorDialog(this)
            .setConfirmListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    clearChatHistory(view)
                }
            }).show()
    }

    fun clearChatHistory(view: View) {
        // Only local messages stored under "group<gid>" are deleted and a GroupEvent is posted; no
        // server request is made.
        DbDao.getInstance(applicationContext).deleteMsgsByKey("group$gid")
        EventBus.getDefault().post(GroupEvent(1, gid))
        showToast("清除成功")
    }

    fun onEditNameClick(view: View) {
        // isOwner is also true for role 2, so those users pass this check as well. The edited name
        // comes back under request code 5.
        if (!isOwner) {
            showToast("只有群主能修改群名称")
            return
        }
        val name = groupDetails?.groupname
        AnkoInternals.internalStartActivityForResult(
            this,
            EditNameActivity::class.java,
            5,
            arrayOf<Pair<String, Any?>>(
                Pair("type", 2), Pair(
                    "name", name
                )
            )
        )
    }

    fun onAgreeJoinToggle(view: View) {
        // Uses the same flip-then-read order: selected sends agree_join "1", otherwise "0". Type 2
        // means no event follows success.
        findViewById<ToggleLayoutView>(ResourceIds.itemOpenGroupAdd).isSelected = !view.isSelected
        val body = FormBody
            .Builder()
            .add("gid", gid!!)
            .add("agree_join", if (view.isSelected) "1" else "0")
            .build()
        updateGroupInfo(body, 2)
    }

    /**
     * Opens the list of pending join applications whose count is shown as a badge after each load.
     */
    fun onJoinAgreeClick(view: View) {
        AnkoInternals.internalStartActivity(
            this,
            JoinGroupAgreeActivity::class.java,
            arrayOf<Pair<String, Any?>>(Pair("gid", gid))
        )
    }

    fun onSearchHistoryClick(view: View) {
        // Uses request code 1. A RESULT_OK reply from the search screen is forwarded to this
        // screen's caller, and this screen then finishes.
        AnkoInternals.internalStartActivityForResult(
            this,
            SearchChatHistoryActivity::class.java,
            1,
            arrayOf<Pair<String, Any?>>(Pair("id", "group$gid"))
        )
    }

    fun onGroupNicknameClick(view: View) {
        // Passes the label's current text as the starting nickname.
        AnkoInternals.internalStartActivity(
            this,
            GroupUserNameActivity::class.java,
            arrayOf<Pair<String, Any?>>(
                Pair("gid", gid),
                Pair(
                    "name",
                    findViewById<ViewMoreGroupView>(ResourceIds.itemGroupNickname).text
                )
            )
        )
    }

    fun onAutoCleanToggle(view: View) {
        // Toggles this chat's key in the per-user auto-clean list kept in preferences.
        findViewById<ToggleLayoutView>(ResourceIds.itemAutoClean).isSelected = !view.isSelected
        // Selecting appends ",group<gid>", so an empty list becomes ",group7" for gid 7. The
        // leading empty item does not affect the contains check in initData. Deselecting splits
        // the list, drops every copy of the key and rejoins it: "group3,group7" becomes "group3".
        val result: String = if (view.isSelected) {
            PrefsUtil.getString(
                this, "devautoCleanArrays${App.userId}", ""
            ) + ",group$gid"
        } else {
            PrefsUtil.getString(
                this,
                "devautoCleanArrays${App.userId}", ""
            ).split(",").filter { it != "group$gid" }.joinToString(",")
        }
        // Written at once, with no server call; this setting lives only in preferences.
        PrefsUtil.putString(this@GroupDetailsActivity, "devautoCleanArrays${App.userId}", result)

    }

    fun onAvatarClick(view: View) {
        // Owners choose a new photo. Everyone else sees the current server avatar full-screen,
        // which does nothing before the first load.
        if (isOwner)
            PhotoSelectorDialog(this@GroupDetailsActivity).setConfirmListener { data ->
                onPhotoDialogClick(data)
            }.show()
        else {
            groupDetails?.let {
                AnkoInternals.internalStartActivity(
                    this@GroupDetailsActivity, ShowPicActivity::class.java,
                    arrayOf<Pair<String, Any?>>(Pair("path", it.avatar))
                )
                // Zero for both animations makes the preview open without a transition.
                overridePendingTransition(0, 0)
            }
        }
    }

    fun onPhotoDialogClick(view: View) {
        // Dispatches on the id of the tapped dialog row. Camera goes through the permission check,
        // and album picks an image under request code 3. Any other id is ignored.
        when (view.id) {
            com.vallano.moment.R.id.tvCamera -> {
                openCamera()
            }

            com.vallano.moment.R.id.tvAlbum -> {
                MediaHelper.pickImage(this@GroupDetailsActivity, 3)
            }

            else -> {}
        }
    }

    fun onAvatarPreviewClick(view: View) {
        // Same preview that non-owners get from the avatar row, offered to everyone through the
        // image itself.
        groupDetails?.let {
            AnkoInternals.internalStartActivity(
                this, ShowPicActivity::class.java,
                arrayOf<Pair<String, Any?>>(Pair("path", it.avatar))
            )
            overridePendingTransition(0, 0)
        }
    }

    fun onTransferClick(view: View) {
        AnkoInternals.internalStartActivity(
            this@GroupDetailsActivity,
            GroupTransferActivity::class.java,
            arrayOf<Pair<String, Any?>>(Pair("gid", gid))
        )
    }

    fun openCamera() {
        // Runtime permission applies from API 23. Below that, or when already granted, the camera
        // opens directly. Otherwise request code 6 is used, and onRequestPermissionsResult
        // resumes.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(
                this@GroupDetailsActivity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this@GroupDetailsActivity, arrayOf(Manifest.permission.CAMERA), 6)
        } else {
            startCamera()
        }
    }

    fun startCamera() {
        // Request code 2. Its "path" extra is sent on to the crop screen.
        AnkoInternals.internalStartActivityForResult(this, RecordMediaActivity::class.java, 2, arrayOf<Pair<String, Any?>>())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, matching the single CAMERA permission requested. A
        // denial leaves the screen as it is.
        if (requestCode == 6 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        }
    }

    /**
     * Runs one server operation chosen by i. 1 loads details, 2 posts leave_group, 3 posts
     * top_chat, 4 posts disturb_chat, and 0 posts delete_group. Any other value does nothing.
     */
    fun performAction(i: Int) {
        when (i) {
            1 -> {
                // The load shows no overlay and ignores errors, so a failed load leaves the screen
                // as filled from local data.
                HttpHelper.getInActivity(
                    this,
                    "detail_group/$gid",
                    GroupInfoData::class.java,
                    object : ResponseCallback {
                        @SuppressLint("SetTextI18n")
                        override fun onSuccess(data: Any?) {
                            (data as GroupInfoData).data?.let {
                                // mData is cleared only when the reply carries a data object; a
                                // reply without one keeps the old grid.
                                mData.clear()
                                notice = it.noticeBean
                                it.group?.let { details ->
                                    Glide.with(this@GroupDetailsActivity)
                                        .load(AvatarUrlHelper.buildUrl(details.avatar))
                                        .apply(RequestOptions().centerCrop())
                                        .into(findViewById<CustomRoundImageView>(ResourceIds.ivAvatar))
                                    // The server copy is saved as the local row only when none
                                    // exists. Otherwise only avatar, groupname and managerId are
                                    // copied onto the existing row, so its other local fields are
                                    // kept. managerId is the supervise uids joined by commas, e.g.
                                    // ["5","9"] gives "5,9", or "" when absent.
                                    val detailsBean = DbDao.getInstance(applicationContext)
                                        .getGroupDetails(details.gid!!)
                                    if (detailsBean == null) {
                                        details.setIs_owner(it.isIs_owner)
                                        details.managerId =
                                            (it.supervise_uid?.joinToString(",") ?: "")
                                        DbDao.getInstance(applicationContext)
                                            .saveGroupDetails(details)
                                    } else {
                                        if (!TextUtils.isEmpty(detailsBean.nearbyNoticeMid))
                                            detailsBean.nearbyNoticeMid =
                                                detailsBean.nearbyNoticeMid
                                        detailsBean.avatar = details.avatar
                                        detailsBean.groupname = details.groupname
                                        detailsBean.managerId =
                                            (it.supervise_uid?.joinToString(",") ?: "")
                                        DbDao.getInstance(applicationContext)
                                            .saveGroupDetails(detailsBean)
                                    }
                                    // From here on the screen works on the server object, not on
                                    // the saved local row.
                                    groupDetails = details
                                    isAllowAdd = details.add_friend != "on"

                                    // The QR row shows the group account, and the rows below show
                                    // the announcement and name.
                                    findViewById<ViewMoreGroupView>(ResourceIds.itemQRCode).setMsgCount(
                                        details.gaccount
                                    )
                                    findViewById<ViewMoreGroupView>(ResourceIds.itemAnnounce).setMsgCount(
                                        details.groupnotice
                                    )
                                    findViewById<ViewMoreGroupView>(ResourceIds.itemEditName).setMsgCount(
                                        details.groupname
                                    )
                                    // Switches mirror server flags: forbid_talk equal to 1,
                                    // add_friend equal to "on", and agree_join equal to 1.
                                    findViewById<ToggleLayoutView>(ResourceIds.itemForbid).isSelected =
                                        details.forbid_talk == 1
                                    findViewById<ToggleLayoutView>(ResourceIds.itemFnd).isSelected =
                                        details.add_friend == "on"
                                    findViewById<ToggleLayoutView>(ResourceIds.itemOpenGroupAdd).isSelected =
                                        details.agree_join == 1

                                    val relation = DbDao.getInstance(applicationContext)
                                        .getChatRelation("group$gid")
                                    // The local relation's disturb flag is synced to the server's
                                    // only when a row exists and the values differ.
                                    if (relation != null && relation.isDisturb != details.is_disturb) {
                                        relation.isDisturb = details.is_disturb
                                        DbDao.getInstance(applicationContext)
                                            .updateChatRelation(relation)
                                    }
                                    val silent =
                                        findViewById<ToggleLayoutView>(ResourceIds.itemNotDisturb)
                                    // The switch is only ever turned on here. If local data
                                    // already selected it, it stays selected even when the server
                                    // says otherwise.
                                    if (!silent.isSelected) {
                                        silent.isSelected = details.is_disturb == 1
                                    }

                                    // Rebuilt on every load with the manager uid first, then each
                                    // supervise uid; duplicates are not removed.
                                    adminUids.clear()
                                    adminUids.add(it.manager_uid)
                                    it.supervise_uid?.let { adminId ->
                                        adminUids.addAll(adminId)
                                    }
                                    // Role 1 relabels the exit button; the non-manager branch
                                    // below may overwrite it with the quit label.
                                    groupDetails?.let { groupDetails ->
                                        if (groupDetails.role == 1) {
                                            findViewById<TextView>(ResourceIds.tvExitGroup).text =
                                                "解散群"
                                        }
                                    }
                                }

                                // Feeds the member limit check. The title shows the total, e.g. a
                                // total of 37 gives "详细资料(37)".
                                memberCount = it.total
                                findViewById<TextView>(ResourceIds.tvTitle).text =
                                    "详细资料(${it.total})"

                                // A user who is neither flagged owner nor role 2 loses the
                                // management rows and gets the quit label; everyone else sees
                                // those rows and counts as isOwner. This must run before the
                                // member list below, which reads isOwner.
                                if (!it.isIs_owner && groupDetails?.role != 2) {
                                    isOwner = false
                                    findViewById<ToggleLayoutView>(ResourceIds.itemForbid).visibility =
                                        View.GONE
                                    findViewById<ViewMoreGroupView>(ResourceIds.itemProhibit).visibility =
                                        View.GONE
                                    findViewById<ToggleLayoutView>(ResourceIds.itemFnd).visibility =
                                        View.GONE
                                    findViewById<ToggleLayoutView>(ResourceIds.itemOpenGroupAdd).visibility =
                                        View.GONE
                                    findViewById<RelativeLayout>(ResourceIds.layoutJoinAgree).visibility =
                                        View.GONE
                                    findViewById<TextView>(ResourceIds.tvJoinCount).visibility =
                                        View.GONE
                                    findViewById<ViewMoreGroupView>(ResourceIds.itemTransfer).visibility =
                                        View.GONE
                                    findViewById<TextView>(ResourceIds.tvExitGroup).text = "退出群"
                                } else {
                                    findViewById<ToggleLayoutView>(ResourceIds.itemForbid).visibility =
                                        View.VISIBLE
                                    findViewById<ViewMoreGroupView>(ResourceIds.itemProhibit).visibility =
                                        View.VISIBLE
                                    findViewById<ToggleLayoutView>(ResourceIds.itemFnd).visibility =
                                        View.VISIBLE
                                    findViewById<ToggleLayoutView>(ResourceIds.itemOpenGroupAdd).visibility =
                                        View.VISIBLE
                                    findViewById<RelativeLayout>(ResourceIds.layoutJoinAgree).visibility =
                                        View.VISIBLE
                                    // Pending join applications appear as a badge: 0 hides it, 5
                                    // shows "5", and 150 shows "99+".
                                    if (it.group!!.apply_count > 0) {
                                        findViewById<TextView>(ResourceIds.tvJoinCount).visibility =
                                            View.VISIBLE
                                        findViewById<TextView>(ResourceIds.tvJoinCount).text =
                                            if (it.group!!.apply_count > 99) "99+" else it.group!!.apply_count.toString()
                                    } else {
                                        findViewById<TextView>(ResourceIds.tvJoinCount).visibility =
                                            View.GONE
                                    }
                                    isOwner = true
                                }
                                // Transfer is made visible only for the flagged owner. The
                                // managing branch above never shows it, so for a role 2 user it
                                // stays as the layout or an earlier load left it.
                                if (it.isIs_owner) {
                                    findViewById<ViewMoreGroupView>(ResourceIds.itemTransfer).visibility =
                                        View.VISIBLE
                                }

                                it.members?.let { members ->
                                    val list =
                                        if (isOwner || groupDetails!!.role == 2)
                                            // Managing users get eight members plus the add and
                                            // delete entries, ten cells in all; others get up to
                                            // ten members. With 12 members a manager sees 8 plus 2
                                            // entries, and a regular member sees 10.
                                            if (members.size > 8) members.subList(0, 8) else members
                                        else if (members.size > 10) members.subList(0, 10) else members
                                    mData.addAll(list)
                                    // The add entry comes before delete, and onMemberItemClick
                                    // reads their state to choose type 0 or 1.
                                    if (isOwner || groupDetails!!.role == 2) {
                                        mData.add(
                                            ExtUserBean().apply {
                                                nickname = ""
                                                isGroupMenu = true
                                                resource =
                                                    com.vallano.moment.R.mipmap.icon_group_add_user_1
                                                state = "add"
                                            }
                                        )
                                        mData.add(
                                            ExtUserBean().apply {
                                                nickname = ""
                                                isGroupMenu = true
                                                state = "delete"
                                                resource =
                                                    com.vallano.moment.R.mipmap.icon_group_delete_user_1
                                            }
                                        )
                                    }
                                    // Entries with an empty state are real members; the two menu
                                    // entries are skipped.
                                    val localUids: List<ExtUserBean> =
                                        mData.filter { user ->
                                            TextUtils.isEmpty(
                                                user.state
                                            )
                                        }
                                    localUids.forEach { user ->
                                        val name =
                                            DbDao.getInstance(applicationContext)
                                                .getNameFromUid(user.uid)
                                        // A locally stored name that differs from the nickname
                                        // becomes the remark, which the adapter shows ahead of the
                                        // nickname. An equal name or a null lookup leaves remark
                                        // unchanged.
                                        if (name != null) {
                                            if (user.nickname != name)
                                                user.remark = name
                                        }
                                    }
                                    // Called only when members is present; without it the cleared
                                    // mData is not redrawn.
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }

                        override fun onError(error: Any?) {
                        }
                    }
                )
            }

            2 -> {
                // Leave flow. On 200 it removes local messages and the group row, closes the open
                // group chat, notifies listeners through OperatorEvent and RoomSubscribeEvent,
                // removes this group's push tag and finishes. Any other code shows the server
                // message.
                findViewById<TransLayout>(ResourceIds.transLayout).showLoading()
                HttpHelper.postInActivity(
                    this@GroupDetailsActivity,
                    "leave_group/$gid",
                    FormBody.Builder().build(),
                    BaseResData::class.java,
                    object : ResponseCallback {
                        override fun onSuccess(data: Any?) {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                            val result = data as BaseResData
                            if (result.code == 200) {
                                DbDao.getInstance(applicationContext).deleteMsgsByKey("group$gid")
                                DbDao.getInstance(applicationContext).deleteGroup(gid!!)
                                TeamChatActivity.getInstance()?.finish()
                                EventBus.getDefault().post(OperatorEvent(0, gid!!, null, "group"))
                                // The room name uses "group-<gid>" with a hyphen, unlike the
                                // "group<gid>" key used for stored messages.
                                EventBus.getDefault().post(
                                    RoomSubscribeEvent(
                                        arrayOf("group-$gid"),
                                        1
                                    )
                                )
                                MobPush.deleteTags(arrayOf("mpush_dev_tag_$gid"))
                                finish()
                            } else {
                                showToast(result.msg)
                            }
                        }

                        override fun onError(error: Any?) {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                        }
                    }
                )
            }

            3 -> {
                // The switch flips only after a 200, so it follows the server's answer. Type "2"
                // and the gid identify the chat.
                findViewById<TransLayout>(ResourceIds.transLayout).showLoading()
                HttpHelper.postInActivity(
                    this@GroupDetailsActivity,
                    "top_chat",
                    FormBody.Builder()
                        .add("type", "2")
                        .add("id", gid.toString())
                        .build(),
                    BaseResData::class.java,
                    object : ResponseCallback {
                        override fun onSuccess(data: Any?) {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                            val result = data as BaseResData
                            if (result.code == 200) {
                                val top =
                                    findViewById<ToggleLayoutView>(ResourceIds.itemTop)
                                top.isSelected = !top.isSelected
                                // OperatorEvent with 3 tells other screens the pin state changed.
                                EventBus.getDefault().post(OperatorEvent(3, gid!!))
                            } else {
                                showToast(result.msg)
                            }
                        }

                        override fun onError(error: Any?) {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                        }
                    }
                )
            }

            4 -> {
                // Same pattern as pinning, for the do-not-disturb switch, posting OperatorEvent
                // with 4.
                findViewById<TransLayout>(ResourceIds.transLayout).showLoading()
                HttpHelper.postInActivity(
                    this@GroupDetailsActivity,
                    "disturb_chat",
                    FormBody.Builder()
                        .add("type", 2.toString())
                        .add("id", gid.toString())
                        .build(),
                    BaseResData::class.java,
                    object : ResponseCallback {
                        override fun onSuccess(data: Any?) {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                            val result = data as BaseResData
                            if (result.code == 200) {
                                val m =
                                    findViewById<ToggleLayoutView>(ResourceIds.itemNotDisturb)
                                m.isSelected = !m.isSelected
                                EventBus.getDefault().post(OperatorEvent(4, gid!!))
                            } else {
                                showToast(result.msg)
                            }
                        }

                        override fun onError(error: Any?) {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                        }
                    }
                )
            }

            0 -> {
                // Dissolve flow, like leaving but without the RoomSubscribeEvent. Here the
                // OperatorEvent is posted before local data is deleted.
                findViewById<TransLayout>(ResourceIds.transLayout).showLoading()
                HttpHelper.postInActivity(
                    this,
                    "delete_group/$gid",
                    FormBody.Builder().build(),
                    BaseResData::class.java,
                    object : ResponseCallback {
                        override fun onError(error: Any?) {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                        }

                        override fun onSuccess(data: Any?) {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                            val result = data as BaseResData
                            if (result.code == 200) {
                                EventBus.getDefault().post(OperatorEvent(0, gid!!, null, "group"))
                                DbDao.getInstance(applicationContext).deleteMsgsByKey("group$gid")
                                TeamChatActivity.getInstance()?.finish()

                                DbDao.getInstance(applicationContext).deleteGroup(gid!!)
                                val tags: Array<String> = arrayOf("mpush_dev_tag_$gid")
                                MobPush.deleteTags(tags)
                                finish()
                            } else {
                                showToast(result.msg)
                            }
                        }
                    }
                )
            }
        }
    }

    fun uploadAvatar(result: String) {
        // The overlay shown here is hidden by uploadGroupPortrait's callback, by an upload error,
        // or at once when no storage token comes back.
        findViewById<TransLayout>(ResourceIds.transLayout).showLoading()
        this@GroupDetailsActivity.requestOssToken { ossToken ->
            if (ossToken != null) {
                // Uploads the single cropped path using the token's endpoint and bucket. The
                // callbacks are wrapped in runOnUiThread because they touch views.
                UploadTask(
                    this@GroupDetailsActivity, ossToken.endpoint,
                    ossToken.bucketName, "avatar", ossToken, object : UploadListener {
                        override fun onItemUploaded(item: String?, progress: Int) {
                            runOnUiThread {
                                // The new image is shown and stored in groupDetails before the
                                // server confirms it; then the uploaded key is sent as the group
                                // avatar.
                                Glide.with(this@GroupDetailsActivity)
                                    .load(AvatarUrlHelper.buildUrl(item))
                                    .into(findViewById<CustomRoundImageView>(ResourceIds.ivAvatar))
                                groupDetails?.avatar = item
                                item?.let { uploadGroupPortrait(it) }
                            }
                        }

                        // Completion needs no handling, because the portrait request hides the
                        // overlay.
                        override fun onComplete() {}

                        override fun onError() {
                            runOnUiThread {
                                findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                            }
                        }
                    }, listOf(result))
            } else {
                findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
            }
        }

    }

    /**
     * Tells the server the group's new avatar. On 200, OperatorEvent with 13 carries the new value
     * to other screens; otherwise the server message is shown.
     */
    fun uploadGroupPortrait(result: String) {
        HttpHelper.postInActivity(
            this, "group_portrait",
            FormBody.Builder()
                .add("gid", gid!!)
                .add("avatar", result).build(), BaseResData::class.java,
            object : ResponseCallback {
                override fun onSuccess(data: Any?) {
                    val response = data as BaseResData
                    findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                    if (response.code == 200)
                        EventBus.getDefault().post(OperatorEvent(13, gid!!, result))
                    else
                        showToast(response.msg)
                }

                override fun onError(error: Any?) {
                    findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                }
            }
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun groupChangeEvent(event: GroupEvent) {
        // Only events whose type is "group" reload the details.
        if (event.type == "group") {
            performAction(1)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun groupRemarkEvent(event: GroupRemarkEvent) {
        if (event.gid == gid) {
            // An empty remark falls back to the nickname of the user cached in preferences under
            // "userCache". Either way, the label and groupDetails.user_remark are updated, so the
            // announcement screen gets the current value.
            var remark = if (TextUtils.isEmpty(event.remark)) {
                val bean: ExtUserBean? =
                    PreferenceHelper.getObject(this, "userCache", ExtUserBean::class.java)
                findViewById<ViewMoreGroupView>(ResourceIds.itemGroupNickname).setMsgCount(bean!!.nickname)
                bean.nickname
            } else {
                findViewById<ViewMoreGroupView>(ResourceIds.itemGroupNickname).setMsgCount(event.remark)
                event.remark
            }
            this.groupDetails?.user_remark = remark
        }
    }

    override fun onActivityResult(requestCode: Int, responseCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, responseCode, data)
        // Any result other than RESULT_OK is ignored. Codes are 0 announcement, 1 search, 2
        // camera, 3 album, 5 name edit and 7 crop.
        if (responseCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    data?.let {
                        // Keeps the in-memory copy in step so a reopened announcement screen
                        // starts from the new text.
                        groupDetails?.groupnotice = it.getStringExtra("content")
                        findViewById<ViewMoreGroupView>(ResourceIds.itemAnnounce).setMsgCount(
                            it.getStringExtra(
                                "content"
                            )
                        )
                    }
                }

                1 -> data?.let {
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }

                // Camera and album results both go to the crop screen with a file path; the album
                // path is resolved from the returned Uri.
                2 -> data?.let {
                    AnkoInternals.internalStartActivityForResult(
                        this@GroupDetailsActivity,
                        CropActivity::class.java,
                        7,
                        arrayOf<Pair<String, Any?>>(Pair("path", it.getStringExtra("path")))
                    )
                }

                3 -> data?.let {
                    AnkoInternals.internalStartActivityForResult(
                        this@GroupDetailsActivity, CropActivity::class.java, 7,
                        arrayOf<Pair<String, Any?>>(Pair("path", MediaHelper.getPathFromUri(it.data, this)))
                    )
                }

                5 -> data?.let {
                    val stringExtra = it.getStringExtra("content")
                    // The label changes before the request. updateGroupInfo with type 1 posts
                    // GroupInfoEvent carrying the new name after a 200.
                    findViewById<ViewMoreGroupView>(ResourceIds.itemEditName).setMsgCount(stringExtra)
                    updateGroupInfo(
                        FormBody.Builder()
                            .add("gid", gid!!)
                            .add("groupname", stringExtra!!)
                            .build(), 1, stringExtra
                    )
                }

                7 -> data?.let {
                    // The crop screen returns the final file under "result", which starts the
                    // avatar upload chain.
                    uploadAvatar(data.getStringExtra("result")!!)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initData.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun operatorJoinEvent(event: JoinEvent) {
        // Any join event reloads details and the member grid.
        performAction(1)
    }

    /** After a transfer the former owner's screen drops the owner's rows. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun ownerChangedEvent(event: OwnerChangedEvent) {
        // The reload recomputes isOwner and the management rows from the server flags.
        performAction(1)
    }

    companion object
}
