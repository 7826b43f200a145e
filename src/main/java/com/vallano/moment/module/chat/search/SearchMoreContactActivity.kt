/*
 * Lists the friends stored in the local database whose nickname or remark matches a keyword,
 * highlights the match in each row, and runs a new search when the user submits fresh text.
 * initData reads the first keyword from the intent, builds the adapter over mData and runs the
 * first search. search refills mData in place and notifies the adapter, so the adapter has to
 * exist before any search runs. The row binder reads keyword each time it binds, so every bound
 * row highlights the text of the latest search.
 */
package com.vallano.moment.module.chat.search

import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.AvatarUrlHelper
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.user.BaseUserBean
import com.vallano.moment.module.chat.P2PActivity
import com.vallano.moment.widget.SpanTextView
import org.jetbrains.anko.startActivity

/**
 * Every friend matching the keyword ("tag" extra) by nickname or remark, from the database;
 * a row opens the chat with that friend.
 */
class SearchMoreContactActivity : BaseAct() {
    /**
     * Set by each search; convert reads it when binding, so rows rebound after a new search
     * highlight the new text.
     */
    private var keyword = ""
    private val mData = ArrayList<BaseUserBean>()
    /**
     * Created in initData; initListeners registers the click listener on it, so it relies on
     * initData having run first.
     */
    private lateinit var adapter: ViewHolderAdapter<BaseUserBean>

    override fun getLayoutId(): Int = R.layout.activity_search_result

    override fun initViews() {
        findViewById<RecyclerView>(R.id.rvContent).layoutManager = LinearLayoutManager(this)
        findViewById<TextView>(R.id.tv2).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv2).text = "联系人"
    }

    override fun initData() {
        keyword = intent.getStringExtra("tag") ?: ""
        findViewById<EditText>(R.id.etSearch).setText(keyword)
        adapter = object : ViewHolderAdapter<BaseUserBean>(this, R.layout.layout_search_content_item, mData) {
            override fun convert(holder: SparseViewHolder?, bean: BaseUserBean?) {
                Glide.with(this@SearchMoreContactActivity).load(AvatarUrlHelper.buildUrl(bean!!.avatar))
                    .apply(RequestOptions().centerCrop()).into(holder!!.findImage(R.id.ivAvatar))
                // The remark is shown only when it contains the keyword itself, ignoring case;
                // otherwise the nickname is shown. Example: remark "Bob", nickname "alice" and
                // keyword "ali" gives "alice".
                val name = if (!bean.remark.isNullOrEmpty() && bean.remark.contains(keyword, true)) bean.remark else bean.nickname
                (holder.findView(R.id.tvName) as SpanTextView).setHighlightText(name, keyword)
                holder.findText(R.id.tvTitle).visibility = View.GONE
            }
        }
        findViewById<RecyclerView>(R.id.rvContent).adapter = adapter
        search(keyword)
    }

    override fun initListeners() {
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { finish() }
        adapter.setOnItemClickListener { _, position ->
            val bean = mData[position]
            // The chat title takes any non-empty remark, even when the row showed the nickname
            // because the remark did not match.
            startActivity<P2PActivity>("uid" to bean.uid, "name" to (if (TextUtils.isEmpty(bean.remark)) bean.nickname else bean.remark))
        }
        findViewById<EditText>(R.id.etSearch).setOnEditorActionListener { _, actionId, _ ->
            val text = findViewById<EditText>(R.id.etSearch).text.toString().trim()
            // Only the search action with non-blank trimmed text searches, so empty input keeps
            // the previous results; returning false leaves the editor's default handling of the
            // action in place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && text.isNotEmpty()) search(text)
            false
        }
    }

    private fun search(text: String) {
        keyword = text
        // The list is cleared before the query, so a null result from the DAO leaves an empty list
        // rather than the old rows.
        mData.clear()
        DbDao.getInstance(applicationContext).searchFriends(text)?.let { mData.addAll(it) }
        adapter.notifyDataSetChanged()
    }
}
