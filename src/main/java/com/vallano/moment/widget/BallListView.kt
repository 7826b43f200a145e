/*
 * Shows live match groups in an ExpandableListView inside a SwipeRefreshLayout, and expands every
 * group after each data load. A pull to refresh posts a RefreshEvent2 on the default EventBus,
 * unless a refresh is already flagged. That flag lives in the companion object, so all instances
 * share it, and stopRefreshing or setRefreshing clears it. setData, setCurrent and
 * scrollToPosition swallow any exception they meet.
 */
package com.vallano.moment.widget

import android.content.Context
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.live.adapter.LiveExpandableAdapter
import app.res.ResourceIds
import app.event.RefreshEvent2
import com.vallano.moment.R
import com.vallano.moment.entity.live.LiveListData
import org.greenrobot.eventbus.EventBus

class BallListView(context: Context, val page: Int) : BaseLayout(context) {
    /**
     * The adapter holds this same list instance, so setData changes it in place and then notifies
     * the adapter instead of swapping lists.
     */
    private val mData by lazy { arrayListOf<LiveListData.LiveMatchEntity>() }
    private val adapter = LiveExpandableAdapter(context, mData)

    init {
        findViewById<ExpandableListView>(ResourceIds.expandableListView).setAdapter(adapter)
        // Doubling the default scroll friction makes flings slow down and stop sooner.
        findViewById<ExpandableListView>(ResourceIds.expandableListView).setFriction(
            ViewConfiguration.getScrollFriction() * 2
        )
        findViewById<ExpandableListView>(ResourceIds.expandableListView).setNestedScrollingEnabled(false)
        findViewById<ExpandableListView>(ResourceIds.expandableListView).setGroupIndicator(null)
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout).setOnRefreshListener {
            // While a refresh is already flagged, the spinner is hidden at once and no second
            // event is posted.
            if (refreshing) {
                findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout).isRefreshing = false
            } else {
                refreshing = true
                EventBus.getDefault().post(RefreshEvent2())
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_live_list
    }

    companion object {
        /**
         * This flag is shared by every BallListView, so a refresh started on one page blocks
         * pull-to-refresh on the others until it is reset.
         */
        private var refreshing = false

        fun setRefreshing(refreshing: Boolean) {
            BallListView.refreshing = refreshing
        }
    }

    fun stopRefreshing() {
        findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout).isRefreshing = false
        // This resets the shared flag as well as the spinner, so the next pull posts a new event.
        refreshing = false
    }

    fun setData(sl: List<LiveListData.LiveMatchEntity>?) {
        try {
            // The list is cleared first, so a null argument leaves the view empty.
            mData.clear()
            if (sl != null) {
                mData.addAll(sl)
                adapter.notifyDataSetChanged()
                val len = adapter.getGroupCount()
                // Each group is expanded without animation, so all children show after every load.
                for (i in 0 until len) {
                    findViewById<ExpandableListView>(ResourceIds.expandableListView).expandGroup(i, false)
                }
            } else {
                adapter.notifyDataSetChanged()
            }
        } catch (e: Exception) {
        }
    }

    fun refresh() {
        if (!mData.isNullOrEmpty()) {
            adapter.notifyDataSetChanged()
        }
    }

    fun setCurrent(groupPosition: Int) {
        try {
            if (groupPosition < adapter.getGroupCount()) {
                findViewById<ExpandableListView>(ResourceIds.expandableListView).expandGroup(groupPosition, false)
                scrollToPosition(groupPosition)
            }
        } catch (e: Exception) {
        }
    }

    fun scrollToPosition(groupPosition: Int) {
        try {
            // flat list position: each preceding group plus the children of expanded ones
            var moveToPostion = 0
            if (groupPosition > 0) {
                var i = 0
                // The test i++ < groupPosition compares before it increments, so inside the loop i
                // - 1 runs over groups 0 to groupPosition - 1. Example: with groupPosition 2,
                // group 0 expanded with 3 children and group 1 collapsed, the result is 1 + 3 + 1
                // = 5, which is the flat index of group 2's header.
                while (i++ < groupPosition) {
                    ++moveToPostion
                    if (findViewById<ExpandableListView>(ResourceIds.expandableListView).isGroupExpanded(i - 1)) {
                        moveToPostion += adapter.getChildrenCount(i - 1)
                    }
                }
            }
            findViewById<ExpandableListView>(ResourceIds.expandableListView).setSelection(moveToPostion)
        } catch (e: Exception) {
        }
    }

    fun scrollToTop() {
        // Flat position 0 is always the first group header.
        findViewById<ExpandableListView>(ResourceIds.expandableListView).setSelection(0)
    }
}
