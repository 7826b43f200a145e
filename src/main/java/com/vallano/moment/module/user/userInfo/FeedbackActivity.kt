/*
 * Collects feedback text, a contact value and up to three picked images, then posts them to the
 * "feedback" endpoint. mData is the shared list behind a horizontal RecyclerView: image paths
 * followed by an empty-string entry that acts as the add-picture slot. onActivityResult,
 * onDeleteClick and the success handler each keep that slot in place. On submit, a form without
 * images is posted straight away. Otherwise request() fetches a storage token, UploadTask uploads
 * the paths, and the collected keys are posted as a JSON array string.
 */
package com.vallano.moment.module.user.userInfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.res.ResourceIds
import app.chat.requestOssToken
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.media2.MediaHelper
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.UploadListener
import app.net.UploadTask

import com.alibaba.fastjson.JSONArray
import com.vallano.moment.R
import com.vallano.moment.core.SuperActivity
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.OssToken
import com.vallano.moment.module.chat.ShowPicActivity
import com.vallano.moment.widget.TransLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions


import okhttp3.FormBody

import java.io.File
import org.jetbrains.anko.internals.AnkoInternals

class FeedbackActivity : SuperActivity() {

    /**
     * Assigned in initAdapter; initListeners reads it, so onCreate must call initAdapter first.
     */
    private lateinit var adapter: ViewHolderAdapter<String>
    private val mData by lazy { arrayListOf<String>() }

