/*
 * Shows a non-cancelable dialog with a name field. Confirm hands the trimmed text to the listener
 * set through the chainable setter. Cancel runs the base dialog's cancel listener. Both buttons
 * then dismiss.
 */
package app.dialog

import android.content.Context
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import app.push.BaseDialog
import com.vallano.moment.R

/**
 * 输入名称弹窗
 * @displayName InputNameDialog 
 */
class InputNameDialog(context: Context) : BaseDialog(context, R.style.CenterDialog) {

    private var defaultName: String? = null
    private var listener: OnNameConfirmListener? = null

    override fun getLayoutId(): Int = R.layout.dialog_input_name

    override fun initView() {
        // Back presses and outside taps don't close the dialog, so only the two buttons can end
        // it.
        setCancelable(false)
        if (!TextUtils.isEmpty(defaultName)) {
            findViewById<EditText>(R.id.etMemberName).setText(defaultName)
            // Puts the cursor after the prefilled text.
            findViewById<EditText>(R.id.etMemberName).setSelection(defaultName?.length ?: 0)
        }
        
        findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            cancelClickListener()?.onClick(it)
            dismiss()
        }
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            // The text is trimmed, so blank input arrives as an empty string rather than null.
            listener?.onConfirm(findViewById<EditText>(R.id.etMemberName).text.toString().trim())
            dismiss()
        }
        setupWindow()
    }

    fun setOnNameConfirmListener(listener: OnNameConfirmListener): InputNameDialog {
        this.listener = listener
        return this
    }

    interface OnNameConfirmListener {
        fun onConfirm(name: String?)
    }
}
