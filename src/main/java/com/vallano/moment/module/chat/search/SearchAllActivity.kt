/*
 * Runs one keyword search across three sources and shows each in its own SearchContentView
 * section: friends from the local database, groups from a server request, and text messages from
 * an Rx database query. A search starts only from the keyboard's search action. search() resets
 * loadFlags, stores the keyword and fills the contacts section at once, then starts the other two
 * lookups, which finish later. Each source sets its own flag and calls updateEmptyView. The "more"
 * sections open separate activities, passing the current keyword under "tag".
 */
package com.vallano.moment.module.chat.search

import android.content.Context
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.net.HttpHelper
import app.net.ResponseCallback
import app.text.SimpleTextWatcher
import app.media2.MediaHelper
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.db.GroupDetailsBean
import com.vallano.moment.entity.group.GroupListData
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.user.BaseUserBean
import com.vallano.moment.module.chat.P2PActivity
import com.vallano.moment.module.chat.TeamChatActivity
import com.vallano.moment.widget.SearchContentItem
import com.vallano.moment.widget.SearchContentView
import org.jetbrains.anko.internals.AnkoInternals
import okhttp3.FormBody
import rx.android.schedulers.AndroidSchedulers

class SearchAllActivity : BaseAct() {

    /**
     * Replaced by each search; null or empty means the friend lookup found nothing.
     */
    private var userResults: List<BaseUserBean>? = null
    private var groupResults: List<GroupDetailsBean>? = null
    /**
     * One inner list per conversation, built by groupMessagesByKey.
     */
    private var chatResults: List<List<MsgBean>>? = null
    /**
     * The last submitted trimmed keyword. It is null until the first search, and the group
     * callback compares against it to drop stale replies.
     */
    private var keyword: String? = null
    // Completion flags for contact, group and chat searches
    private val loadFlags = booleanArrayOf(false, false, false)

    override fun getLayoutId(): Int {
        return R.layout.activity_search_all
    }

    override fun initData() {

    }

    override fun initViews() {

    }

