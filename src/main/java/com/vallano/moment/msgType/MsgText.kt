/*
 * Renders one chat text message as a bubble and attaches a long-press menu of message actions. The
 * constructor does everything: it styles the bubble and avatars from `msgBean.orientation`, sets
 * the text with web-link detection, and wires the long-press handler. The handler builds an
 * `AdminOperatorDialog` and routes each chosen item back to the host `Context`. That context must
 * implement `ChatActionListener`; otherwise each cast in the click handler throws
 * `ClassCastException`.
 */
package com.vallano.moment.msgType

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.util.Linkify
import android.view.View
import androidx.core.content.ContextCompat
import app.dialog.AdminOperatorDialog
import app.listener.ChatActionListener
import com.vallano.moment.R
import com.vallano.moment.entity.AdminBean
import com.vallano.moment.entity.msg.MsgBean
import android.widget.ImageView
import com.vallano.moment.widget.EmojiTextView

class MsgText(context: Context, val msgBean: MsgBean, isChatList: Boolean = false, isConfine: Boolean? = null, val adminBean: AdminBean? = null) : BaseTypeMsgView(context) {
    private val tvContent by lazy { findViewById<EmojiTextView>(R.id.tvContent) }
    private val ivLeftAvatar by lazy { findViewById<ImageView>(R.id.ivLeftAvatar) }
    private val ivRightAvatar by lazy { findViewById<ImageView>(R.id.ivRightAvatar) }

    init {
        // Only orientation 1 gets the right-hand bubble with white text and links and the right
        // avatar; any other value, such as 0, falls to the left style with dark text.
        if (msgBean.orientation == 1) {
            tvContent.setBackgroundResource(R.drawable.shape_r_8_bubble_right)
            tvContent.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            tvContent.setLinkTextColor(Color.WHITE)
            ivRightAvatar.visibility = View.VISIBLE
            ivLeftAvatar.visibility = View.GONE
        } else {
            tvContent.setLinkTextColor(ContextCompat.getColor(context, R.color.color_03447b))
            tvContent.setBackgroundResource(R.drawable.shape_r_8_bubble_left)
            tvContent.setTextColor(ContextCompat.getColor(context, R.color.color_202020))
            ivLeftAvatar.visibility = View.VISIBLE
            ivRightAvatar.visibility = View.GONE
        }

        // Only web URLs are made clickable, so phone numbers or emails in the text stay plain.
        tvContent.autoLinkMask = Linkify.WEB_URLS

        // Each carriage return becomes a newline, so "a\r\nb" is shown as "a\n\nb" with an empty
        // line between.
        tvContent.setEmojiText(msgBean.content.replace("\r", "\n"))

        // 长按显示消息菜单
        tvContent.setOnLongClickListener {
            // When `isConfine` is true, the long press is consumed without showing the menu; null
            // or false lets the menu open.
            if (isConfine == true) {
                return@setOnLongClickListener true
            }
            val optionMenu = AdminOperatorDialog(context)
            // Management items are enabled only when `adminBean` is present and `isAdmin` is true;
            // a null `adminBean` yields false.
            optionMenu.setMessage(1, msgBean.orientation, msgBean.timestamp, msgBean.content_type, isChatList).setCanManage(adminBean?.isAdmin
                    ?: false).setOnOptionClickListener({ v ->
                // 菜单项点击
                when (v.id) {
                    R.id.tvGroupSelected -> {
                        // The message is marked checked before the listener is notified, so it is
                        // already selected when group selection begins.
                        msgBean.isChecked = true
                        val groupContext = context as ChatActionListener
                        groupContext.onGroupSelect()
                    }

                    R.id.tvGroupDelete -> {
                        val groupContext = context as ChatActionListener
                        groupContext.onGroupDelete(msgBean)
                    }

                    R.id.tvDelete -> {
                        val deleteListener = context as ChatActionListener
                        deleteListener.onDelete(msgBean)
                    }

                    R.id.tvWithdraw -> {
                        val withdrawListener = context as ChatActionListener
                        withdrawListener.onWithdraw(msgBean)
                    }

                    R.id.tvForward -> {
                        val forwardListener = context as ChatActionListener
                        forwardListener.onForward(msgBean)
                    }

                    R.id.tvCollection -> {
                        val collectionListener = context as ChatActionListener
                        collectionListener.onCollect(msgBean)
                    }

                    R.id.tvCopy -> {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The clipboard gets the raw `msgBean.content`, including any carriage
                        // returns that the display replaced.
                        val clip = ClipData.newPlainText("Label", msgBean.content)
                        clipboard.setPrimaryClip(clip)
                        val copyListener = context as ChatActionListener
                        copyListener.showToast("文本复制成功")
                    }
                }
            }).show()
            // Returning true marks the long press as handled.
            true
        }
    }

    override fun getLayoutId(): Int = R.layout.msg_chat_text
}
