package com.vallano.moment.core

import android.os.Bundle

/**
 * Activity base without status-bar styling: sets the layout, then the swipe-back view, data and
 * listeners. Subclasses override either name of the layout and listener hooks.
 */
abstract class BaseNormalActivity : SuperActivity() {

    open fun getLayoutId(): Int = getLayoutResId()

    open fun getLayoutResId(): Int = 0

    open fun initSwipeBack() {}

    abstract fun initData()

    open fun initListener() {}

    open fun initListeners() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initSwipeBack()
        initData()
        initListener()
        initListeners()
    }
}