    companion object {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 matches the MediaHelper.pickImage call in onImageItemClick.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            val path = MediaHelper.getPathFromUri(data?.data, this)
            if (path != null) {
                // Inserts before the trailing slot. For example, ["a", ""] becomes ["a", "b", ""].
                // A third image gives size 4, which removes the slot, so no further pick can be
                // started.
                mData.add(mData.size - 1, path)
                // the empty entry is the add-picture slot; it is dropped once three pictures are chosen
                if (mData.size == 4) {
                    mData.removeAt(mData.size - 1)
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // The order matters: layout manager, then adapter, then listeners, because initListeners
        // touches the lateinit adapter.
        initLayoutManager()
        initAdapter()
        initListeners()
    }

    private fun initAdapter() {
        mData.add("")
        adapter = object : ViewHolderAdapter<String>(this, R.layout.item_feebback_img, mData) {
            // The 70dp is the sum of the margins set below for five cells: 15 + 4×10 + 15. For
            // example, at a width of 1080px and density 3, (1080 − 210) / 5 + 0.5 = 174.5, which
            // truncates to 174px.
            private val itemSize = ((MediaHelper.getScreenWidth(this@FeedbackActivity) -
                    MediaHelper.dpToPx(this@FeedbackActivity, 70F)) / 5 + 0.5F).toInt()

            override fun convert(holder: SparseViewHolder?, item: String?) {
                // The position comes from the item view's tag rather than from a method argument.
                val position = holder!!.itemView.tag as Int
                val lp = RelativeLayout.LayoutParams(itemSize, itemSize)
                when (position) {
                    0 -> lp.setMargins(MediaHelper.dpToPx(this@FeedbackActivity, 15F).toInt(), 0, 0, 0)
                    4 -> lp.setMargins(
                        MediaHelper.dpToPx(this@FeedbackActivity, 10F).toInt(),
                        0,
                        MediaHelper.dpToPx(this@FeedbackActivity, 15F).toInt(),
                        0
                    )
                    else -> lp.setMargins(MediaHelper.dpToPx(this@FeedbackActivity, 10F).toInt(), 0, 0, 0)
                }
                // The add slot gets no close icon; only real images can be deleted.
                holder.findView(R.id.ivClose).visibility = if (TextUtils.isEmpty(item))View.GONE else View.VISIBLE
                holder.findView(R.id.ivClose).setOnClickListener { onDeleteClick(item) }
                holder.findView(R.id.ivImg).layoutParams = lp
                Glide.with(this@FeedbackActivity).load(item!!)
                    .apply(RequestOptions().centerCrop().placeholder(R.mipmap.icon_default_feedback_1))
                    .into(holder.findImage(R.id.ivImg))
            }
        }
        findViewById<RecyclerView>(ResourceIds.rvImage).adapter = adapter
    }

    private fun onDeleteClick(item: String?) {
        // Removes only the first matching path, so with duplicate picks one copy stays.
        mData.remove(item)
        // Puts the slot back after a deletion from a full set of three, where it had been dropped.
        if (!mData.contains("")) {
            mData.add("")
        }
        adapter.notifyDataSetChanged()
    }

    private fun initLayoutManager() {
        findViewById<RecyclerView>(ResourceIds.rvImage).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    }

    private fun initListeners() {
        findViewById<ImageView>(ResourceIds.ivBack).setOnClickListener {
            onBackClick()
        }
        adapter.setOnItemClickListener { v, position ->
            onImageItemClick(v, position)
        }
        findViewById<TextView>(ResourceIds.tvSubmit).setOnClickListener {
            onSubmitClick()
        }
    }

    private fun onBackClick() {
        finish()
    }

    private fun onImageItemClick(view: View, position: Int) {
        // The empty slot opens the picker; a real path opens ShowPicActivity with that path under
        // "path".
        if (TextUtils.isEmpty(mData[position])) {
            MediaHelper.pickImage(this, 0)
        } else {
            AnkoInternals.internalStartActivity(this, ShowPicActivity::class.java, arrayOf("path" to mData[position]))
        }
    }

    private fun onSubmitClick() {
        val text = findViewById<EditText>(ResourceIds.etContent)
        if (MediaHelper.isEditTextInvalid(text, 0)) {
            this.showToast("请输入您的建议")
        } else {
            // Strips the empty slot so only real paths remain.
            val arr = arrayListOf<String>().apply {
                mData.forEach {
                    if (it.isNotEmpty()) add(it)
                }
            }
            // With no images, "imgs" is posted as an empty string and no upload happens.
            if (arr.isEmpty()) {
                findViewById<TransLayout>(ResourceIds.transLayout).showLoading()
                submitFeedback("")
            } else request()
        }
    }

    /**
     * 上传图片并提交
     */
    private fun request() {
        // The loading view is hidden again on a null token, on an upload error, or when the post
        // answers.
        findViewById<TransLayout>(ResourceIds.transLayout).showLoading()
        val array = JSONArray()
        requestOssToken {token: OssToken? ->
            token?: run {
                findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                return@requestOssToken
            }
            UploadTask(
                this, token.endpoint, token.bucketName, "feedback", token,
                object : UploadListener {
                    override fun onItemUploaded(key: String, position: Int) {
                        // Keys are appended in callback order; the position argument is ignored.
                        array.add(key)
                    }

                    override fun onComplete() {
                        val data = array.toJSONString()
                        // For example, keys k1 and k2 give ["k1","k2"], which is sent as the
                        // "imgs" field.
                        submitFeedback(data)
                    }

                    override fun onError() {
                        // Wrapped in runOnUiThread before touching the view; onComplete calls
                        // submitFeedback without such a wrap.
                        runOnUiThread {
                            findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                        }
                    }
                }, arrayListOf<String>().apply {
                    // Builds the same filtered path list as onSubmitClick, leaving out the empty
                    // slot.
                    mData.forEach {
                        if (it.isNotEmpty()) add(it)
                    }
                }
            )
        }
    }

    private fun submitFeedback(imageArrJson: String) {
        HttpHelper.postInActivity(this@FeedbackActivity, "feedback",
            FormBody.Builder()
                .add("content", findViewById<EditText>(ResourceIds.etContent).text.toString().trim())
                .add("contact", findViewById<EditText>(ResourceIds.etContact).text.toString().trim())
                .add("imgs", imageArrJson)
                .build(), BaseResData::class.java,
            object : ResponseCallback {
                override fun onSuccess(data: Any?) {
                    data as BaseResData
                    findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                    // Only code 200 counts as success. It clears both fields and resets mData to
                    // the lone add slot, then deletes a log file on external storage, shows a
                    // toast and closes. Any other code shows the server's msg and keeps the form.
                    if (data.code == 200) {
                        findViewById<EditText>(ResourceIds.etContact).setText("")
                        findViewById<EditText>(ResourceIds.etContent).setText("")
                        mData.clear()
                        mData.add("")
                        adapter.notifyDataSetChanged()
                        try {
                            // Failures while deleting the log file are swallowed so that the
                            // success path still finishes.
                            val logFile = File(Environment.getExternalStorageDirectory().absolutePath + "/gqjExt/.cache/log/gqjLog.log")
                            logFile.delete()
                        }catch (ex: Exception) {
                        }
                        showToast("您的反馈我们已经收到")
                        finish()
                    } else showToast(data.msg)
                }

                override fun onError(error: Any?) {
                    // A request error only hides the loading view and keeps the form so it can be
                    // submitted again.
                    findViewById<TransLayout>(ResourceIds.transLayout).hideLoading()
                }
            }
        )
    }

    private fun getLayoutId() = R.layout.activity_feedback
}
