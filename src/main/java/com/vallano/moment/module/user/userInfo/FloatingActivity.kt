package com.vallano.moment.module.user.userInfo

import android.widget.ImageView
import android.widget.TextView
import app.media2.PrefsUtil
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct
import com.vallano.moment.widget.ToggleLayoutView

/**
 * Whether a live stream keeps playing in a floating window after its screen closes
 * ("floatingWindowPermission", also written by FloatingWindowDialog and read by LiveActivity).
 */
class FloatingActivity : BaseAct() {

    override fun getLayoutId(): Int = R.layout.activity_floating

    override fun initViews() {
        findViewById<TextView>(R.id.tvTitle).text = "悬浮窗"
        findViewById<ToggleLayoutView>(R.id.toggleFloating).isSelected =
            PrefsUtil.getBoolean(this, "floatingWindowPermission", false)
    }

    override fun initData() {}

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        val toggle = findViewById<ToggleLayoutView>(R.id.toggleFloating)
        toggle.setOnClickListener {
            toggle.isSelected = !toggle.isSelected
            PrefsUtil.putBoolean(this, "floatingWindowPermission", toggle.isSelected)
        }
    }
}
