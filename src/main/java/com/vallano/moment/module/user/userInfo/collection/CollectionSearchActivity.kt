/*
 * Searches the user's collected messages by keyword and lists the matches. A match either opens a
 * detail screen or, in send mode, is picked and returned to the caller. initData builds the
 * adapter over the results list, and initListeners uses that adapter, so initData must run first
 * or the lateinit adapter throws. Each search clears the list, takes the DbDao result inside the
 * editor callback and refills the same list the adapter reads.
 */
package com.vallano.moment.module.user.userInfo.collection

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import com.vallano.moment.db.DbDao
import app.dialog.SendCollectionDialog
import com.vallano.moment.entity.msg.MsgBean
import app.media2.MediaHelper
import app.media2.time.TimeFormatter
import com.vallano.moment.widget.EmojiTextView
import com.vallano.moment.widget.TransLayout

import org.jetbrains.anko.startActivity

class CollectionSearchActivity : BaseAct() {

    /**
     * Set from the "isSend" extra; decides whether a row click opens the send dialog or the detail
     * screen.
     */
    private var isSendMode: Boolean = false
    /**
     * Chat details passed through to SendCollectionDialog; here chatType comes from the "type"
     * extra.
     */
    private var avatarUrl: String? = null
    private var chatName: String? = null
    private var chatType: String? = null
    /**
     * Backing list shared with the adapter, so it is mutated in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private val results: ArrayList<MsgBean> by lazy { arrayListOf<MsgBean>() }
    private lateinit var adapter: ViewHolderAdapter<MsgBean>
    private lateinit var searchKeyword: String

    override fun getLayoutId() = R.layout.activity_collection_search

    override fun initViews() {

    }

    override fun initListeners() {
        findViewById<EditText>(R.id.etContent).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // When MediaHelper rejects the field's content, the search is skipped and
                // returning true consumes the IME action.
                if (MediaHelper.isEditTextInvalid(
                        findViewById<EditText>(
                            R.id.etContent
                        ), 0
                    )
                ) {
                    return@setOnEditorActionListener true
                }
                // Old results are cleared and the adapter notified before the query, so stale rows
                // never show under the loading state.
                findViewById<TransLayout>(R.id.trans_layout).showLoading()
                results.clear()
                adapter.notifyDataSetChanged()
                this.searchKeyword = findViewById<EditText>(R.id.etContent).text.toString().trim()
                hideKeyboard()
                // The result is used right away in this callback; when searchCollections returns
                // null the block is skipped.
                DbDao.getInstance(applicationContext).searchCollections(searchKeyword)?.also {
                    findViewById<TransLayout>(R.id.trans_layout).hideLoading()
                    results.addAll(it.map { it.bean })
                    adapter.notifyDataSetChanged()
                    if (results.isEmpty()) {
                        findViewById<TransLayout>(R.id.trans_layout).showEmpty()
                        // The keyword is HTML-escaped before being put into the empty-state
                        // markup, so a query like a<b becomes a&lt;b and shows as typed instead of
                        // being parsed as a tag.
                        findViewById<TransLayout>(R.id.trans_layout).findViewById<TextView>(R.id.tvEmpty).text =
                            Html.fromHtml(
                                this@CollectionSearchActivity.resources.getString(R.string.string_search_empty_user_regex).format(
                                    TextUtils.htmlEncode(searchKeyword)
                                )
                            )
                    } else
                        findViewById<TransLayout>(R.id.trans_layout).hideLoading()
                }
            }
            // Returning false lets the edit text handle the action as well after a search has run.
            false
        }
        findViewById<TextView>(R.id.tvBack).setOnClickListener {
            finish()
        }

        // Rows are looked up by adapter position in results; in send mode, a confirmed selection
        // returns that MsgBean as the "data" extra with RESULT_OK and closes the screen.
        adapter.setOnItemClickListener { view, position ->
            if (isSendMode)
                SendCollectionDialog(this)
                    .setData(this.results[position], this.avatarUrl, this.chatName, this.chatType)
                    .setOnSelectListener { _ ->
                        setResult(
                            Activity.RESULT_OK,
                            Intent().putExtra("data", this.results[position] as android.os.Parcelable)
                        )
                        finish()
                    }
                    .show()
            else
                startActivity<CollectionDetailsActivity>(
                    "data" to this.results[position]
                )
        }
    }


    override fun initData() {
        isSendMode = intent.getBooleanExtra("isSend", false)
        avatarUrl = intent.getStringExtra("avatar")
        chatName = intent.getStringExtra("name")
        chatType = intent.getStringExtra("type")
        // Each row shows the message text through EmojiTextView and a line with the sender
        // nickname and the formatted time, separated by two spaces.
        adapter = object :
            ViewHolderAdapter<MsgBean>(this, R.layout.item_collection, results) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: SparseViewHolder, msg: MsgBean) {
                holder.findView(R.id.tvContent).visibility = View.VISIBLE
                holder.findText(R.id.tvContent).text = ""
                (holder.findView(R.id.tvContent) as EmojiTextView).setEmojiText(msg.content)
                holder.findText(R.id.tvInfo).text =
                    msg.nickname + "  " + TimeFormatter.format(msg.timestamp)
            }
        }
        findViewById<RecyclerView>(R.id.rvData).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvData).adapter = adapter
    }

    private fun hideKeyboard() {
        val imm = (this.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
        imm.hideSoftInputFromWindow(
            findViewById<EditText>(R.id.etContent).windowToken, 0
        )
    }

}
