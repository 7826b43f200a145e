/*
 * Lets the user edit a personal signature on a screen built from an announcement layout, with the
 * extra section hidden. initData caps the field at 50 characters and preloads the "sign" intent
 * extra. A confirm tap either shows a toast when nothing changed, or returns the trimmed text
 * under "content" with RESULT_OK and closes.
 */
package com.vallano.moment.module.user.userInfo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.res.ResourceIds

import com.vallano.moment.R
import com.vallano.moment.core.BaseAct

class EditSignActivity : BaseAct() {
    /**
     * Holds the "sign" extra read in initData; it is null when the caller passed none.
     */
    private var originalSign: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_announce_group
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        findViewById<TextView>(ResourceIds.tvTitle).text = "个性签名"
        findViewById<ConstraintLayout>(ResourceIds.clExtra).visibility = View.GONE
        findViewById<TextView>(ResourceIds.tvTip).text = "最多输入50个字"
        findViewById<EditText>(ResourceIds.etContent).hint = "请输入你的个性签名"
        findViewById<TextView>(ResourceIds.tvConfirm).isSelected = true
        findViewById<TextView>(ResourceIds.tvConfirm).setBackgroundResource(0)
        findViewById<TextView>(ResourceIds.tvConfirm).setTextColor(ContextCompat.getColor(this, R.color.color_737d92))
    }

    override fun initListeners() {
        findViewById<ImageView>(ResourceIds.ivBack).setOnClickListener { onBackClick() }
        findViewById<TextView>(ResourceIds.tvConfirm).setOnClickListener { onConfirmClick() }
    }

    private fun onBackClick() {
        finish()
    }

    private fun onConfirmClick() {
        val name = originalSign
        val newName = findViewById<EditText>(ResourceIds.etContent).text.toString().trim()
        // The toast only appears when a non-empty original equals the trimmed input. An empty or
        // missing original always returns, even with empty text: for example, null versus "" is
        // unequal, so "" is sent back.
        if (name == newName&&!TextUtils.isEmpty(originalSign)) {
            this.showToast("内容未更改")
        } else {
            val intent = Intent()
            intent.putExtra("content", findViewById<EditText>(ResourceIds.etContent).text.toString().trim())
            this.setResult(Activity.RESULT_OK, intent)
            this.finish()
        }
    }

    override fun initData() {
        // The filter is set before setText, so a longer sign is cut to 50 characters. setSelection
        // with the full original length then runs past the end, and the catch below absorbs that
        // exception.
        findViewById<EditText>(ResourceIds.etContent).filters = arrayOf(InputFilter.LengthFilter(50))
        originalSign = intent.getStringExtra("sign")
        if (!TextUtils.isEmpty(originalSign)){
            findViewById<EditText>(ResourceIds.etContent).setText(originalSign)
            try {
                findViewById<EditText>(ResourceIds.etContent).setSelection(originalSign!!.length)
            }catch (ex: Exception){
            }
        }
    }

}
