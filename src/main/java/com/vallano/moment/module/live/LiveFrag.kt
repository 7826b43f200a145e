/*
 * Shows live match lists in four swipeable pages, each a BallListView, with a row of tab labels
 * kept in step with the ViewPager. Data comes from one HTTP request whose match list is handed to
 * SingletonLiveData, and each page then pulls its own group from that shared holder by index.
 * Loads start from initData, from RefreshEvent2 posts and from setVisibleState when the fragment
 * is shown again, while the loading flag and a stored timestamp keep requests from piling up.
 * Socket score events patch matches in place and make the pages redraw, and the event subscription
 * lasts from initData until onDestroy.
 */
package com.vallano.moment.module.live

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.res.ResourceIds
import app.chat.firstMatch
import app.dialog.LiveDateDialog
import app.event.RefreshEvent2
import app.event.ScoreEvent
import app.media2.MediaHelper
import app.media2.PrefsUtil
import app.net.HttpHelper
import app.net.ResponseCallback
import app.push.BaseFragment
import androidx.viewpager.widget.PagerAdapter
import com.vallano.moment.R
import com.vallano.moment.entity.live.LiveListData
import com.vallano.moment.entity.live.LiveTimeData
import com.vallano.moment.entity.socket.SocketScoreBean
import com.vallano.moment.module.live.procotol.SingletonLiveData
import com.vallano.moment.widget.BallListView
import com.vallano.moment.widget.TransLayout
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.alibaba.fastjson.JSON

class LiveFrag : BaseFragment() {

    /**
     * True only while the last setVisibleState call passed 2; it gates both score updates and the
     * reload when the fragment is shown.
     */
    private var visible = false
    /**
     * Null until a successful response carries non-null data; it is handed as is to the date
     * picker.
     */
    private var dateList : ArrayList<LiveTimeData>?=null
    /**
     * Set before each request and cleared in both callbacks, even when their handling throws.
     */
    private var loading = false
    private var currentTab = 0
    /**
     * Built on first access as four pages whose index is at once the tab index, the adapter
     * position and the group number asked of SingletonLiveData; the adapter reuses these same
     * instances.
     */
    private val views: Array<BallListView> by lazy {
        createViews()
    }

    /**
     * Appended as the last path segment of the match list request.
     */
    private var matchType = "99"

    fun loadData(type: Int) {
        // Only type 0 starts a request; any other value returns at once.
        if (type != 0) return
        PrefsUtil.getLong(context, "last_load_time", System.currentTimeMillis())
        // Skip while a request is running and the last one started less than 30 s ago
        if (loading && System.currentTimeMillis() - PrefsUtil.getLong(context, "last_load_time", 0) < 30000) return
        loading = true
        // Stored before the request goes out, so the 30 s window counts from the start of the last
        // request, not its end.
        PrefsUtil.putLong(context, "last_load_time", System.currentTimeMillis())
        HttpHelper.getInActivity(activity, "get_match_lists/$matchType", LiveListData::class.java, object : ResponseCallback {
            override fun onError(o: Any?) {
                // On failure only the loading indicators are cleared, so the lists keep what they
                // showed before; exceptions here, such as a null view after the fragment is
                // detached, are swallowed.
                try {
                    view!!.findViewById<TransLayout>(ResourceIds.translayout).showContent()
                    BallListView.setRefreshing(false)
                    views.forEach {
                        it.stopRefreshing()
                    }
                } catch (e: Exception) {
                }
                // Reset outside the try so a thrown exception cannot block later loads for 30 s.
                loading = false
            }

            override fun onSuccess(o: Any?) {
                view?.findViewById<TransLayout>(ResourceIds.translayout)?.showContent()
                try {
                    // With null data the date list and groups stay as they were, but the pages are
                    // still reloaded from the shared holder.
                    if((o as LiveListData).data!=null){
                        dateList = (o as LiveListData).data.date_list
                        SingletonLiveData.instances.classify((o as LiveListData).data.match_list)
                    }
                    refreshViews()
                    BallListView.setRefreshing(false)
                    views.forEach {
                        it.stopRefreshing()
                    }
                } catch (e: Exception) {
                }
                loading = false
            }
        })
    }

