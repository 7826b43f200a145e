/*
 * Fills a vertical RecyclerView from the frag_recycler layout with item_attention rows, one per
 * entry in mData, and opens a confirmation dialog when a row's tvAttention view is tapped.
 * BaseFragment drives it through getLayoutId, initLayoutManager and initAdapter, and both init
 * methods look up the same recyclerView in the fragment's view.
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

class FragUserAttention : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.frag_recycler
    }

    /**
     * Backing list passed to the adapter; it is built on first access.
     */
    val mData: ArrayList<String> by lazy {
        arrayListOf<String>()
    }

    lateinit var adapter: ViewHolderAdapter<String>

    override fun lazyLoad() {

    }

    override fun initAdapter() {

        // Each call appends four empty strings, so the list shows four rows, and a second call to
        // initAdapter would show eight.
        mData.add("")
        mData.add("")
        mData.add("")
        mData.add("")

        adapter =
            object : ViewHolderAdapter<String>(activity, R.layout.item_attention, mData) {
                override fun convert(viewHolder: SparseViewHolder, data: String?) {
                    viewHolder.findView(R.id.tvAttention).setOnClickListener {
                        // activity!! throws if the fragment is detached when the row is tapped.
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

    override fun initLayoutManager() {
        (view?.findViewById<RecyclerView>(ResourceIds.recyclerView) as RecyclerView).layoutManager =
            LinearLayoutManager(activity)
    }
}
