/*
 * Shows the members of one group so the user can pick someone to mention, and returns that pick as
 * the activity result. initData reads the group id, builds the adapter over mData and fills the
 * list from the local database through filterUsers. loadGroupMembers then fetches the members from
 * the server, stores them and re-runs the current search. mData is the one list that the adapter,
 * the section decoration and the side bar all read, so both refresh paths clear and refill it in
 * place, drop the current user and uid-less members, sort it with LetterComparator and notify the
 * adapter.
 */
package com.vallano.moment.module.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.db.GroupUserTable
import com.vallano.moment.entity.group.GroupUserTableData
import com.vallano.moment.widget.SideBar
import com.vallano.moment.widget.SpanTextView
import com.vallano.moment.widget.TransLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import app.chat.firstMatch
import app.download.AvatarUrlHelper
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.MediaHelper
import app.media2.TimeUtils
import app.net.HttpHelper
import app.net.ResponseCallback
import app.ui.SectionDecoration
import app.text.SimpleTextWatcher

import java.util.Comparator

class GroupAtActivity : BaseAct() {
    /**
     * This list is handed by reference to the adapter and read by the section decoration and the
     * side bar. It is only changed in place, so all three keep seeing the current rows.
     */
    private val mData: ArrayList<GroupUserTable> by lazy {
        ArrayList<GroupUserTable>()
    }

    /**
     * Read from the "gid" extra in initData. filterUsers and loadGroupMembers use it with !!, so
     * they throw if the intent lacks it.
     */
    var groupId: String? = null

    /**
     * Assigned in initData. initListeners and filterUsers both use it, so it must be set before
     * either runs or the lateinit access throws.
     */
    lateinit var adapter: ViewHolderAdapter<GroupUserTable>

    /**
     * Last search text. convert uses it to highlight names, and loadGroupMembers uses it to re-run
     * the same search after a refresh.
     */
    var keyword = ""

    // "@" entries sort first, "#" entries last, the rest by letter
    class LetterComparator : Comparator<GroupUserTable> {
        /**
         * The checks run in order: equal letters give 0, then o1 "@" or o2 "#" gives -1, then o1
         * "#" or o2 "@" gives 1, and otherwise plain string order applies. For example, "@" vs "B"
         * gives -1, "B" vs "#" gives -1 and "#" vs "A" gives 1. Any exception, such as !! on a
         * null item, makes the pair compare as 0.
         */
        override fun compare(o1: GroupUserTable?, o2: GroupUserTable?): Int {
            return try {
                if (o1!!.letter == o2!!.letter) {
                    0
                } else if (o1.letter == "@" || o2.letter == "#") {
                    -1
                } else if (o1.letter == "#" || o2!!.letter == "@") {
                    1
                } else {
                    o1.letter.compareTo(o2!!.letter)
                }
            } catch (e: Exception) {
                0
            }
        }
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        // Returns the tapped member's uid and a name as RESULT_OK, then closes the screen. The
        // name is user_remark when that is non-empty and nickname otherwise.
        adapter.setOnItemClickListener { view, position ->
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putExtra("uid", mData[position].uid)
                    .putExtra(
                        "name",
                        if (TextUtils.isEmpty(mData[position].user_remark)) {
                            mData[position].nickname
                        } else {
                            mData[position].user_remark
                        }
                    )
            )
            finish()
        }
        findViewById<SideBar>(R.id.sideBar)
            .setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
                override fun onUpEvent(s: String?) {

                }

