/*
 * Shows the same item_attention rows as FragUserAttention in a vertical list, but switches each
 * row to a fans layout: the WeChat block, user name and status views are hidden and tvFansName is
 * shown. Rows come from mData, which holds four empty strings added in initAdapter, and tapping
 * tvAttention opens the same confirmation dialog.
 */
package com.vallano.moment.module.user.userInfo.attention

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.ResourceIds
import app.push.BaseFragment
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import app.dialog.DeleteFriendsDialog
import com.vallano.moment.R

class FragUserFans : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.frag_recycler
    }

    val mData: ArrayList<String> by lazy {
        arrayListOf<String>()
    }

    lateinit var adapter: ViewHolderAdapter<String>

    override fun lazyLoad() {

    }

    override fun initAdapter() {

        mData.add("")
        mData.add("")
        mData.add("")
        mData.add("")

        adapter =
            object : ViewHolderAdapter<String>(activity, R.layout.item_attention, mData) {
                override fun convert(viewHolder: SparseViewHolder, data: String?) {

                    // Visibility is set on every bind rather than once, so a reused row always
                    // ends up in the fans state, whatever it showed before.
                    viewHolder.findView(R.id.linearWeChat).visibility = View.GONE
                    viewHolder.findView(R.id.tvUserName).visibility = View.GONE
                    viewHolder.findView(R.id.tvFansName).visibility = View.VISIBLE
                    viewHolder.findView(R.id.tvStatus).visibility = View.GONE

                    viewHolder.findView(R.id.tvAttention).setOnClickListener {
                        DeleteFriendsDialog(activity!!)
                            .setTitleAndButton("确定取消对该主播的关注？", "确定")
                            .setConfirmListener {

                            }
                            .show()
                    }
                }
            }
        (view?.findViewById<RecyclerView>(ResourceIds.recyclerView) as RecyclerView).adapter = adapter
    }

    /**
     * The cast of the nullable lookup throws unless the fragment's view exists and holds
     * recyclerView, so this must run after the layout is inflated.
     */
    override fun initLayoutManager() {
        (view?.findViewById<RecyclerView>(ResourceIds.recyclerView) as RecyclerView).layoutManager =
            LinearLayoutManager(activity)
    }
}
