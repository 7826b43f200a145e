/*
 * Lets the user edit their remark for one group and save it. initData reads the gid extra and
 * pre-fills the text box with the name extra. Confirming shows the loading view and posts gid and
 * the trimmed text to remark_group. On code 200, the same trimmed text is written to the cached
 * group details and to the stored group remark for App.userId, a GroupRemarkEvent is posted, and
 * the screen closes.
 */
package com.vallano.moment.module.chat.group

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.vallano.moment.R
import com.vallano.moment.core.App
import com.vallano.moment.core.BaseAct
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.user.ExtUserBean
import com.vallano.moment.widget.TransLayout

import app.event.GroupRemarkEvent
import app.media2.MediaHelper
import app.media2.PreferenceHelper
import app.net.HttpHelper
import app.net.ResponseCallback
import org.greenrobot.eventbus.EventBus

import okhttp3.FormBody

class GroupUserNameActivity : BaseAct() {

    lateinit var gid: String

    override fun getLayoutId() = R.layout.activity_group_user_name

    override fun initViews() {}

    override fun initData() {
        // gid is required: a missing extra throws here, before any view work.
        gid = intent.getStringExtra("gid")!!
        val name = intent.getStringExtra("name")
        if (name != null) {
            try {
                if (name.isNotEmpty()) {
                    findViewById<EditText>(R.id.etContent).setText(name)
                    // The cursor is placed after the last character, so typing continues at the
                    // end.
                    findViewById<EditText>(R.id.etContent).setSelection(name.length)
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackClick(it) }
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener { onConfirmClick(it) }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onConfirmClick(view: View) {
        // The loading view covers the form until either callback calls showContent.
        findViewById<TransLayout>(R.id.transLayout).showLoading()
        saveRemark(0)
    }

    fun saveRemark(page: Int) {
        // The text is trimmed when the request is built, and an empty box still sends an empty
        // user_remark.
        HttpHelper.postInActivity(
            this,
            "remark_group",
            FormBody.Builder()
                .add("gid", gid)
                .add(
                    "user_remark",
                    findViewById<EditText>(R.id.etContent).text.toString().trim()
                )
                .build(),
            BaseResData::class.java,
            object : ResponseCallback {
                override fun onError(o: Any?) {
                    findViewById<TransLayout>(R.id.transLayout).showContent()
                }

                override fun onSuccess(o: Any?) {
                    val data = o as BaseResData
                    findViewById<TransLayout>(R.id.transLayout).showContent()
                    // Any code other than 200 shows the server's msg and leaves the screen open
                    // with the text intact.
                    if (data.code == 200) {
                        showToast("设置成功")
                        val etContent = findViewById<EditText>(R.id.etContent)
                        if (MediaHelper.isEditTextInvalid(etContent, 0)) {
                            val readObject = PreferenceHelper.getObject(
                                applicationContext,
                                "userCache",
                                ExtUserBean::class.java
                            )
                        }
                        // The group details row is only updated if it is already stored; a missing
                        // row is skipped, while updateGroupRemark below runs regardless.
                        DbDao.getInstance(applicationContext)?.getGroupDetails(gid)?.let {
                            it.user_remark =
                                findViewById<EditText>(R.id.etContent).text.toString().trim()
                            DbDao.getInstance(applicationContext)?.updateGroupDetails(it)
                        }

                        // App.userId must be set, or the !! throws inside the success callback
                        // after the toast has shown.
                        DbDao.getInstance(applicationContext)?.updateGroupRemark(
                            App.userId!!,
                            gid,
                            findViewById<EditText>(R.id.etContent).text.toString().trim()
                        )
                        // The event carries gid and the same trimmed text that was written to the
                        // database.
                        EventBus.getDefault().post(
                            GroupRemarkEvent(
                                gid,
                                findViewById<EditText>(R.id.etContent).text.toString().trim()
                            )
                        )

                        finish()
                    } else showToast(data.msg)
                }

            })
    }
}
