/*
 * Edits a nickname prefilled from the "name" extra and returns the trimmed text as "content" with
 * RESULT_OK. Saving is refused with a toast when MediaHelper.isEditTextInvalid reports the field
 * invalid. There is no unchanged-value check, so the same name is still returned as a result.
 */
package com.vallano.moment.module.user.userInfo

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.media2.MediaHelper
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct

/**
 * 修改昵称
 */
class EditNickName2Activity : BaseAct() {

    override fun getLayoutId() = R.layout.activity_edit_nickname_2
    override fun initViews() {}

    override fun initData() {
        val name = intent.getStringExtra("name")
        // Prefills the field and moves the cursor to the end; any exception here is ignored.
        try {
            if (!TextUtils.isEmpty(name)) {
                val et_content = findViewById<EditText>(R.id.etContent)
                et_content.setText(name)
                et_content.setSelection(name!!.length)
            }
        } catch (ignored: Exception) {
        }
    }

    override fun initListeners() {
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener { v -> onSaveClick(v) }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { v -> onBackClick(v) }
    }

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onSaveClick(v: View) {
        if (MediaHelper.isEditTextInvalid(findViewById(R.id.etContent), 0)) {
            showToast("昵称不能为空")
            return
        }
        // Only the trimmed text is returned, so " Ann " comes back as "Ann".
        setResult(RESULT_OK, Intent().putExtra("content", findViewById<EditText>(R.id.etContent).text.toString().trim()))
        finish()
    }
}