    override fun initListeners() {
        findViewById<TextView>(R.id.titlebar_back).setOnClickListener {
            onBackClicked(it)
        }

        // The listener returns onSearchAction's result, so only the search action is consumed and
        // other editor actions keep their default handling.
        findViewById<EditText>(R.id.etContent).setOnEditorActionListener { v, actionId, event ->
            this.onSearchAction(v, actionId, event)
        }

        findViewById<SearchContentView>(R.id.search_all_contact).setOnClickListener {
            onMoreContactClicked(it)
        }

        findViewById<SearchContentView>(R.id.search_all_group).setOnClickListener {
            onMoreGroupClicked(it)
        }

        findViewById<SearchContentView>(R.id.search_all_chat).setOnClickListener {
            onMoreChatClicked(it)
        }

        findViewById<ImageView>(R.id.titlebar_clear_search).setOnClickListener {
            onClearClicked(it)
        }

        findViewById<EditText>(R.id.etContent).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                try {
                    // Hides the clear icon while the field is empty; an exception here (such as a
                    // null Editable) is swallowed and leaves the icon as it was.
                    findViewById<ImageView>(R.id.titlebar_clear_search).visibility = if (s!!.isEmpty()) View.GONE else View.VISIBLE
                } catch (e: Exception) {
                }
            }
        })
    }

    /**
     * Does nothing until all three sources have reported for the current search. For example, if
     * chat results arrive first and are empty, the tip still waits for contacts and groups. It
     * then shows the tip only when every result list is null or empty.
     */
    private fun updateEmptyView() {
        if (loadFlags[0] && loadFlags[1] && loadFlags[2]) {
            if (userResults.isNullOrEmpty() && groupResults.isNullOrEmpty() && chatResults.isNullOrEmpty()) {
                findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                // The string resource is a format pattern filled with the keyword and rendered as
                // HTML.
                findViewById<TextView>(R.id.empty_tips).text = Html.fromHtml(
                    String.format(
                        resources.getString(R.string.string_search_empty_user_regex),
                        keyword
                    )
                )
            } else {
                findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
            }
        }
    }

    /**
     * Returns true for the search action even when the field fails MediaHelper's check, so the
     * keyboard stays open and nothing is searched; any other action returns false.
     */
    private fun onSearchAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (!MediaHelper.isEditTextInvalid(this.findViewById(R.id.etContent), 0)) {
                val keyword =
                    this.findViewById<EditText>(R.id.etContent).text.toString()
                // Trimming here means every comparison and highlight uses the trimmed text.
                search(keyword.trim())
                hideKeyboard()
            }
            true
        } else {
            false
        }
    }

    private fun hideKeyboard() {
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            this.findViewById<EditText>(R.id.etContent).windowToken,
            0
        )
    }

    private fun search(keyword: String) {
        // Clearing all flags makes updateEmptyView wait for this round's three answers rather than
        // reuse the previous round's.
        this.loadFlags.fill(false)
        this.keyword = keyword
        // The friend lookup runs synchronously on the calling thread, so contacts appear before
        // the group and message results.
        DbDao.getInstance(applicationContext).searchFriends(keyword)?.let { friends ->
            this.userResults = friends
            this.findViewById<SearchContentView>(R.id.search_all_contact).visibility =
                if (friends.isNotEmpty()) View.VISIBLE else View.GONE
            this.findViewById<SearchContentView>(R.id.search_all_contact)
                .fillChildViews(friends) { data ->
                    SearchContentItem(this).apply {
                        // 联系人搜索
                        val avatar = data.avatar
                        // The remark is shown only when it contains the keyword, ignoring case.
                        // For example, remark "Bob", nickname "Robert" and keyword "rob" show
                        // "Robert".
                        val remark = if (!data.remark.isNullOrEmpty() && data.remark.contains(keyword, true)) data.remark else data.nickname
                        val title = remark // 显示备注
                        val des = "007号：${data.username}"
                        bind(avatar, title, des, keyword)
                        setOnClickListener {
                            AnkoInternals.internalStartActivity(
                                this@SearchAllActivity,
                                P2PActivity::class.java,
                                "uid" to data.uid,
                                "name" to if (TextUtils.isEmpty(data.remark)) data.nickname else data.remark
                            )
                        }
                    }
                }
            loadFlags[0] = true
            updateEmptyView()
        }
        // Both remaining lookups are asynchronous. The message results are delivered on the main
        // thread because they touch views.
        searchGroups(keyword)
        DbDao.getInstance(applicationContext).searchTextMsgsRx(keyword)
            ?.list()
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { datas ->
                this.showChatResults(keyword, datas)
            }
    }

    private fun showChatResults(keyword: String, datas: List<MsgBean>) {
        // Cleared first, so an empty result leaves chatResults null for updateEmptyView.
        chatResults = null
        this.findViewById<SearchContentView>(R.id.search_all_chat).visibility =
            if (datas.isNotEmpty()) View.VISIBLE else View.GONE
        if (datas.isNotEmpty()) {
            this.findViewById<SearchContentView>(R.id.search_all_chat)
                .fillChildViews(groupMessagesByKey(datas).also { chatResults = it }) { data ->
                    SearchContentItem(this).apply {
                        val avatar = data[0].chatAvatar()
                        val title = data[0].chatName()
                        // The count is the number of matching messages in that conversation.
                        val des = "${data.size}条相关聊天记录"
                        // No highlight text is passed, because the title is the conversation name,
                        // not the matched message.
                        bind(avatar, title, des, "")
                        setOnClickListener {
                            AnkoInternals.internalStartActivity(
                                this@SearchAllActivity,
                                SearchChatResultActivity::class.java,
                                "data" to data[0],
                                "tag" to keyword
                            )
                        }
                    }
                }
        }
        // Set even when there are no results, so the empty tip can still be decided.
        loadFlags[2] = true
        updateEmptyView()
    }

    private fun searchGroups(keyword: String) {
        // Cancels any earlier request under the same tag before a new one starts.
        HttpHelper.cancelRequest("search_group")
        // Cleared so a group list from the previous keyword cannot hide the empty tip.
        groupResults = null
        HttpHelper.postInActivity(this, "search_group",
            FormBody.Builder()
                .add("keyword", keyword)
                .build(), GroupListData::class.java, object : ResponseCallback {
            // Treats a failed request as "no groups": the section is hidden and the flag is set so
            // the empty tip is not blocked.
            override fun onError(error: Any?) {
                findViewById<SearchContentView>(R.id.search_all_group).visibility = View.GONE
                loadFlags[1] = true
                updateEmptyView()
            }

            override fun onSuccess(response: Any?) {
                // cancelRequest reaches only queued calls, so a running one for an older keyword
                // still answers here.
                if (keyword != this@SearchAllActivity.keyword) return
                // The cast assumes the helper delivers the GroupListData class requested above.
                val groupListData = response as GroupListData
                val groupList = groupListData.data
                if (groupList.isNullOrEmpty()) {
                    findViewById<SearchContentView>(R.id.search_all_group).visibility =
                        View.GONE
                } else {
                    findViewById<SearchContentView>(R.id.search_all_group).visibility =
                        View.VISIBLE
                    groupResults = groupList
                    findViewById<SearchContentView>(R.id.search_all_group)
                        .fillChildViews(groupList) { data ->
                            SearchContentItem(this@SearchAllActivity).apply {
                                // 群组搜索
                                val avatar = data.avatar
                                // The member total is appended in parentheses unless it is 0, e.g.
                                // groupname "Team" with total 5 gives "Team(5)".
                                val title =
                                    "${data.groupname}${if (data.total == 0) "" else "(${data.total})"}"
                                val des =
                                    if (!TextUtils.isEmpty(data.name)) "包含：${data.name}" else null
                                bind(avatar, title, des, keyword)
                                setOnClickListener {
                                    AnkoInternals.internalStartActivity(
                                        this@SearchAllActivity,
                                        TeamChatActivity::class.java,
                                        "gid" to data.gid
                                    )
                                }
                            }
                        }
                }
                loadFlags[1] = true
                updateEmptyView()
            }
        })
    }

    /**
     * Keys keep the order in which they first appear, and each group keeps the original message
     * order. For example, messages m1(a), m2(b), m3(a) become [[m1, m3], [m2]]. Each key rescans
     * the whole list.
     */
    private fun groupMessagesByKey(msgs: List<MsgBean>) : List<List<MsgBean>> {
        return msgs.map { it.key }.distinct().map {
            // 按key分组
            msgs.filter { msgBean -> msgBean.key == it }
        }.filter { it.isNotEmpty() }
    }

    fun onBackClicked(view: View) {
        this.finish()
    }

    fun onMoreContactClicked(view: View) {
        // Passes the current keyword, which is null before any search has run.
        AnkoInternals.internalStartActivity(this, SearchMoreContactActivity::class.java, "tag" to keyword)
    }

    fun onMoreGroupClicked(view: View) {
        AnkoInternals.internalStartActivity(this, SearchMoreGroupActivity::class.java, "tag" to keyword)
    }

    fun onMoreChatClicked(view: View) {
        AnkoInternals.internalStartActivity(this, SearMoreChatHistoryActivity::class.java, "tag" to keyword)
    }

    /**
     * Clearing the text also hides the clear icon through the text watcher. The stored results,
     * flags and empty tip are left untouched.
     */
    fun onClearClicked(view: View) {
        this.findViewById<EditText>(R.id.etContent).setText("")
        this.findViewById<SearchContentView>(R.id.search_all_chat).visibility = View.GONE
        this.findViewById<SearchContentView>(R.id.search_all_contact).visibility = View.GONE
        this.findViewById<SearchContentView>(R.id.search_all_group).visibility = View.GONE
        hideKeyboard()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so this screen leaves with the fade-out animation and no enter
        // animation for the screen behind it.
        overridePendingTransition(0, R.anim.act_exit_alpha)
    }
}
