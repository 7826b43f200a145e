/*
 * Lets the user edit a nickname, a friend remark or a group name, chosen by the int extra "type"
 * (0, 1 or 2), and returns the trimmed text as "content" with RESULT_OK. The field is prefilled
 * from the "name" extra. A save that leaves the value unchanged only shows a toast and keeps the
 * screen open.
 */
package com.vallano.moment.module.user.userInfo

import android.content.Intent
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.media2.MediaHelper
import com.vallano.moment.R
import com.vallano.moment.core.BaseAct

/**
 * 修改备注名称，修改群名称
 */
class EditNameActivity : BaseAct() {

    private var type = 0
    private var name: String? = null

    override fun getLayoutId() = R.layout.activity_edit_name
    override fun initViews() {}

    override fun initData() {
        type = intent.getIntExtra("type", 0)
        // Types other than 0, 1 and 2 keep the layout's default title and hint.
        when (type) {
            0 -> {
                findViewById<TextView>(R.id.tvTitle).text = "修改昵称"
                findViewById<EditText>(R.id.etContent).hint = "请输入昵称"
            }
            1 -> {
                findViewById<TextView>(R.id.tvTitle).text = "修改备注"
                val editText = findViewById<EditText>(R.id.etContent)
                editText.hint = "请输入好友备注"
                // Only the friend remark is limited to 40 characters.
                editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(40))
            }
            2 -> {
                findViewById<TextView>(R.id.tvTitle).text = "修改群名称"
                findViewById<EditText>(R.id.etContent).hint = "请输入群名称"
            }
        }
        name = intent.getStringExtra("name")
        // Prefills the field and puts the cursor after the last character; any exception raised
        // here is ignored.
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
        // A remark (type 1) may be saved empty; other types are refused when
        // MediaHelper.isEditTextInvalid reports the field invalid.
        if (type != 1) {
            if (MediaHelper.isEditTextInvalid(findViewById(R.id.etContent), 0)) {
                showToast("不能为空")
                return
            }
        }
        // The trimmed text is compared with the original, so name "Tom" and input " Tom " count as
        // unchanged; a null name never compares equal.
        if (name == findViewById<EditText>(R.id.etContent).text.toString().trim()) {
            showToast("未做修改")
            return
        }
        setResult(RESULT_OK, Intent().putExtra("content", findViewById<EditText>(R.id.etContent).text.toString().trim()))
        finish()
    }
}
