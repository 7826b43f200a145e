/*
 * Shows the streams of one live match as a two-column grid and lets the user switch between them.
 * updateData stores the match details and replaces mData. Each row shows its own cover, name and
 * viewer count, plus the teams and league shared by the whole match. Tapping a row that is not
 * already playing hands it to the hosting LiveActivity and moves the isPlaying flag to it, which
 * drives the overlay drawn in convert.
 */
package com.vallano.moment.module.live

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallano.moment.R
import com.vallano.moment.entity.live.LiveDetailsData
import com.vallano.moment.entity.live.TVUser

import app.live.adapter.ViewHolderAdapter
import app.live.adapter.SparseViewHolder
import app.push.BaseFragment
import app.download.AvatarUrlHelper
import app.media2.MediaHelper

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class LeagueListFrag : BaseFragment() {

    /**
     * This holds the match details from the latest updateData, and it is the same for every row;
     * until it is set, tvDesc and tvLiveType are left as they are.
     */
    private var liveInfo: LiveDetailsData.LiveDetailsBean? = null
    private val mData: ArrayList<TVUser> by lazy {
        ArrayList()
    }
    private lateinit var adapter: ViewHolderAdapter<TVUser>

    override fun getLayoutId(): Int {
        return R.layout.frag_league_list
    }

    override fun initAdapter() {
        adapter = object : ViewHolderAdapter<TVUser>(activity, R.layout.item_live_list, mData) {
            @SuppressLint("SetTextI18n")
            override fun convert(helper: SparseViewHolder, data: TVUser) {
                Glide.with(requireContext())
                    .load(AvatarUrlHelper.buildUrl(data.cover))
                    .apply(RequestOptions().placeholder(R.drawable.shape_round_r_5_black))
                    .into(helper.findImage(R.id.ivLiveCover))
                helper.findView(R.id.frame_layer).visibility = if (data.isPlaying) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                helper.findText(R.id.tvName).text = data.username
                helper.findText(R.id.tvCount).text = data.viewer
                // The adapter is expected to have stored the row's position in itemView.tag. For
                // the top line below, 3 or 4 items mark positions 0 and 1, 5 or more mark
                // positions 0 to 3, and 1 or 2 items mark none.
                val position = helper.itemView.tag as Int

                //网格状布局顶部分割线显示
                if ((mData.size > 2 && position < 2) || (mData.size > 4 && position < 4)) {
                    helper.findView(R.id.viewTopLine).visibility = View.VISIBLE
                } else {
                    helper.findView(R.id.viewTopLine).visibility = View.GONE
                }

                //每一个item布局设置列间距
                val param =
                    helper.findView(R.id.relativeContent).layoutParams as LinearLayout.LayoutParams
                // Odd positions sit in the right column of the two-span grid, so every cell gets
                // 8dp on its inner side, giving a 16dp gap between the columns.
                if (position % 2 == 1) {
                    param.marginStart = MediaHelper.dpToPx(activity!!, 8f).toInt()
                    param.marginEnd = 0
                } else {
                    param.marginEnd = MediaHelper.dpToPx(activity!!, 8f).toInt()
                    param.marginStart = 0
                }
                helper.findView(R.id.relativeContent).layoutParams = param

                liveInfo?.let {
                    helper.findText(R.id.tvDesc).text =
                        it.home_team_zh + "  VS  " + it.away_team_zh
                    //赛事类型
                    helper.findText(R.id.tvLiveType).text = it.league_name_zh
                }
            }
        }
        getContentView()!!.findViewById<RecyclerView>(R.id.rvData).adapter = adapter
    }

    override fun setListener() {
        // Tapping the stream that is already playing does nothing. Any other row is passed to the
        // host, which must be a LiveActivity or the cast throws ClassCastException.
        adapter.setOnItemClickListener { view, pos ->
            if (mData[pos].isPlaying) {
                return@setOnItemClickListener
            }
            (activity as LiveActivity).setCurrentUser(mData[pos])
            // Every flag is cleared first, so the tapped row ends up as the only one marked
            // playing before the full refresh.
            mData.forEach {
                it.isPlaying = false
            }
            mData[pos].isPlaying = true
            adapter.notifyDataSetChanged()
        }
    }

    override fun initLayoutManager() {
        // The two spans here match the odd/even column test used for the margins in convert.
        getContentView()!!.findViewById<RecyclerView>(R.id.rvData).layoutManager =
            GridLayoutManager(activity, 2)
    }

    fun updateData(dt: List<TVUser>?, liveInfo: LiveDetailsData.LiveDetailsBean) {
        this.liveInfo = liveInfo
        mData.clear()
        dt?.let {
            mData.addAll(it)
        }
        // The details can arrive before the pager has built this page; initAdapter binds mData then.
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
    }
}