                // If firstMatch returns an entry with the touched letter, the list smooth-scrolls
                // to that entry's index from indexOf. A null result leaves the list where it is.
                override fun onTouchingLetterChanged(s: String?) {
                    mData.firstMatch {
                        it.letter == s
                    }?.let {
                        findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(
                            mData.indexOf(it)
                        )
                    }
                }
            })
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the search hides the no-result text before filterUsers reloads the list
                // with an empty keyword.
                if (s.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.tvEmpty).visibility = View.GONE
                }
                filterUsers(s!!.toString())
            }
        })
    }

    override fun initViews() {
        findViewById<TextView>(R.id.tvTitle).text = "选择要提醒的人"
        findViewById<SideBar>(R.id.sideBar).visibility = View.VISIBLE
        findViewById<SideBar>(R.id.sideBar).setTextView(findViewById<TextView>(R.id.tvLetterHint))
    }

    @SuppressLint("NotifyDataSetChanged")
    fun filterUsers(keyword: String) {
        // Stored first so that convert highlights the new keyword when notifyDataSetChanged below
        // rebinds the rows.
        this.keyword = keyword
        // Searches the local cache for this group. If the DAO returns null, mData and the views
        // stay as they were.
        DbDao.getInstance(applicationContext)
            .searchGroupUsers(groupId!!, keyword)?.let { users ->
                mData.clear()
                // Leave out the current user and members without a uid
                mData.addAll(users.filter { it.uid != App.userId && !it.uid.isNullOrBlank() })
                mData.sortWith(LetterComparator())
                adapter.notifyDataSetChanged()
                // The no-result text is shown only for a non-empty keyword, but its text is always
                // set. The keyword is HTML-escaped, so a term like a<b is shown literally rather
                // than parsed as markup.
                if (mData.isEmpty()) {
                    if (keyword.isNotEmpty()) {
                        findViewById<TextView>(R.id.tvEmpty).visibility = View.VISIBLE
                    }
                    findViewById<TextView>(R.id.tvEmpty).text =
                        Html.fromHtml(
                            resources.getString(R.string.string_search_empty_user_regex)
                                .format(TextUtils.htmlEncode(keyword))
                        )
                } else {
                    findViewById<TextView>(R.id.tvEmpty).visibility = View.GONE
                }
            }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_group_at_list
    }

    override fun initData() {
        // This must come before filterUsers and loadGroupMembers below, which both read groupId
        // with !!.
        groupId = intent.getStringExtra("gid")
        // Created before the first filterUsers call, which notifies it; it binds rows straight
        // from mData.
        adapter = object : ViewHolderAdapter<GroupUserTable>(
            this,
            R.layout.item_group_at_details,
            mData
        ) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: SparseViewHolder?, item: GroupUserTable?) {
                Glide
                    .with(this@GroupAtActivity)
                    .asBitmap()
                    .load(AvatarUrlHelper.buildUrl(item!!.avatar))
                    .apply(RequestOptions().circleCrop().placeholder(R.mipmap.icon_default_avatar))
                    .into(holder!!.findImage(R.id.ivAvatar))
                // The name shown is remarks, else user_remark, else nickname, with the current
                // keyword highlighted.
                holder.findText(R.id.tvName).text = ""
                (holder.findText(R.id.tvName) as SpanTextView)
                    .setHighlightText(
                        when {
                            !TextUtils.isEmpty(
                                item.remarks
                            ) -> item.remarks
                            !TextUtils.isEmpty(
                                item.user_remark
                            ) -> item.user_remark
                            else -> item.nickname
                        }, keyword
                    )
                holder.findText(R.id.tvOriginalName).text = if (item.state == "online") {
                    "在线"
                } else {
                    // Gives the elapsed seconds, treating logout_timestamp as seconds. For
                    // example, a current time of 5,000 s and a logout at 4,940 gives 60, which
                    // TimeUtils.formatElapsed turns into text.
                    val seconds = System.currentTimeMillis() / 1000 - item.logout_timestamp
                    TimeUtils.formatElapsed(seconds)
                }
                holder.findView(R.id.viewOnline).visibility =
                    if (item.state == "online") View.VISIBLE else View.GONE

                // The divider is hidden when the previous item has the same letter
                try {
                    (holder.itemView.tag as Int).let {
                        // itemView.tag is taken as the row position, and row 0 always shows the
                        // line. A tag that is not an Int, or an index outside mData, falls into
                        // the catch and hides the line.
                        if (it == 0 || mData[it - 1].letter != item.letter) {
                            holder.findView(R.id.viewTopLine).visibility = View.VISIBLE
                        } else {
                            holder.findView(R.id.viewTopLine).visibility = View.GONE
                        }
                    }
                } catch (e: Exception) {
                    holder.findView(R.id.viewTopLine).visibility = View.GONE
                }
            }

        }

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Shows cached members from the database at once, before the network request below
        // replaces them.
        filterUsers("")

        // Section headers take their titles from mData's letter at each position, so they follow
        // the order LetterComparator left.
        object : SectionDecoration(this@GroupAtActivity) {
            override fun getSectionTitle(position: Int): String? {
                return mData[position].letter
            }
        }.let {
            it.setHeaderHeight(MediaHelper.dpToPx(this, 29.toFloat()).toInt())
            it.setHeaderColor(ContextCompat.getColor(this, R.color.color_new_bg))
            findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(it)
        }

        loadGroupMembers(0)
    }

    /**
     * Shows the loading overlay, then requests lists_member_group/<groupId>. Both callbacks hide
     * the overlay.
     */
    fun loadGroupMembers(page: Int) {
        findViewById<TransLayout>(R.id.transLayout).showLoading()
        HttpHelper.getInActivity(
            this,
            "lists_member_group/" + groupId,
            GroupUserTableData::class.java,
            object : ResponseCallback {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(result: Any?) {
                    val response = result as GroupUserTableData
                    // With data present, the full list is saved to the cache and shown unfiltered.
                    // filterUsers then re-runs the current keyword search against the cache. A
                    // null data leaves the list unchanged.
                    response.data?.let { data ->
                        DbDao.getInstance(applicationContext)
                            .saveGroupUsers(groupId!!, data.lists)
                        mData.clear()
                        mData.addAll(data.lists.filter { it.uid != App.userId && !it.uid.isNullOrBlank() })
                        mData.sortWith(LetterComparator())
                        adapter.notifyDataSetChanged()
                        filterUsers(keyword)
                    }

                    findViewById<TransLayout>(R.id.transLayout).hideLoading()
                }

                // An error only hides the overlay, and the cached list stays on screen.
                override fun onError(result: Any?) {
                    findViewById<TransLayout>(R.id.transLayout).hideLoading()
                }
            })
    }
}
