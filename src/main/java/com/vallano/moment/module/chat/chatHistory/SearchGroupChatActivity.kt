/*
 * Lists a group's members so one can be picked and that member's chat messages searched. initData
 * builds the adapter and calls requestMembers, which fetches the member list over HTTP, saves it
 * through DbDao and sorts it into the shared members list. The adapter, the section headers and
 * the side bar all index that one list. Each edit of etSearch calls filterMembers, which replaces
 * the list with DbDao's search result for the text. groupAdapter is lateinit and set in initData,
 * so initListeners needs initData to have run first.
 */
package com.vallano.moment.module.chat.chatHistory

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.chat.firstMatch
import app.download.AvatarUrlHelper
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.TimeUtils
import app.media2.MediaHelper
import app.net.HttpHelper
import app.net.ResponseCallback
import app.ui.SectionDecoration
import app.text.SimpleTextWatcher
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.db.GroupUserTable
import com.vallano.moment.entity.group.GroupUserTableData
import com.vallano.moment.widget.SideBar
import com.vallano.moment.widget.SpanTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.startActivity
import java.util.Collections
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallano.moment.widget.TransLayout

class SearchGroupChatActivity : BaseAct() {
    private val ivBack by lazy { findViewById<ImageView>(R.id.ivBack) }
    private val tvTitle by lazy { findViewById<TextView>(R.id.tvTitle) }
    private val etSearch by lazy { findViewById<EditText>(R.id.etSearch) }
    private val side_bar by lazy { findViewById<SideBar>(R.id.side_bar) }
    private val tv_dialog by lazy { findViewById<TextView>(R.id.tv_dialog) }
    private val rvSearchResults by lazy { findViewById<RecyclerView>(R.id.rvSearchResults) }
    private val transLayout by lazy { findViewById<TransLayout>(R.id.transLayout) }

    /** 群ID **/
    private var groupId: String? = null

    /**
     * Backing list for the adapter, the section decoration and the side bar. It is kept sorted by
     * letter so that members sharing a letter sit next to each other, which the headers and the
     * separator-line logic depend on.
     */
    private val members by lazy { arrayListOf<GroupUserTable>() }

    /** 群成员列表适配器 **/
    private lateinit var groupAdapter: ViewHolderAdapter<GroupUserTable>

    /** 搜索关键字 **/
    private var searchKeyword = ""

    override fun initListeners() {
        ivBack.setOnClickListener { finish() }
        side_bar.setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                // Scrolls to the first member whose letter equals the touched one; if none
                // matches, the list does not move.
                val bean = members.firstMatch { it.letter == s }
                bean?.apply {
                    val index = members.indexOf(this)
                    rvSearchResults.smoothScrollToPosition(index)
                }
            }

