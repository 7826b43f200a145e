/*
 * Shows chat-history search results grouped by conversation, with one row per group. initData
 * reads the tag from the intent, builds the adapter over mData and runs a first search.
 * initListeners wires the cancel, clear, IME search and row-tap actions. Every search queries
 * DbDao on the main thread, splits the messages into groups by key, and refills mData in place
 * before refreshing the adapter.
 */
package com.vallano.moment.module.chat.search

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.download.AvatarUrlHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.text.SimpleTextWatcher
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean
import org.jetbrains.anko.startActivity
import rx.android.schedulers.AndroidSchedulers
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SearMoreChatHistoryActivity : BaseAct() {
    private val tvToolbarTitle by lazy { findViewById<TextView>(R.id.tvToolbarTitle) }
    private val tvCancel by lazy { findViewById<TextView>(R.id.tvCancel) }
    private val etInput by lazy { findViewById<EditText>(R.id.etInput) }
    private val ivClear by lazy { findViewById<ImageView>(R.id.ivClear) }
    private val rvSearchResult by lazy { findViewById<RecyclerView>(R.id.rvSearchResult) }
    /**
     * Holds the latest query, not only the intent value, because searchMessages overwrites it. A
     * row tap forwards it to the detail screen.
     */
    lateinit var searchTag: String
    lateinit var adapter: ViewHolderAdapter<List<MsgBean>>
    /**
     * Each entry is one group of messages that share a key. It is the list handed to the adapter
     * at construction, so it is refilled in place rather than replaced.
     */
    val mData by lazy {
        ArrayList<List<MsgBean>>()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_search_result
    }

    /**
     * Uses the lateinit adapter, so initData must already have assigned it, otherwise reading it
     * throws.
     */
    override fun initListeners() {
        tvCancel.setOnClickListener {
            finish()
        }
        // Forwards the group's first message as a representative, together with the current query.
        adapter.setOnItemClickListener { itemView, itemPosition ->
            startActivity<SearchChatResultActivity>(
                "data" to mData[itemPosition][0],
                "tag" to searchTag
            )
        }
        etInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val content = etInput.text.toString()
                // A blank or whitespace-only query does nothing, and the keyboard stays open.
                if (!TextUtils.isEmpty(content.trim())) {
                    hideKeyboard()
                    searchMessages(etInput.text.toString().trim())
                }
            }
            // Returning false leaves the default editor-action handling in place.
            false
        }
        etInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                try {
                    // A null Editable throws at s!!, and the catch leaves the icon as it was.
                    ivClear.visibility = if (s!!.isNotEmpty()) View.VISIBLE else View.GONE
                } catch (_: Exception) {
                }
            }
        })
        ivClear.setOnClickListener {
            etInput.setText("")
            // Empties the result list at the same moment as the text, without starting a new
            // search.
            mData.clear()
            adapter.notifyDataSetChanged()
        }
    }

    override fun initData() {
        searchTag = intent.getStringExtra("tag")
        etInput.setText(searchTag)
        try {
            // Puts the cursor after the prefilled tag.
            etInput.setSelection(searchTag.length)
        } catch (_: Exception) {
        }
        adapter = object :
            ViewHolderAdapter<List<MsgBean>>(
                this,
                R.layout.layout_search_content_item,
                mData
            ) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: SparseViewHolder?, item: List<MsgBean>?) {
                Glide.with(this@SearMoreChatHistoryActivity)
                    .asBitmap()
                    .load(AvatarUrlHelper.buildUrl(item!![0].chatAvatar()))
                    .apply(RequestOptions().circleCrop())
                    .into(holder!!.findImage(R.id.ivAvatar))
                holder.findText(R.id.tvName).text = item[0].chatName()
                // Shows the group's message count, so a group of 3 messages reads "3条相关聊天记录".
                holder.findText(R.id.tvTitle).text = "${item.size}条相关聊天记录"
            }
        }
        rvSearchResult.adapter = adapter
        // Runs the initial search with the prefilled tag, so results appear without pressing
        // search.
        searchMessages(etInput.text.toString().trim())
    }

    override fun initViews() {
        rvSearchResult.layoutManager = LinearLayoutManager(this)
        tvToolbarTitle.visibility = View.VISIBLE
        tvToolbarTitle.text = "聊天记录"
        // The shared layout's top field belongs to the contact and group screens.
        findViewById<View>(R.id.etSearch).visibility = View.GONE
        etInput.visibility = View.VISIBLE
    }

    /**
     * Groups are ordered by the first appearance of each key. For keys [a, b, a] the result is
     * [[m1, m3], [m2]], and the order of messages inside a group is kept.
     */
    fun groupByKey(items: List<MsgBean>): List<List<MsgBean>> {
        val result = mutableListOf<MutableList<MsgBean>>()
        // 1. 提取所有唯一的 key
        val uniqueKeys = items.map { it.key }.distinct()

        // 2. 对每个 unique key，收集对应的所有项
        for (key in uniqueKeys) {
            val group = mutableListOf<MsgBean>()
            for (item in items) {
                if (item.key == key) {
                    group.add(item)
                }
            }
            // 排除空组
            if (group.isNotEmpty()) {
                result.add(group)
            }
        }

        return result
    }


    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(etInput.windowToken, 0)
    }

    fun searchMessages(query: String) {
        // Stored before querying so that a later tap uses this query.
        searchTag = query
        DbDao.getInstance(applicationContext)
            .searchTextMsgsRx(query)?.list()?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { result ->
                mData.clear()
                mData.addAll(groupByKey(result))
                adapter.notifyDataSetChanged()
            }
    }

}
