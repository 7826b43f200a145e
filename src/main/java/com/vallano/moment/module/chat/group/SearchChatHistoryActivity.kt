/*
 * Searches the stored messages of one chat, given by the "id" extra, and lists the matches with
 * the query highlighted. The keyboard's search action clears the list and stores the trimmed query
 * in searchText. It then calls DbDao.searchTextMsgs with the key and query, refills the list and
 * toggles the no-result text and the category shortcuts. A key containing "group" also reveals a
 * group-history entry, which passes the key with "group" removed. Clearing the field restores the
 * starting layout. Tapping a row opens SearchChatListActivity for that message, and long-pressing
 * offers to copy its content.
 */
package com.vallano.moment.module.chat.group

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Editable
import android.text.Html
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import com.vallano.moment.db.DbDao
import app.dialog.LongPressSaveDialog
import app.download.AvatarUrlHelper
import com.vallano.moment.entity.msg.MsgBean
import app.text.SimpleTextWatcher
import com.vallano.moment.module.chat.chatHistory.SearchFilesActivity
import com.vallano.moment.module.chat.chatHistory.SearchGroupChatActivity
import com.vallano.moment.module.chat.chatHistory.SearchImageActivity
import com.vallano.moment.module.chat.saerchResult.SearchChatListActivity
import app.media2.MediaHelper
import app.media2.time.TimeFormatter
import com.vallano.moment.widget.SpanTextView
import com.bumptech.glide.Glide
import org.jetbrains.anko.internals.AnkoInternals

class SearchChatHistoryActivity : BaseAct() {
    private lateinit var key: String
    private val mData: ArrayList<MsgBean>  by lazy { ArrayList() }
    fun getData():ArrayList<MsgBean>{
        return mData
    }
    override fun getLayoutId(): Int = R.layout.activity_search_chat_history



    override fun initData() {
        // The !! throws if the activity was started without an "id" extra.
        key = intent.getStringExtra("id")!!
        // A key such as "group42" reveals the group-history entry, whose click handler later
        // strips it to "42".
        if (key.contains("group")){
            findViewById<TextView>(R.id.tvGroupHistory).visibility = View.VISIBLE
        }
        adapter = object : ViewHolderAdapter<MsgBean>(this,R.layout.item_search_content,getData()){
            override fun convert(helper: SparseViewHolder?, item: MsgBean?) {
                Glide.with(this@SearchChatHistoryActivity).asBitmap()
                    .load(AvatarUrlHelper.buildUrl(item!!.avatar))
                    .into(helper!!.findImage(R.id.ivAvatar))
                helper.findText(R.id.tvName).text = item.nickname
                // Rows are recycled, so the old text is cleared before the highlighted content is
                // set.
                helper.findText(R.id.tvContent).text=""
                (helper.findView(R.id.tvContent) as SpanTextView).setHighlightText(item.content,searchText!!)
                helper.findText(R.id.tvTime).text = TimeFormatter.format(item.timestamp)
            }
        }
        findViewById<RecyclerView>(R.id.rv).adapter = adapter
    }

    /**
     * Holds the trimmed query of the most recent search and is used to highlight every bound row.
     */
    private var searchText:String? = null
    private lateinit var adapter: ViewHolderAdapter<MsgBean>
    override fun initViews() {
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(this)
    }

    override fun initListeners() {
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            finish()
        }
        findViewById<EditText>(R.id.etContent).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                // When the helper rejects the field, the search is skipped and returning true
                // consumes the action.
                if (MediaHelper.isEditTextInvalid(findViewById(R.id.etContent), 0)) return@setOnEditorActionListener true
                // Old matches are cleared before querying, so they disappear even if the query
                // returns null.
                getData().clear()
                adapter.notifyDataSetChanged()
                searchText = findViewById<EditText>(R.id.etContent).text.toString().trim()
                val list  = DbDao.getInstance(applicationContext)
                    .searchTextMsgs(key,findViewById<EditText>(R.id.etContent).text.toString().trim())
                // A null result leaves the list empty and changes neither the no-result text nor
                // the shortcut row, but the keyboard is still hidden.
                if (list!=null){
                    getData().addAll(list)
                    adapter.notifyDataSetChanged()
                    if (getData().isEmpty()){
                        val tvNoFound = findViewById<TextView>(R.id.tvNoFound)
                        tvNoFound.visibility = View.VISIBLE
                        // The string resource is formatted with the query and rendered as HTML, so
                        // any markup in the resource is honoured.
                        val htmlString = String.format(resources.getString(R.string.string_search_empty_user_regex),searchText)
                        tvNoFound.text = Html.fromHtml(htmlString)

                    }else{
                        findViewById<TextView>(R.id.tvNoFound).visibility = View.GONE
                    }
                    // The category shortcuts are hidden whenever a result list arrives, including
                    // an empty one.
                    findViewById<ConstraintLayout>(R.id.typeLayout).visibility = View.GONE
                }
                hideKeyboard()

            }
            // After a search, and for any other action, returning false leaves the event
            // unconsumed.
            false
        }
        adapter.setOnItemClickListener { _, i ->
            AnkoInternals.internalStartActivity(this,SearchChatListActivity::class.java,arrayOf("key" to key,"data" to getData()[i]))
        }
        findViewById<EditText>(R.id.etContent).addTextChangedListener(object : SimpleTextWatcher(){
            override fun afterTextChanged(s: Editable?) {
                try {
                    // The clear icon is visible only while the field holds at least one character,
                    // and any exception here is swallowed.
                    findViewById<ImageView>(R.id.ivClear).visibility = if(s!!.length > 0)View.VISIBLE else View.GONE
                } catch (e: Exception) {
                }
            }

        })
        // Empties the field and the results and brings back the shortcuts, which returns the
        // screen to its starting layout.
        findViewById<ImageView>(R.id.ivClear).setOnClickListener {
            findViewById<EditText>(R.id.etContent).setText("")
            getData().clear()
            adapter.notifyDataSetChanged()
            findViewById<ConstraintLayout>(R.id.typeLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNoFound).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tvFileHistory).setOnClickListener {
            AnkoInternals.internalStartActivity(this,SearchFilesActivity::class.java,arrayOf("key" to key))
        }

        findViewById<TextView>(R.id.tvPhotoHistory).setOnClickListener {
            AnkoInternals.internalStartActivity(this,SearchImageActivity::class.java,arrayOf("key" to key))
        }

        // The long-pressed message's content is put on the clipboard as plain text with the label
        // "Label", after the user confirms in the dialog.
        adapter.setOnItemLongClickListener { _, i ->
            LongPressSaveDialog(this)
                .setTitle("复制")
                .setOnConfirmClickListener{
                    val systemService = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText("Label", getData()[i].content)
                    systemService.setPrimaryClip(clipData)
                    showToast("复制成功")
                }.show()

        }

        findViewById<TextView>(R.id.tvGroupHistory).setOnClickListener {
            // replace removes every occurrence of "group" from the key, not only a leading one.
            AnkoInternals.internalStartActivity(this,SearchGroupChatActivity::class.java,
            arrayOf("gid" to key.replace("group","")))
        }


    }
    /**
     * Hides the soft keyboard using the search field's window token.
     */
    fun hideKeyboard() {
        val imm: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            findViewById<EditText>(
                R.id.etContent
            ).getWindowToken(), 0
        )
    }
}
