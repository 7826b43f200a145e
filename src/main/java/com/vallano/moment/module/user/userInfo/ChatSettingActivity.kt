/*
 * Shows and flips one per-user boolean preference, "modelEar" plus the current user id, defaulting
 * to false. The toggle's selected state is the displayed value; each click inverts it and writes
 * it at once, so there is no separate save step.
 */
package com.vallano.moment.module.user.userInfo

import android.widget.ImageView
import android.widget.TextView
import app.media2.PrefsUtil
import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.widget.ToggleLayoutView

/**
 * Chat settings: the earpiece mode ("modelEar<uid>") that the voice-message players read.
 */
class ChatSettingActivity : BaseAct() {

    override fun getLayoutId(): Int = R.layout.activity_chat_setting

    override fun initViews() {
        findViewById<TextView>(R.id.tvTitle).text = "聊天设置"
        // The key carries the user id, so each account on the device keeps its own setting.
        findViewById<ToggleLayoutView>(R.id.toggleEar).isSelected =
            PrefsUtil.getBoolean(this, "modelEar${App.userId}", false)
    }

    override fun initData() {}

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        val toggle = findViewById<ToggleLayoutView>(R.id.toggleEar)
        toggle.setOnClickListener {
            toggle.isSelected = !toggle.isSelected
            PrefsUtil.putBoolean(this, "modelEar${App.userId}", toggle.isSelected)
        }
    }
}
