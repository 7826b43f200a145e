/*
 * A horizontal tab row tied to a ViewPager. setViewPager rebuilds one weighted tab per adapter
 * page, and tapping a tab moves the pager. A page listener recolors the titles so the selected
 * page's title is highlighted. setBadge forwards counts to a tab, and the trailing button is
 * created on first use and stays after the tabs.
 */
package com.vallano.moment.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.vallano.moment.R

/**
 * Tab row of the live screen: one FrameViewPagerLayout per pager page (title and count badge),
 * plus a trailing button that appears once its click listener is set.
 */
class BadgeTabStrip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    /**
     * Index i in this list matches pager page i.
     */
    private val tabs = ArrayList<FrameViewPagerLayout>()
    private var otherButton: TextView? = null
    private var pager: ViewPager? = null

    init {
        orientation = HORIZONTAL
    }

    fun setViewPager(viewPager: ViewPager) {
        pager = viewPager
        // Only the tabs are removed, so an existing trailing button stays.
        tabs.forEach { removeView(it) }
        tabs.clear()
        // Without an adapter the strip keeps no tabs.
        val adapter = viewPager.adapter ?: return
        for (i in 0 until adapter.count) {
            val title = TextView(context)
            title.text = adapter.getPageTitle(i)
            title.gravity = Gravity.CENTER
            val tab = FrameViewPagerLayout(context)
            tab.addView(title)
            tab.setOnClickListener { viewPager.currentItem = i }
            // Inserting at tabs.size keeps the button last; with a button already present and 3
            // pages, the tabs take slots 0 to 2 and the button moves to 3. Width 0 with weight 1
            // splits the leftover width equally.
            addView(tab, tabs.size, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            tabs.add(tab)
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                markSelected(position)
            }
        })
        // Colors the page shown now, since no page change has fired yet.
        markSelected(viewPager.currentItem)
    }

    private fun markSelected(position: Int) {
        // Relies on the title being the first child of each tab, as setViewPager adds it.
        tabs.forEachIndexed { i, tab ->
            (tab.getChildAt(0) as TextView).setTextColor(
                ContextCompat.getColor(context, if (i == position) R.color.colorPrimeBlue else R.color.color_737d92)
            )
        }
    }

    /** Sets the count badge of tab [index]; 0 clears it. */
    fun setBadge(index: Int, count: Int) {
        // An index with no tab is ignored.
        tabs.getOrNull(index)?.setBadgeCount(count)
    }

    fun setOnOtherBottonClick(listener: () -> Unit) {
        // The first call creates and appends the button; later calls only swap its listener.
        val button = otherButton ?: TextView(context).also {
            it.text = "下载"
            it.gravity = Gravity.CENTER
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
            otherButton = it
        }
        button.setOnClickListener { listener() }
    }
}
