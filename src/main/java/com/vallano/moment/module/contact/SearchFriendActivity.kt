/*
 * Searches for users by keyword and lists the matches. Each non-empty edit of the search box posts
 * the trimmed text to search_friend. A successful reply refills mData in place, and the adapter
 * built in initData draws it. An empty result switches the TransLayout to its empty state, with
 * the keyword quoted. Tapping a row opens UserDetailsActivity with that user's uid, touching the
 * list hides the keyboard, and the clear icon empties both the box and the list.
 */
package com.vallano.moment.module.contact

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.user.BaseUserBean
import com.vallano.moment.entity.user.FriendsRequestData
import com.vallano.moment.widget.TransLayout

import app.live.adapter.ViewHolderAdapter
import app.live.adapter.SparseViewHolder
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.ResponseUtils
import app.download.AvatarUrlHelper
import app.media2.TimeUtils

import com.bumptech.glide.Glide


import okhttp3.FormBody
import org.jetbrains.anko.internals.AnkoInternals

//搜索好友
class SearchFriendActivity : BaseAct() {
    /**
     * This is lateinit and only assigned in initData, so initData has to run before initListeners
     * registers the click listener on it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: ViewHolderAdapter<BaseUserBean>

    /**
     * One list is shared by the adapter, the row click handler and the search callback, so a click
     * position indexes the same list the adapter draws.
     */
    private val mData: ArrayList<BaseUserBean> by lazy {
        ArrayList()
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvClose).setOnClickListener { finish() }
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                try {
                    // Each non-empty edit starts its own request with no delay, so several can be
                    // in flight while typing, and search drops the outdated replies. A null
                    // Editable makes s!! throw, and the empty catch swallows that, leaving the
                    // clear icon as it was.
                    if (s!!.isNotEmpty()) {
                        search(0)
                    }
                    findViewById<ImageView>(R.id.ivClear).visibility =
                        if (s.isNotEmpty()) View.VISIBLE else View.GONE
                } catch (e: Exception) {
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })
        adapter.setOnItemClickListener { view, pos ->
            AnkoInternals.internalStartActivity(
                this, UserDetailsActivity::class.java,
                arrayOf("uid" to mData[pos].uid)
            )
        }
        findViewById<RecyclerView>(R.id.rvData).addOnItemTouchListener(object :
            RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.action == MotionEvent.ACTION_DOWN) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etSearch).windowToken, 0)
                }
                // Returning false only observes the touch without consuming it, so scrolling and
                // row clicks still reach the list after the keyboard is hidden.
                return false
            }

            override fun onRequestDisallowInterceptTouchEvent(
                disallowIntercept: Boolean
            ) {
            }
        })
        findViewById<ImageView>(R.id.ivClear).setOnClickListener {
            // Empty text fires afterTextChanged, which skips the search and hides this icon. No
            // reply comes for an empty box, so the list is cleared here.
            findViewById<EditText>(R.id.etSearch).setText("")
            mData.clear()
            adapter.notifyDataSetChanged()
        }
    }

    override fun initViews() {


    }

    /**
     * The trimmed text is captured at send time and posted as the keyword form field. The reply is
     * parsed as FriendsRequestData, and the callback compares the captured value against the box
     * on arrival.
     */
    fun search(page: Int) {
        val builder = FormBody.Builder()
        val keyword = findViewById<EditText>(R.id.etSearch).text.toString().trim()
        HttpHelper.postInActivity(
            this, "search_friend",
            builder.add(
                "keyword",
                findViewById<EditText>(R.id.etSearch).text.toString().trim()).build(),
            FriendsRequestData::class.java, object : ResponseCallback {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(response: Any?) {
                    response as FriendsRequestData
                    // This drops stale replies. For example, typing a and then ab sends two
                    // requests. If a's reply lands while the box holds ab, keyword is a, the text
                    // is ab, and the list is left untouched.
                    if (keyword != findViewById<EditText>(R.id.etSearch).text.toString().trim()) return
                    // Any other code leaves the previous results showing. Code 200 with null data
                    // still clears the list, which then falls through to the empty state below.
                    if (response.code == 200) {
                        mData.clear()
                        response.data?.let {
                            findViewById<TransLayout>(R.id.emptyView).showContent()
                            mData.addAll(it)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    if (mData.size == 0) {
                        findViewById<TransLayout>(R.id.emptyView).showEmpty()
                        // The current keyword is substituted into the string resource, and the
                        // result is parsed as HTML before display.
                        findViewById<TransLayout>(R.id.emptyView).findViewById<TextView>(R.id.tvEmpty)
                            .setText(
                                Html.fromHtml(
                                    String.format(
                                        resources.getString(R.string.string_search_empty_user),
                                        findViewById<EditText>(R.id.etSearch).text.toString()
                                            .trim())
                                )
                            )
                    }
                }

                override fun onError(e: Any?) {
                    showToast(ResponseUtils.getMessage(e))
                }

            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_search_friends
    }

    override fun initData() {
        findViewById<RecyclerView>(R.id.rvData).layoutManager = LinearLayoutManager(this)
        adapter = object : ViewHolderAdapter<BaseUserBean>(this, R.layout.item_contact, mData) {
            @SuppressLint("SetTextI18n")
            override fun convert(helper: SparseViewHolder, data: BaseUserBean) {
                Glide.with(this@SearchFriendActivity).asBitmap()
                    .load(AvatarUrlHelper.buildUrl(data.avatar))
                    .into(helper.findImage(R.id.ivAvatar))
                helper.findText(R.id.tvName).text =
                    if (!TextUtils.isEmpty(data.remark)) data.remark else data.nickname
                helper.findView(R.id.viewOnline).visibility = if (data.state == "online") {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                helper.findText(R.id.tvOriginalName).visibility = View.VISIBLE
                // An online user gets the fixed 在线 label; for anyone else the elapsed time since
                // logout is computed in seconds. For example, with the clock at 5000 s and
                // logout_timestamp 4940, 60 is passed to TimeUtils.formatElapsed.
                helper.findText(R.id.tvOriginalName).text =
                    if (data.state == "online") "在线" else TimeUtils.formatElapsed(
                        (System.currentTimeMillis() / 1000) - data.logout_timestamp
                    )
            }
        }

        findViewById<RecyclerView>(R.id.rvData).adapter = adapter
    }

}
