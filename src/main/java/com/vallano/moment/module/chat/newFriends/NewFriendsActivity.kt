/*
 * Searches for users by keyword as the user types and lists the matches. Each edit to the search
 * field calls searchUsers, which posts the trimmed keyword to "search" and, on a reply, refills
 * the shared mData list that the adapter renders. Tapping a row opens UserDetailsActivity for that
 * user's uid. The adapter is created in initData and used in initListeners, so initData must run
 * first.
 */
package com.vallano.moment.module.chat.newFriends

import android.annotation.SuppressLint
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.recyclerview.widget.LinearLayoutManager

import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.entity.user.BaseUserBean
import com.vallano.moment.entity.user.FriendsRequestData
import com.vallano.moment.module.contact.UserDetailsActivity

import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.text.SimpleTextWatcher
import app.net.ResponseUtils
import app.net.HttpHelper
import app.net.ResponseCallback
import app.download.AvatarUrlHelper
import app.media2.MediaHelper

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions


import okhttp3.FormBody

import org.jetbrains.anko.startActivity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallano.moment.widget.TransLayout

@SuppressLint("CheckResult")
class NewFriendsActivity : BaseAct() {
    private val ivBack by lazy { findViewById<ImageView>(R.id.ivBack) }
    private val ivClose by lazy { findViewById<ImageView>(R.id.ivClose) }
    private val etContent by lazy { findViewById<EditText>(R.id.etContent) }
    private val tvSearchTip by lazy { findViewById<TextView>(R.id.tvSearchTip) }
    private val tlSearchResult by lazy { findViewById<TransLayout>(R.id.tlSearchResult) }
    private val rvNewFriends by lazy { findViewById<RecyclerView>(R.id.rvNewFriends) }

    /**
     * Shared by the adapter and the search callback; each successful non-null response replaces
     * its whole contents.
     */
    private val mData: ArrayList<BaseUserBean> by lazy {
        ArrayList<BaseUserBean>()
    }
    /**
     * Assigned in initData; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter:ViewHolderAdapter<BaseUserBean>

    override fun getLayoutId() = R.layout.activity_new_friends

    override fun initViews() {
        rvNewFriends.layoutManager = LinearLayoutManager(this)
    }

    override fun initData() {
        adapter = object : ViewHolderAdapter<BaseUserBean>(this, R.layout.item_contact, mData) {
            // Both arguments are asserted non-null, so a null holder or entity throws. The default
            // avatar shows while the image loads.
            override fun convert(holder: SparseViewHolder?, entity: BaseUserBean?) {
                val options = RequestOptions().placeholder(R.mipmap.icon_default_avatar)
                Glide.with(this@NewFriendsActivity).asBitmap()
                    .load(AvatarUrlHelper.buildUrl(entity!!.avatar))
                    .apply(options).into(holder!!.findImage(R.id.ivAvatar))
                holder.findText(R.id.tvName).text = entity.nickname
            }
        }
        rvNewFriends.adapter = adapter
    }

    override fun initListeners() {
        ivBack.setOnClickListener {
            finish()
        }

        // Consumes the key only when the action is search and MediaHelper.isEditTextInvalid
        // returns true; otherwise the default handling runs.
        etContent.setOnEditorActionListener { _, actionId, _ ->
            actionId == EditorInfo.IME_ACTION_SEARCH && MediaHelper.isEditTextInvalid(etContent, 0)
        }

        adapter.setOnItemClickListener { _, position ->
            startActivity<UserDetailsActivity>("type" to 1, "uid" to  mData[position].uid)
        }

        etContent.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                try {
                    // The text is HTML-encoded before it goes into the format string, so input
                    // such as "<b>" shows literally instead of being parsed by Html.fromHtml.
                    // Every non-empty edit sends its own request.
                    if (s!!.isNotEmpty()){
                        tvSearchTip.text = Html.fromHtml(String.format(resources.getString(R.string.string_search_empty_content),TextUtils.htmlEncode(s.toString())))
                        searchUsers(0)
                    } else{
                        // An empty field only switches the layout back to content and leaves mData
                        // unchanged.
                        tlSearchResult.showContent()
                    }
                    ivClose.visibility =  if (s.isNotEmpty()) View.VISIBLE else View.GONE
                }catch (e:Exception){
                }
            }
        })

        ivClose.setOnClickListener {
            // Setting empty text also fires afterTextChanged, which hides ivClose.
            etContent.setText("")
            mData.clear()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * 搜索用户
     */
    fun searchUsers(type:Int){
        val keyword = etContent.text.toString().trim()
        val builder = FormBody.Builder().add("keyword",keyword)
        HttpHelper.postInActivity(this, "search",
            builder.build(),FriendsRequestData::class.java,
            object : ResponseCallback{
                override fun onSuccess(entity: Any?) {
                    entity as FriendsRequestData
                    // Drops stale replies. For example, if the "ab" request returns after the user
                    // has typed "abc", the two keywords differ and the reply is ignored.
                    if (keyword != etContent.text.toString().trim()) return
                    if(entity.code == 200){
                        val data = entity.data
                        // Data that is non-null but empty still replaces the list, clearing it.
                        // Null data leaves the old rows in place while the empty state is shown.
                        if (data!=null){
                            tlSearchResult.showContent()
                            mData.clear()
                            mData.addAll(data)
                            adapter.notifyDataSetChanged()
                        }
                        if (data.isNullOrEmpty()){
                            tlSearchResult.showEmpty()
                        }
                    }else {
                        // A code other than 200 shows the empty state without a toast.
                        tlSearchResult.showEmpty()
                    }
                }

                override fun onError(entity: Any?) {
                    // mData is left as it was; only the state and a toast change.
                    tlSearchResult.showEmpty()
                    showToast(ResponseUtils.getMessage(entity))
                }
            })
    }
}