            override fun onUpEvent(s: String) {
            }
        })
        etSearch.addTextChangedListener(object : SimpleTextWatcher() {
            // Every change to the search text filters the list again.
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    filterMembers(s.toString())
                }
            }
        })
        // Reads the member from the current, possibly filtered, list. The key sent on is the group
        // id prefixed with group, so gid 42 gives group42.
        groupAdapter.setOnItemClickListener { _, position ->
            startActivity<SearchChatByMemberActivity>(
                "key" to "group$groupId",
                "uid" to members[position].uid)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_group_at_list

    override fun initViews() {
        side_bar.visibility = View.VISIBLE
        side_bar.setTextView(tv_dialog)
        tvTitle.text = "按群成员查找"
    }

    override fun initData() {
        // The gid extra is required, because requestMembers and filterMembers both unwrap groupId
        // with !!.
        groupId = intent.getStringExtra("gid")
        groupAdapter = object : ViewHolderAdapter<GroupUserTable>(this, R.layout.item_group_at_details, members) {
            @SuppressLint("SetTextI18n")
            override fun convert(b: SparseViewHolder, item: GroupUserTable) {
                Glide.with(this@SearchGroupChatActivity)
                    .asBitmap()
                    .load(AvatarUrlHelper.buildUrl(item.avatar))
                    .apply(RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_avatar))
                    .into(b.findImage(R.id.ivAvatar))
                b.findText(R.id.tvName).text = ""
                (b.findText(R.id.tvName) as SpanTextView).setHighlightText(when {
                    !TextUtils.isEmpty(item.remarks) -> item.remarks
                    !TextUtils.isEmpty(item.user_remark) -> item.user_remark
                    else -> item.nickname
                }, searchKeyword)
                // Offline members show the seconds since logout_timestamp, which is in seconds.
                // With now at 1000 s and logout at 400, formatElapsed gets 600.
                b.findText(R.id.tvOriginalName).text = if (item.state == "online") "在线"
                else TimeUtils.formatElapsed(System.currentTimeMillis() / 1000 - item.logout_timestamp)
                b.findView(R.id.viewOnline).visibility = if (item.state == "online") View.VISIBLE else View.GONE
                // The separator shows only on the first row of a letter group. Row 0 always shows
                // it, and a row B that follows another row B hides it. If the tag is not an Int
                // position, the cast throws and the line is hidden.
                try {
                    val position = b.itemView.tag as Int
                    val lastPosition = position - 1
                    b.findView(R.id.viewTopLine).visibility =
                        if (position != 0 && members[lastPosition].letter == item.letter) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }

                } catch (e: Exception) {
                    b.findView(R.id.viewTopLine).visibility = View.GONE
                }
            }
        }
        rvSearchResults.layoutManager = LinearLayoutManager(this)
        rvSearchResults.adapter = groupAdapter
        rvSearchResults.addItemDecoration(object : SectionDecoration(this) {
            // Section titles are read from the letter of the member at each position.
            override fun getSectionTitle(position: Int): String = members[position].letter
        }.apply {
            setHeaderHeight(MediaHelper.dpToPx(this@SearchGroupChatActivity, 29f).toInt())
            setHeaderColor(ContextCompat.getColor(this@SearchGroupChatActivity, R.color.color_new_bg))
        })

        requestMembers(0)
    }

    fun requestMembers(page: Int) {
        // Success and error both end by showing the content view, so the loading state is cleared
        // either way.
        HttpHelper.getInActivity(this, "lists_member_group/$groupId", GroupUserTableData::class.java, object : ResponseCallback {
            override fun onSuccess(res: Any?) {
                res as GroupUserTableData
                // When data is null, the current list is kept.
                res.data?.apply {
                    // The list is saved before it is shown; filterMembers searches this database
                    // copy, not the fetched list.
                    DbDao.getInstance(applicationContext).saveGroupUsers(groupId!!, lists)
                    members.clear()
                    members.addAll(lists)
                    // "@" 排在最前，"#" 排在最后，其余按字母排序
                    Collections.sort(members, Comparator { lhs, rhs ->
                        try {
                            if (lhs.letter == rhs.letter) {
                                0
                            } else if (lhs.letter == "@" || rhs.letter == "#") {
                                -1
                            } else if (lhs.letter == "#" || rhs.letter == "@") {
                                1
                            } else {
                                lhs.letter.compareTo(rhs.letter)
                            }
                        } catch (e: Exception) {
                            // A comparison that throws counts the pair as equal.
                            0
                        }
                    })
                    groupAdapter.notifyDataSetChanged()
                    // Reapplies an active search to the newly loaded list.
                    if (searchKeyword.isNotEmpty()) filterMembers(searchKeyword)
                }
                transLayout.showContent()
            }

            override fun onError(res: Any?) {
                transLayout.showContent()
            }
        })
    }

    /**
     * Replaces the list with database matches for the keyword and re-sorts it. A null result
     * returns before anything changes.
     */
    private fun filterMembers(keyword: String) {
        searchKeyword = keyword
        val list =
            DbDao.getInstance(applicationContext).searchGroupUsers(groupId!!, searchKeyword) ?: return
        val newList = mutableListOf<GroupUserTable>()
        list.forEach {
            // Leaves out the signed-in user and any member whose uid is null or blank.
            if (it.uid != App.userId && !it.uid.isNullOrBlank()) {
                newList.add(it)
            }
        }
        // The list is cleared only when there is at least one match, so a search with no matches
        // leaves the current rows showing.
        if (newList.isNotEmpty()) {
            members.clear()
        }
        members.addAll(newList)
        // Same ordering as in requestMembers: @ first, # last, other letters in string order.
        Collections.sort(members, Comparator { lhs, rhs ->
            try {
                if (lhs.letter == rhs.letter) {
                    0
                } else if (lhs.letter == "@" || rhs.letter == "#") {
                    -1
                } else if (lhs.letter == "#" || rhs.letter == "@") {
                    1
                } else {
                    lhs.letter.compareTo(rhs.letter)
                }
            } catch (e: Exception) {
                0
            }
        })
        groupAdapter.notifyDataSetChanged()
    }
}
