/*
 * Shows a tabbed, paginated list of videos in which each row holds an inline player, and keeps
 * playback in step with what is on screen. initView builds the adapter and requests the category
 * list, and a successful category response fills the tabs, picks the first category and requests
 * page 1 through loadData(1). Tab selection, pull-to-refresh and load-more each set the shared
 * page and videoType fields before calling loadData(1). Scrolling, onPause, updateVisibility and
 * onDestroy pause or release the shared GSYVideoManager player, and each prepared video triggers a
 * view report for its item.
 */
package com.vallano.moment.module.video

import android.annotation.SuppressLint
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.net.HttpHelper
import app.net.ResponseCallback
import app.net.UrlConfig
import app.push.BaseFragment
import app.live.adapter.SparseViewHolder
import app.live.adapter.ViewHolderAdapter
import com.vallano.moment.R
import com.vallano.moment.core.adapter.BaseQuickAdapter
import com.vallano.moment.entity.RePlayVideoData
import com.vallano.moment.entity.RePlayVideoEntity
import com.vallano.moment.entity.VideoCategory
import com.vallano.moment.entity.VideoCategoryData
import com.vallano.moment.widget.SampleCoverVideo
import com.vallano.moment.widget.TransLayout
import com.google.android.material.tabs.TabLayout
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.yhao.floatwindow.FloatWindow

class VideoFragment : BaseFragment() {
    /**
     * Category type sent as the list request's type parameter; set from the first category on load
     * and from the selected tab afterwards.
     */
    private var videoType: String? = null
    /**
     * True only after updateVisibility received 3; onPause and updateVisibility pause the player
     * only while it is true.
     */
    var isActive = false
    private lateinit var adapter: ViewHolderAdapter<RePlayVideoData>
    private lateinit var gsyBuilder: GSYVideoOptionBuilder

    private val titles by lazy { arrayListOf<VideoCategory>() }
    private val _data by lazy { arrayListOf<RePlayVideoData>() }
    /**
     * One-based page of the next list request; load-more raises it before requesting, and a failed
     * later page lowers it by one.
     */
    private var page = 1
    /**
     * Sent as request headers for every row's video through setMapHeadData.
     */
    private val headers = hashMapOf(
        "referer" to UrlConfig.ossUrl,
        "allowCrossProtocolRedirects" to "true"
    )

    override fun layoutId(): Int = R.layout.frag_video

