/*
 * Shows a group's member list, with the owner and admins first, and lets the user search it and,
 * if they are the owner or an admin, manage members by long-pressing a row. loadMembers fills
 * mData, the list the adapter draws, in the order owners, admins, ordinary members, and then
 * copies it into originalRes as a full snapshot. searchMembers replaces mData with a filtered
 * subset of originalRes, and clearing the search copies the snapshot back. The role worked out
 * during loading decides which long-press actions are offered. The admin actions reorder mData in
 * place, because the divider and section headers depend on owner/admin rows coming before ordinary
 * ones.
 */
package com.vallano.moment.module.chat.group

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Message
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.cancelSuper
import app.chat.deleteGroupMembers
import app.chat.firstMatch
import app.chat.setSuperAdmin
import app.chat.setUserForbidden
import app.ui.SectionDecoration
import app.text.SimpleTextWatcher
import app.dialog.AdminOperatorDialog
import app.dialog.DeleteFriendsDialog
import app.download.AvatarUrlHelper
import app.event.GroupEvent
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.MediaHelper
import app.media2.RepeatTimer
import app.media2.TimeUtils
import app.net.HttpHelper
import app.net.ResponseCallback
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.group.AllGroupUserData
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.module.contact.UserDetailsActivity
import com.vallano.moment.widget.TransLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class GroupAllUserActivity : BaseAct() {
    /**
     * True when App.userId appears in the manager or supervise list of the last load; passed on to
     * UserDetailsActivity.
     */
    var isManager = false
    /**
     * 0 means no rights, 1 means the current user is in the manager list, 2 means they are in the
     * supervise list but not the manager list; set only inside loadMembers.
     */
    var role = 0
    var groupId: String? = null
    /**
     * Uids from both the manager and supervise lists, used to fill the isAdmin extra when a row is
     * opened.
     */
    val adminUids: ArrayList<String> = ArrayList()
    /**
     * The rows the adapter renders; searching overwrites its contents, so positions always index
     * the currently visible list.
     */
    private val mData: ArrayList<ExtUserBean> by lazy { ArrayList() }
    fun getMembers(): ArrayList<ExtUserBean> = mData
    /**
     * Full member snapshot taken after loading; search filters from it and clearing restores from
     * it, so it must hold every member.
     */
    private val originalRes: ArrayList<ExtUserBean> by lazy { ArrayList() }
    fun getOriginalMembers(): ArrayList<ExtUserBean> = originalRes

    private lateinit var adapter: ViewHolderAdapter<ExtUserBean>
    /**
     * Started only after a successful load and stopped in onDestroy so it cannot redraw a
     * destroyed activity.
     */
    private val refreshTimer = RefreshTimer()
    var allowAdd = false

    override fun getLayoutId(): Int = R.layout.activity_group_all_user

    /**
     * groupId must be read from the intent before loadMembers runs at the end, because the request
     * URL is built from it.
     */
    override fun initViews() {
        // The extra defaults to true when absent and is only forwarded to UserDetailsActivity.
        allowAdd = intent.getBooleanExtra("isAllowAdd", true)
        groupId = intent.getStringExtra("gid")
        adapter = object :
            ViewHolderAdapter<ExtUserBean>(this, R.layout.item_contact, getMembers()) {
            @SuppressLint("SetTextI18n")
            override fun convert(viewHolder: SparseViewHolder, data: ExtUserBean) {
                Glide.with(this@GroupAllUserActivity).asBitmap()
                    .load(AvatarUrlHelper.buildUrl(data.avatar))
                    .apply(RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_avatar))
                    .into(viewHolder.findImage(R.id.ivAvatar))
                // Picks the first non-empty of name, remarks and user_remark, else nickname; for
                // example, with name empty and remarks "Ann", "Ann" is shown.
                viewHolder.findText(R.id.tvName).text = when {
                    !TextUtils.isEmpty(data.name) -> data.name
                    !TextUtils.isEmpty(data.remarks) -> data.remarks
                    !TextUtils.isEmpty(data.user_remark) -> data.user_remark
                    else -> data.nickname
                }
                viewHolder.findView(R.id.viewOnline).visibility =
                    if (data.state == "online") View.VISIBLE else View.GONE
                viewHolder.findText(R.id.tvOriginalName).visibility = View.VISIBLE
                viewHolder.findText(R.id.tvOriginalName).text = if (data.state == "online") {
                    "在线"
                } else {
                    // Seconds since logout: with now at 1,000,000 s and logout_timestamp 996,400,
                    // formatElapsed receives 3600.
                    TimeUtils.formatElapsed(System.currentTimeMillis() / 1000 - data.logout_timestamp)
                }
                // identity is assigned during loading and by the admin actions: 1 for the owner, 2
                // for admins, anything else shows a blank label.
                viewHolder.findText(R.id.tvIdentity).text = when (data.identity) {
                    1 -> "群主"
                    2 -> "管理员"
                    else -> ""
                }
                // The divider marks the last owner/admin entry before the ordinary members
                val tag = viewHolder.itemView.tag as Int
                try {
                    // On the last row, get(tag + 1) is out of range; the catch below hides the
                    // divider instead of crashing. With [owner, admin, member], only the admin row
                    // shows it.
                    if (getMembers().get(tag + 1).identity == 0 && data.identity != 0) {
                        viewHolder.findView(R.id.viewSbDividing).visibility = View.VISIBLE
                    } else {
                        viewHolder.findView(R.id.viewSbDividing).visibility = View.GONE
                    }
                } catch (e: Exception) {
                    viewHolder.findView(R.id.viewSbDividing).visibility = View.GONE
                }
                viewHolder.itemView.setOnLongClickListener {
                    // With role 0 the press is consumed and nothing opens; the owner's row is
                    // never actionable, and an admin (role 2) may act only on ordinary members.
                    if (role != 0) {
                        if (data.identity == 1) {
                            return@setOnLongClickListener true
                        }
                        if (role == 2 && data.identity != 0) {
                            return@setOnLongClickListener true
                        }
                        AdminOperatorDialog(this@GroupAllUserActivity)
                            .setMessage(0, 0, 0, "txt", false)
                            .setOptions(true, role, false, 0)
                            .setOnViewClickListener { v ->
                                when (v.id) {
                                    R.id.tvSetAdmin -> setAdmin(data)
                                    R.id.tvDeleteAdmin -> deleteAdmin(data)
                                    // Int.MAX_VALUE is sent as the ban length in seconds, while 0
                                    // lifts the ban.
                                    R.id.tvForbidden -> forbidUser(data.uid, Int.MAX_VALUE)
                                    R.id.tvCancelForbidden -> forbidUser(data.uid, 0)
                                    R.id.tvPutUser -> {
                                        showRemoveConfirm(data)
                                    }
                                }
                            }.show()
                    }
                    // Returning true consumes the long press in every branch.
                    return@setOnLongClickListener true
                }
            }
        }
        findViewById<RecyclerView>(R.id.rvContacts).layoutManager = LinearLayoutManager(this)
        val sectionDecoration = object : SectionDecoration(this) {
            // Header text follows identity 1 or 2 versus the rest; an out-of-range position falls
            // into the catch and yields null.
            override fun getSectionTitle(position: Int): String? = try {
                if (getMembers().get(position).identity == 1 || getMembers().get(position).identity == 2) {
                    "群主、管理员"
                } else {
                    "群成员"
                }
            } catch (e: Exception) {
                null
            }
        }
        sectionDecoration.setHeaderColor(Color.parseColor("#7C8999"))
        findViewById<RecyclerView>(R.id.rvContacts).adapter = adapter
        findViewById<RecyclerView>(R.id.rvContacts).addItemDecoration(sectionDecoration)
        loadMembers(0)
    }

    override fun initData() {
        // Hides the right-hand title button and shows the search bar.
        findViewById<TextView>(R.id.tvRight).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlSearch).visibility = View.VISIBLE
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        // position indexes mData, so during a search it opens the filtered row; isAdmin comes from
        // adminUids as filled by loadMembers.
        adapter.setOnItemClickListener { _, position ->
            startActivity<UserDetailsActivity>(
                "uid" to getMembers().get(position).uid,
                "isManager" to isManager,
                "isAdmin" to adminUids.contains(getMembers().get(position).uid),
                "isAllowAdd" to allowAdd
            )
        }
        // The retry button on the error view reissues the same request.
        findViewById<TransLayout>(R.id.trans_layout).findViewById<View>(R.id.tvRetry)
            .setOnClickListener { loadMembers(0) }
        findViewById<EditText>(R.id.etContent).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Searches only when MediaHelper.isEditTextInvalid reports false; otherwise false
                // is returned so the editor handles the action itself.
                if (!MediaHelper.isEditTextInvalid(findViewById<EditText>(R.id.etContent), 0)) {
                    val keyword: String =
                        findViewById<EditText>(R.id.etContent).text.toString()
                    searchMembers(keyword.trim())
                    return@setOnEditorActionListener true
                }
            }
            false
        }
        findViewById<EditText>(R.id.etContent).addTextChangedListener(object : SimpleTextWatcher() {
            // When the field becomes empty, the full snapshot is restored; a null editable throws
            // at the !! and is caught silently.
            override fun afterTextChanged(editable: Editable?) {
                try {
                    findViewById<ImageView>(R.id.ivSearchClear).visibility =
                        if (editable!!.isEmpty()) View.GONE else View.VISIBLE
                    if (editable.isEmpty()) {
                        getMembers().clear()
                        getMembers().addAll(getOriginalMembers())
                        findViewById<TextView>(R.id.tvEmptySearchUser).visibility = View.GONE
                        adapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                }
            }
        })
        // Clearing the text also fires the watcher above, which restores the list; this handler
        // then does the same restore again directly.
        findViewById<ImageView>(R.id.ivSearchClear).setOnClickListener {
            findViewById<EditText>(R.id.etContent).setText("")
            getMembers().clear()
            getMembers().addAll(getOriginalMembers())
            findViewById<TextView>(R.id.tvEmptySearchUser).visibility = View.GONE
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        refreshTimer.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Redraws on return, which recomputes elapsed-time labels; skipped before the first load
        // fills the list.
        if (getMembers().isNotEmpty()) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Built with 60000L; each message redraws every row so online/elapsed labels are recomputed
     * from the current clock.
     */
    private inner class RefreshTimer : RepeatTimer(60000L) {
        @SuppressLint("NotifyDataSetChanged")
        override fun handleMessage(msg: Message) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Fetches the group's member lists; on success it shows the content view and appends managers,
     * then supervisors, then the remaining listed users to mData.
     */
    fun loadMembers(type: Int) {
        val url = "lists_member_group/$groupId"
        HttpHelper.getInActivity(
            this,
            url,
            AllGroupUserData::class.java,
            object : ResponseCallback {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: Any?) {
                    findViewById<TransLayout>(R.id.trans_layout).showContent()
                    data as AllGroupUserData
                    if (null != data.data) {
                        try {
                            // Managers are tagged identity 1 and added first, which the divider
                            // and section headers depend on.
                            data.data.manager?.let {
                                adminUids.addAll(it.map { it.uid })
                                it.forEach { user -> user.identity = 1 }
                                getMembers().addAll(it)
                                isManager = it.map { it.uid }.contains(App.userId)
                            }
                            // Supervisors are tagged identity 2 and added after managers;
                            // isManager is only checked here if it is still false.
                            data.data.supervise?.let {
                                adminUids.addAll(it.map { it.uid })
                                it.forEach { user -> user.identity = 2 }
                                getMembers().addAll(it)
                                if (!isManager) {
                                    isManager = it.map { it.uid }.contains(App.userId)
                                }
                            }
                            // The title shows the server's total rather than the number of rows
                            // added.
                            findViewById<TextView>(R.id.tvTitle).text =
                                "群组成员(${data.data.total})"
                            // role and the exclusion list are computed only when lists is present.
                            // With manager [a], supervise [b] and lists [a, b, c], only c is
                            // added, giving [a(1), b(2), c].
                            data.data.lists?.let { contacts ->
                                var uids: List<String>? =
                                    data.data.manager?.map { it.uid }
                                if (uids?.contains(App.userId) == true) {
                                    role = 1
                                }
                                data.data.supervise?.let {
                                    if (it.isNotEmpty()) {
                                        // plus returns a new list; because of the safe call, uids
                                        // stays null if the manager list was null.
                                        uids = uids?.plus(it.map { it.uid })
                                        if (role == 0 && uids?.contains(App.userId) == true) {
                                            role = 2
                                        }
                                    }
                                }
                                // With no owner/admin uids, every listed contact is added
                                // unfiltered.
                                if (uids == null || uids?.isEmpty() == true) {
                                    getMembers().addAll(contacts)
                                } else {
                                    // Owners and admins are already listed above
                                    val filterContacts = contacts.filter { contact ->
                                        uids?.contains(contact.uid) == false
                                    }
                                    getMembers().addAll(filterContacts)
                                }
                            }
                        } catch (e: Exception) {
                        }
                        // Whatever was added before any swallowed exception is kept in the
                        // snapshot, and the timer starts only when data.data was non-null.
                        getOriginalMembers().addAll(getMembers())
                        adapter.notifyDataSetChanged()
                        refreshTimer.start()
                    }
                }

                override fun onError(error: Any?) {
                    // The network-error view appears on any failure so that the list can be reloaded.
                    findViewById<TransLayout>(R.id.trans_layout).showNetworkError()
                }
            }
        )
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun searchMembers(keyword: String) {
        // Matches nickname, remarks and user_remark case-insensitively, but not name; for example,
        // keyword "an" matches nickname "Ann".
        val searchContacts = arrayListOf<ExtUserBean>()
        run lit@{
            getOriginalMembers().forEach { bean ->
                try {
                    if (bean.nickname?.contains(keyword, true) == true ||
                        bean.remarks?.contains(keyword, true) == true ||
                        bean.user_remark?.contains(keyword, true) == true
                    ) {
                        searchContacts.add(bean)
                    }
                } catch (e: Exception) {
                }
            }
        }
        // The visible list becomes only the matches; originalRes is left untouched for later
        // restores.
        getMembers().clear()
        getMembers().addAll(searchContacts)
        adapter.notifyDataSetChanged()
        if (getMembers().isEmpty()) {
            findViewById<TextView>(R.id.tvEmptySearchUser).visibility = View.VISIBLE
            // The keyword is HTML-escaped before Html.fromHtml, so characters such as "<" typed by
            // the user appear literally in the message.
            findViewById<TextView>(R.id.tvEmptySearchUser).text =
                Html.fromHtml(
                    String.format(
                        resources.getString(R.string.string_search_empty_user),
                        TextUtils.htmlEncode(keyword)
                    )
                )
        } else {
            findViewById<TextView>(R.id.tvEmptySearchUser).visibility = View.GONE
        }
    }

    private fun forbidUser(uid: String, seconds: Int) {
        // groupId!! throws if the gid extra was missing; the server message is shown whatever the
        // outcome.
        this.setUserForbidden(groupId!!, uid, seconds) { msg: String, _: Int ->
            showToast(msg)
        }
    }

    private fun showRemoveConfirm(item: ExtUserBean) {
        DeleteFriendsDialog(this)
            .setTitleAndButton("是否将用户踢出群聊", "确定")
            .setOnViewClickListener {
                // The uid is sent as a one-element JSON array string; on code 200 the row is
                // removed from both lists and a GroupEvent is posted to other subscribers.
                this.deleteGroupMembers(
                    groupId!!,
                    "[\"${item.uid}\"]"
                ) { code: Int, message: String ->
                    if (code == 200) {
                        getMembers().remove(item)
                        getOriginalMembers().remove(item)
                        adapter.notifyDataSetChanged()
                        EventBus.getDefault().post(GroupEvent())
                    }
                    showToast(message)
                }
            }
            .show()
    }

    /**
     * On success, moves the member just before the first ordinary member. From [owner, x(2), m1,
     * m2], promoting m2 gives [owner, x, m2(2), m1]; with no ordinary members left it is appended.
     */
    private fun setAdmin(item: ExtUserBean) {
        this.setSuperAdmin(item.uid, groupId!!) { code, message ->
            if (code == 200) {
                showToast("成功设置管理员")
                // Only mData is reordered; originalRes keeps its order but holds the same object,
                // so the new identity also shows there.
                getMembers().remove(item)
                // New admins go right before the first ordinary member
                val firstGroup = getMembers().firstMatch { it.identity == 0 }
                if (firstGroup != null) {
                    val i = getMembers().indexOf(firstGroup)
                    item.identity = 2
                    getMembers().add(i, item)
                } else {
                    getMembers().add(item)
                    item.identity = 2
                }
                adapter.notifyDataSetChanged()
            } else {
                showToast(message)
            }
        }
    }

    /**
     * On success, moves the member to the end and sets identity 0, keeping all owner/admin rows
     * ahead of ordinary ones as the divider and headers require.
     */
    fun deleteAdmin(item: ExtUserBean) {
        this.cancelSuper(item.uid, groupId!!) { code, message ->
            if (code == 200) {
                showToast("取消管理员成功")
                getMembers().remove(item)
                getMembers().add(item)
                item.identity = 0
                adapter.notifyDataSetChanged()
            } else {
                showToast(message)
            }
        }
    }
}
