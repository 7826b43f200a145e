/*
 * Hosts the attention and fans fragments in one container and shows one of them at a time. pages
 * first looks each fragment up by its tag "page0" or "page1", so a fragment the manager already
 * holds, such as after the activity is recreated, is reused rather than added twice. initViews
 * adds only the fragments not yet added, commits at once and selects page 0; the two titles call
 * select, which shows one page and hides the other.
 */
package com.vallano.moment.module.user.userInfo

import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.module.user.userInfo.attention.FragUserAttention
import com.vallano.moment.module.user.userInfo.attention.FragUserFans

/**
 * Attention and fans: the two list fragments, switched by the two titles.
 */
class AttentionActivity : BaseAct() {
    /**
     * Index order matters: 0 is attention and 1 is fans, matching the tags and the indices passed
     * to select.
     */
    private val pages: List<Fragment> by lazy {
        listOf(
            supportFragmentManager.findFragmentByTag("page0") ?: FragUserAttention(),
            supportFragmentManager.findFragmentByTag("page1") ?: FragUserFans()
        )
    }

    override fun getLayoutId(): Int = R.layout.activity_attention

    override fun initViews() {
        val transaction = supportFragmentManager.beginTransaction()
        pages.forEachIndexed { i, page -> if (!page.isAdded) transaction.add(R.id.flPages, page, "page$i") }
        // commitNow adds the pages before select builds its show and hide transaction on them.
        transaction.commitNow()
        select(0)
    }

    override fun initData() {}

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvAttention).setOnClickListener { select(0) }
        findViewById<TextView>(R.id.tvFans).setOnClickListener { select(1) }
    }

    private fun select(index: Int) {
        findViewById<TextView>(R.id.tvAttention).isSelected = index == 0
        findViewById<TextView>(R.id.tvFans).isSelected = index == 1
        val transaction = supportFragmentManager.beginTransaction()
        // Every page other than the chosen index is hidden, so exactly one stays visible.
        pages.forEachIndexed { i, page -> if (i == index) transaction.show(page) else transaction.hide(page) }
        transaction.commitNow()
    }
}