    override fun initView() {
        gsyBuilder = GSYVideoOptionBuilder()
        // Each bind reconfigures the one shared gsyBuilder and applies it to that row's player, so
        // every setting used is written again for each row.
        adapter = object :
            ViewHolderAdapter<RePlayVideoData>(activity, R.layout.item_video, _data) {
            @SuppressLint("SetTextI18n")
            override fun convert(helper: SparseViewHolder, item: RePlayVideoData) {
                val player = helper.findView(R.id.gsyVideo) as SampleCoverVideo
                helper.findText(R.id.tvAuthor).text = item.author
                helper.findText(R.id.tvPlayCount).text = "${item.views}次播放"

                // The row tag is taken as its list position and becomes the play position that the
                // scroll listener compares with the visible range.
                val position = helper.itemView.tag as Int
                player.loadCover(item.img_url, 0)
                // The "VideoFragment" play tag together with the play position lets the scroll
                // listener tell this list's player apart from others.
                gsyBuilder
                    .setIsTouchWiget(false)
                    .setUrl(item.video_url)
                    .setVideoTitle(item.title)
                    .setCacheWithPlay(true)
                    .setRotateViewAuto(true)
                    .setLockLand(true)
                    .setPlayTag("VideoFragment")
                    .setMapHeadData(headers)
                    .setShowFullAnimation(true)
                    .setNeedLockFull(true)
                    .setPlayPosition(position)
                    .setVideoAllCallBack(object : GSYSampleCallBack() {
                        override fun onPrepared(url: String?, vararg objects: Any) {
                            // Reports one view each time this item's video is prepared.
                            postVideoView(item.id)
                        }
                    }).build(player)

                player.fullscreenButton.setOnClickListener {
                    player.startWindowFullscreen(
                        mContext, false, false
                    )
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Category request comes first; the list request is chained from its success.
        loadData(0)
        adapter.setLoadMoreView(
            requireView().findViewById(R.id.recyclerView), requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager,
            LayoutInflater.from(activity).inflate(
                R.layout.view_loadmore,
                requireView().findViewById(R.id.recyclerView),
                false
            )
        )
        // Starts as EMPTY; a list response switches it to READY only when the server reports a
        // next page.
        adapter.setLoadState(BaseQuickAdapter.ELoadState.EMPTY)
    }

    override fun initListener() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                var firstVisible = 0
                var lastVisible = 0
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    firstVisible =
                        (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    lastVisible =
                        (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

                    // Release the playing item once it has scrolled out of the visible range
                    if (GSYVideoManager.instance().playPosition >= 0) {
                        // Acts only on a player started from this list, whose tag matches the one
                        // set in the adapter.
                        val position = GSYVideoManager.instance().playPosition
                        if (GSYVideoManager.instance().playTag == "VideoFragment") {
                            // Example: visible rows 4 to 7 and playing row 2 releases playback
                            // unless it is fullscreen, then rebinds row 2 so it gets a fresh
                            // player setup.
                            if ((position < firstVisible || position > lastVisible)) {
                                if (!GSYVideoManager.isFullState(activity)) {
                                    GSYVideoManager.releaseAllVideos()
                                    adapter.notifyItemChanged(position)
                                }
                            }
                        }
                    }
                }
            })
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refreshData() }

        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Pausing is skipped while a floating window exists, under either the
                // "float_window_video" tag or the default lookup.
                if (FloatWindow.get("float_window_video") == null && FloatWindow.get() == null) {
                    GSYVideoManager.onPause()
                }
                // A null tab falls back to the first category.
                videoType = titles[tab?.position ?: 0].type
                // Resetting to page 1 makes the response replace the list instead of appending to
                // it.
                page = 1
                requireView().findViewById<TransLayout>(R.id.transLayout).showLoading()

                loadData(1)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

        })

        // Load-more goes through loadNextPage, which raises page before requesting.
        adapter.setOnLoadMoreListener { loadNextPage() }
    }

    override fun initLayoutManager() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        GSYVideoManager.releaseAllVideos()
    }

    override fun onPause() {
        super.onPause()
        // Pauses only while this fragment is the active one.
        if (isActive) GSYVideoManager.onPause()
    }

    // Pauses playback when leaving; the fragment counts as active only for index 3
    fun updateVisibility(userVisibleHint: Int) {
        // Any exception from the pause checks is swallowed, so isActive is still updated below.
        try {
            if (isActive && _data.isNotEmpty() && FloatWindow.get("float_window_video") == null && FloatWindow.get() == null) GSYVideoManager.onPause()
        } catch (e: Exception) {
        }
        // Example: 3 marks the fragment active; any other value marks it inactive.
        isActive = userVisibleHint == 3
    }

    private fun addTabs() {
        for (category in titles) {
            requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(
                requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(category.type_name)
            )
        }

        // Example: five categories fit as fixed tabs, six or more become scrollable.
        requireView().findViewById<TabLayout>(R.id.tabLayout).tabMode = if (titles.size < 6)
            TabLayout.MODE_FIXED
        else
            TabLayout.MODE_SCROLLABLE
    }

    /**
     * 0 requests categories, 1 requests the current page of videoType; any other value sends
     * nothing.
     */
    fun loadData(type: Int) {
        when (type) {
            0 -> HttpHelper.getInActivity(
                activity,
                "video_type",
                VideoCategoryData::class.java,
                object : ResponseCallback {
                    override fun onSuccess(data: Any?) {
                        val result = data as VideoCategoryData
                        // A non-empty category list returns early without stopping the refresh
                        // indicator, because the chained list request clears it; a non-200 code or
                        // an empty list only stops the indicator.
                        if (result.code == 200) {
                            if (result.data.isNotEmpty()) {
                                // Categories are appended; refreshData calls this path only while
                                // titles is empty, so a refresh adds no duplicate tabs.
                                titles.addAll(result.data)
                                addTabs()
                                videoType = titles[0].type
                                loadData(1)
                                return
                            }
                        }
                        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                    }

                    override fun onError(data: Any?) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                    }
                },
            )
            1 -> HttpHelper.getInActivity(
                activity,
                "video_list?type=" + videoType + "&page=" + page,
                RePlayVideoEntity::class.java,
                object : ResponseCallback {
                    override fun onSuccess(data: Any?) {
                        requireView().findViewById<TransLayout>(R.id.transLayout).showContent()
                        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                        val responseData = data as RePlayVideoEntity
                        // A non-200 code on a later page steps page back by one, e.g. failed page
                        // 3 leaves page 2 so the next load-more asks for 3 again.
                        if (responseData.code == 200) {
                            // Page 1 replaces the items; later pages append to them.
                            if (page == 1) {
                                _data.clear()
                            }
                            if (responseData.data.list != null) {
                                _data.addAll((data as RePlayVideoEntity).data.list)
                            }
                            adapter.notifyDataSetChanged()
                            // next equal to 1 allows further load-more; any other value stops it.
                            adapter.setLoadState(
                                if (responseData.data.next == 1) BaseQuickAdapter.ELoadState.READY else BaseQuickAdapter.ELoadState.EMPTY
                            )
                        } else if (page > 1) page--
                        if (_data.isEmpty()) {
                            // The empty view appears whenever no items remain, including a non-200
                            // reply for page 1.
                            requireView().findViewById<TransLayout>(R.id.transLayout).showEmpty()
                        } else {
                            requireView().findViewById<TransLayout>(R.id.transLayout).showContent()
                        }
                    }

                    override fun onError(data: Any?) {
                        // Same rollback as a non-200 reply: only pages after the first are stepped
                        // back.
                        if (page > 1) page--
                        requireView().findViewById<TransLayout>(R.id.transLayout).showContent()
                        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                    }

                },
            )
        }
    }

    /**
     * Increments before loading, so the request asks for the following page and a failure undoes
     * the increment.
     */
    private fun loadNextPage() {
        page++
        loadData(1)
    }

    private fun refreshData() {
        if (FloatWindow.get("float_window_video") == null && FloatWindow.get() == null) {
            GSYVideoManager.onPause()
        }
        // Without categories there is no type to list, so a refresh retries the category request
        // instead.
        if (titles.isEmpty()) {
            loadData(0)
        } else {
            page = 1
            loadData(1)
        }
    }

    private fun postVideoView(id: String) {
        // Both callbacks are empty, so neither the result nor a failure of the view report changes
        // the screen.
        HttpHelper.getInActivity(activity, "video_views?id=$id", Any::class.java, object : ResponseCallback {
            override fun onSuccess(data: Any?) {
            }

            override fun onError(data: Any?) {
            }
        }, )
    }
}