    /**
     * Gives group i of the shared holder to page i, then shows countOther's value on the tv_4_2
     * badge, hiding the badge when the count is zero.
     */
    private fun refreshViews() {
        for (i in views.indices) {
            views[i].setData(SingletonLiveData.instances.getMatchesOfType(i))
        }
        if (SingletonLiveData.instances.countOther() > 0) {
            view!!.findViewById<TextView>(ResourceIds.tv_4_2).visibility = View.VISIBLE
            view!!.findViewById<TextView>(ResourceIds.tv_4_2).text = SingletonLiveData.instances.countOther().toString()
        } else {
            view!!.findViewById<TextView>(ResourceIds.tv_4_2).visibility = View.GONE
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.frag_live
    }

    /**
     * Registers before the first load so refresh and score events posted from here on reach this
     * fragment.
     */
    override fun initData() {
        EventBus.getDefault().register(this)
        loadData(0)
        // Starts on page 0 with its tab bolded, whether or not the load has finished.
        selectTab(0)
    }

    /**
     * Each tab view maps to a fixed page index, and swipes also call selectTab, so the tab row
     * follows both clicks and swipes.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun bindListeners() {
        view!!.findViewById<ImageView>(ResourceIds.iv_0).setOnClickListener{ v -> showPickerDialog(v) }
        view!!.findViewById<RelativeLayout>(ResourceIds.rl_1).setOnClickListener{ v -> onRefreshClick(v) }
        view!!.findViewById<TextView>(ResourceIds.tv_0).setOnClickListener{ v -> onTab0Click(v) }
        view!!.findViewById<TextView>(ResourceIds.tv_1).setOnClickListener{ v -> onTab1Click(v) }
        view!!.findViewById<TextView>(ResourceIds.tv_2).setOnClickListener{ v -> onTab2Click(v) }
        view!!.findViewById<RelativeLayout>(ResourceIds.ll_default).setOnClickListener{ v -> onTab3Click(v) }
        view!!.findViewById<ViewPager>(ResourceIds.viewpager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(i: Int) {
                selectTab(i)
            }
        })
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        // Sizes hlv_3 to the status bar height so the content sits below it; below API 23 it also
        // gets a solid background color.
        val layoutParams = view!!.findViewById<View>(ResourceIds.hlv_3).layoutParams
        layoutParams.height = MediaHelper.getStatusBarHeight(activity!!)
        view!!.findViewById<View>(ResourceIds.hlv_3).layoutParams = layoutParams
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            view!!.findViewById<View>(ResourceIds.hlv_3).setBackgroundColor(Color.parseColor("#F5F8FF"))
        }
        view!!.findViewById<ViewPager>(ResourceIds.viewpager).adapter = BallPagerAdapter()
    }

    /**
     * Moves the pager, then clears selection and bold on all four tab labels before marking only
     * the one for i; an i outside 0..3 leaves none marked.
     */
    private fun selectTab(i: Int) {
        view!!.findViewById<ViewPager>(ResourceIds.viewpager).currentItem = i
        currentTab = i
        view!!.findViewById<TextView>(ResourceIds.tv_0).isSelected = false
        view!!.findViewById<TextView>(ResourceIds.tv_0).typeface = Typeface.DEFAULT
        view!!.findViewById<TextView>(ResourceIds.tv_1).typeface = Typeface.DEFAULT
        view!!.findViewById<TextView>(ResourceIds.tv_2).typeface = Typeface.DEFAULT
        view!!.findViewById<TextView>(ResourceIds.tv_3).typeface = Typeface.DEFAULT
        view!!.findViewById<TextView>(ResourceIds.tv_1).isSelected = false
        view!!.findViewById<TextView>(ResourceIds.tv_2).isSelected = false
        view!!.findViewById<TextView>(ResourceIds.tv_3).isSelected = false
        when (currentTab) {
            0 -> {
                view!!.findViewById<TextView>(ResourceIds.tv_0).isSelected = true
                view!!.findViewById<TextView>(ResourceIds.tv_0).typeface = Typeface.DEFAULT_BOLD
            }
            1 -> {
                view!!.findViewById<TextView>(ResourceIds.tv_1).isSelected = true
                view!!.findViewById<TextView>(ResourceIds.tv_1).typeface = Typeface.DEFAULT_BOLD
            }
            2 -> {
                view!!.findViewById<TextView>(ResourceIds.tv_2).isSelected = true
                view!!.findViewById<TextView>(ResourceIds.tv_2).typeface = Typeface.DEFAULT_BOLD
            }
            3 -> {
                view!!.findViewById<TextView>(ResourceIds.tv_3).isSelected = true
                view!!.findViewById<TextView>(ResourceIds.tv_3).typeface = Typeface.DEFAULT_BOLD
            }
        }
    }

    /**
     * A value of 2 means shown; a load happens only on the change from hidden to shown while
     * resumed, so calls with 1, 2, 2 load once, on the second call.
     */
    fun setVisibleState(i: Int) {
        if (i == 2 && !visible && isResumed) loadData(0)
        visible = i == 2
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewRefreshEvent(event: RefreshEvent2) {
        loadData(0)
    }

    /**
     * Score beans are parsed first but applied only when the fragment is visible and resumed and
     * group 0 has entries; parse errors and any other exception are swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScoreEvent(event: ScoreEvent) {
        try {
            val socketScoreBeans = JSON.parseArray(event.json, SocketScoreBean::class.java)
            if (visible && isResumed) {
                val lbs = SingletonLiveData.instances.getMatchesOfType(0)
                if (lbs != null && lbs.isNotEmpty()) {
                    if (socketScoreBeans != null && socketScoreBeans.isNotEmpty()) {
                        // Live score updates only touch the matches of the first group
                        val listBeans = SingletonLiveData.instances.getMatchesOfType(0)!!
                        // Keeps only the first element of group 0, so only the matches in its list
                        // can be updated.
                        val subs = listBeans.subList(0, 1)
                        val allFormatListBeans = mutableListOf<LiveListData.LiveBean>()
                        for (formatListBean in subs) {
                            allFormatListBeans.addAll(formatListBean.list)
                        }
                        for (socketScoreBean in socketScoreBeans) {
                            // A match is found by comparing its tournament_id with the bean's
                            // match_id; beans with no match change nothing.
                            val firstMatch = allFormatListBeans.firstMatch {
                                it.tournament_id == socketScoreBean.match_id
                            }
                            firstMatch?.run {
                                // Zero scores, zero state and an empty on_time count as no change,
                                // so a field is overwritten only by nonzero or non-empty values; a
                                // bean with home_score 0 and away_score 2 keeps home_score and
                                // sets away_score to 2.
                                if (socketScoreBean.away_score != 0) {
                                    away_score = socketScoreBean.away_score
                                }
                                if (socketScoreBean.home_score != 0) {
                                    home_score = socketScoreBean.home_score
                                }
                                if (!TextUtils.isEmpty(socketScoreBean.on_time)) {
                                    on_time = socketScoreBean.on_time
                                }
                                if (socketScoreBean.state != 0) {
                                    state = socketScoreBean.state
                                }
                            }
                            // All four pages redraw after each bean, whether or not it matched.
                            views.forEach {
                                it.refresh()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun createViews(): Array<BallListView> {
        // requireContext means the first access to views must happen while the fragment is
        // attached.
        return Array(4) { BallListView(requireContext(), it) }
    }

    private fun showPickerDialog(v: View) {
        // The dialog is placed using 45 dp converted to pixels; the picked index i goes to the
        // page shown now, and the time string is not used.
        val dialog = LiveDateDialog(activity!!)
        val h = MediaHelper.dpToPx(activity!!, 45f).toInt()
        dialog.positionWindow(h).setOnDateSelectListener(object : LiveDateDialog.OnDateSelectListener {
            override fun onDateSelected(i: Int, time: String) {
                views[view!!.findViewById<ViewPager>(ResourceIds.viewpager).currentItem].setCurrent(i)
            }
        }).setDates(dateList).show()
    }

    private fun onRefreshClick(v: View) {
        // Only scrolls the current page to the top; it does not request data.
        views[view!!.findViewById<ViewPager>(ResourceIds.viewpager).currentItem].scrollToTop()
    }

    private fun onTab0Click(v: View) {
        // Each tab click handler returns early when the clicked view is already selected, so
        // tapping the current tab does nothing.
        if (view!!.findViewById<TextView>(ResourceIds.tv_0).isSelected) return
        selectTab(0)
    }

    private fun onTab1Click(v: View) {
        if (view!!.findViewById<TextView>(ResourceIds.tv_1).isSelected) return
        selectTab(1)
    }

    private fun onTab2Click(v: View) {
        if (view!!.findViewById<TextView>(ResourceIds.tv_2).isSelected) return
        selectTab(2)
    }

    private fun onTab3Click(v: View) {
        if (view!!.findViewById<RelativeLayout>(ResourceIds.ll_default).isSelected) return
        selectTab(3)
    }

    /**
     * Serves the fixed four pages from views instead of inflating new ones; instantiateItem adds
     * the cached view and returns it as its own key, so isViewFromObject is an identity check, and
     * destroyItem only detaches it, so its data survives being paged out.
     */
    inner class BallPagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return 4
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val v = views[position]
            container.addView(v)

            return v
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

}
