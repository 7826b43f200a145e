/*
 * Shows a searchable list of groups whose starting keyword comes from the "tag" intent extra.
 * initData fills the search box from that extra, builds the adapter over mData and runs the first
 * search. initListeners then wires up cancel, row taps, the IME search action, the clear icon and
 * its visibility. initListeners reads the lateinit adapter, so it only works after initData has
 * assigned it. Each search posts the keyword to "search_group" and stores it in keyword, which
 * convert uses to highlight matches in every row.
 */
package com.vallano.moment.module.chat.search

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.GroupDetailsBean
import com.vallano.moment.entity.group.GroupListData
import com.vallano.moment.module.chat.TeamChatActivity
import com.vallano.moment.widget.SpanTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.download.AvatarUrlHelper
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.net.HttpHelper
import app.net.ResponseCallback
import app.text.SimpleTextWatcher
import okhttp3.FormBody
import org.jetbrains.anko.startActivity

class SearchMoreGroupActivity : BaseAct() {

    /**
     * Set from the intent, then overwritten by each searchGroups call, so rows highlight the last
     * keyword sent, not the text being typed.
     */
    var keyword: String? = null
    val mData by lazy { ArrayList<GroupDetailsBean>() }
    lateinit var adapter: ViewHolderAdapter<GroupDetailsBean>

    override fun getLayoutId(): Int {
        return R.layout.activity_search_result
    }

    override fun initListeners() {
        findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            finish()
        }
        // Position indexes mData directly, which works because mData is the list the adapter
        // displays.
        adapter.setOnItemClickListener { _, position ->
            startActivity<TeamChatActivity>("gid" to mData[position].gid)
        }
        // A search fires only on IME_ACTION_SEARCH with text that is not blank after trimming, so
        // "  ab " searches "ab". Returning false passes the action on to the default editor
        // handling.
        findViewById<EditText>(R.id.etSearch).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val keyword = findViewById<EditText>(R.id.etSearch).text.toString()
                if (!TextUtils.isEmpty(keyword.trim())) {
                    hideKeyboard()
                    search(findViewById<EditText>(R.id.etSearch).text.toString().trim())
                }
            }
            false
        }
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                try {
                    // The icon shows for any non-empty text, whitespace included; a null Editable
                    // throws on !! and the catch swallows it.
                    findViewById<ImageView>(R.id.ivClear).visibility = if (s!!.isNotEmpty()) View.VISIBLE else View.GONE
                } catch (e: Exception) { }
            }
        })
        findViewById<ImageView>(R.id.ivClear).setOnClickListener {
            // Clears the text in etSearch and the results.
            findViewById<EditText>(R.id.etSearch).setText("")
            // No request is sent here; the list is only emptied locally.
            mData.clear()
            adapter.notifyDataSetChanged()
        }
    }

    override fun initViews() {
        findViewById<RecyclerView>(R.id.rvContent).layoutManager = LinearLayoutManager(this)
        findViewById<TextView>(R.id.tv2).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv2).text = "群聊"
    }

    override fun initData() {
        keyword = intent.getStringExtra("tag")
        // setText fires the text watcher, so ivClear appears when the tag is non-empty.
        findViewById<EditText>(R.id.etSearch).setText(keyword)
        try {
            // Puts the cursor after the prefilled text; a null keyword gives position 0.
            findViewById<EditText>(R.id.etSearch).setSelection(keyword?.length ?: 0)
        } catch (e: Exception) {
        }

        // Each row shows a centre-cropped avatar and the group name with keyword highlighted.
        // tvTitle is hidden when bean.name is empty; otherwise it reads "包含：" plus the name, also
        // highlighted.
        adapter = object : ViewHolderAdapter<GroupDetailsBean>(this, R.layout.layout_search_content_item, mData) {
            override fun convert(holder: SparseViewHolder?, bean: GroupDetailsBean?) {
                Glide.with(this@SearchMoreGroupActivity).load(AvatarUrlHelper.buildUrl(bean!!.avatar)).apply(RequestOptions().centerCrop()).into(holder!!.findImage(R.id.ivAvatar))
                (holder.findView(R.id.tvName) as SpanTextView).setHighlightText(bean.groupname, keyword ?: "")
                holder.findText(R.id.tvTitle).visibility = if (TextUtils.isEmpty(bean.name)) View.GONE else View.VISIBLE
                (holder.findView(R.id.tvTitle) as SpanTextView).setHighlightText(if (!TextUtils.isEmpty(bean.name)) "包含：" + bean.name else "", keyword ?: "")
            }
        }

        findViewById<RecyclerView>(R.id.rvContent).adapter = adapter
        // Runs even when the box is empty, so a missing tag sends an empty keyword.
        search(findViewById<EditText>(R.id.etSearch).text.toString().trim())
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etSearch).windowToken, 0)
    }

    fun search(keyword: String) {
        searchGroups(keyword)
    }

    fun searchGroups(keyword: String) {
        // Cancels any request still tagged "search_group" before posting a new one under the same
        // tag.
        HttpHelper.cancelRequest("search_group")
        // Stored before the reply arrives so convert highlights the keyword these results belong
        // to.
        this.keyword = keyword
        HttpHelper.postInActivity(this, "search_group", FormBody.Builder().add("keyword", keyword).build(), GroupListData::class.java, object : ResponseCallback {
            override fun onSuccess(o: Any?) {
                // Success replaces the list rather than appending; a null data field leaves it
                // empty.
                mData.clear()
                val data = (o as GroupListData).data
                if (data != null) mData.addAll(data)
                adapter.notifyDataSetChanged()
            }

            override fun onError(o: Any?) {
                mData.clear()
                adapter.notifyDataSetChanged()
            }
        })
    }
}
