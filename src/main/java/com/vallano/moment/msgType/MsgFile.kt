/*
 * Builds the chat bubble for a file message from metadata stored as JSON in msgBean.remark.
 * Orientation 1 is treated as the sender's own file, which opens straight from the path in
 * content. Any other orientation is a received file: tapping it looks for a local copy under
 * external storage and opens it, or else starts a download. Download progress reaches the view
 * through updateProgress, and the callback filters out reports for other files by name.
 * layoutByOrientation mirrors the icon and the details block between the two sides.
 */
package com.vallano.moment.msgType

import android.content.Context
import android.os.Environment
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.dialog.AdminOperatorDialog
import app.download.AvatarUrlHelper
import app.listener.ChatActionListener
import app.media2.MediaHelper
import app.download2.DownloadPool
import com.alibaba.fastjson.JSON
import com.vallano.moment.R
import com.vallano.moment.entity.AdminBean
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.module.chat.FileBrowserActivity
import com.vallano.moment.widget.SectorView
import org.jetbrains.anko.startActivity
import java.io.File

class MsgFile(context: Context,val msgBean:MsgBean,allowRecall : Boolean = false,disableMenu : Boolean? = null,bean : AdminBean? = null): BaseTypeMsgView(context) {

    init {
        // Orientation 1 shows the outgoing bubble with the copy-status icon; every other value
        // shows the incoming bubble with the status icon.
        if(msgBean.orientation==1){
            setBackgroundResource(R.drawable.shape_r_8_bubble_right)
            findViewById<ImageView>(R.id.ivStatus).setVisibility(View.GONE)
            findViewById<ImageView>(R.id.ivCopyStatus).setVisibility(View.VISIBLE)
        }else{
            setBackgroundResource(R.drawable.shape_r_8_bubble_left)
            findViewById<ImageView>(R.id.ivStatus).setVisibility(View.VISIBLE)
            findViewById<ImageView>(R.id.ivCopyStatus).setVisibility(View.GONE)
        }
        layoutByOrientation(msgBean.orientation)

        try {
            // Any failure here, whether remark is not JSON or a key is missing so toString hits
            // null, falls to the catch and shows a generic icon, the raw remark and a fixed size
            // text.
            val jsonObject = JSON.parseObject(msgBean.remark)
            findViewById<TextView>(R.id.tvFileName).text = jsonObject.get("fileName").toString()
            findViewById<TextView>(R.id.tvFileSize).text = jsonObject.get("fileSize").toString()
            // An outgoing file always counts as present; an incoming one uses the flag set after a
            // finished download or a found local copy.
            findViewById<SectorView>(R.id.progress).setFileExist(if(msgBean.orientation==1) true else msgBean.isFileExist)
            findViewById<ImageView>(R.id.ivFileType).setImageResource(
                when (jsonObject.get("fileType")) {
                    "word" -> R.mipmap.icon_word
                    "excel" -> R.mipmap.icon_excel
                    "ppt" -> R.mipmap.icon_ppt
                    "pdf" -> R.mipmap.icon_pdf
                    "zip" -> R.mipmap.icon_zip
                    "txt" -> R.mipmap.icon_txt
                    else -> R.mipmap.icon_undefine
                }
            )
        } catch (e: Exception) {
            findViewById<ImageView>(R.id.ivFileType).setImageResource(R.mipmap.icon_undefine)
            findViewById<TextView>(R.id.tvFileName).text = msgBean.remark
            findViewById<TextView>(R.id.tvFileSize).text = "未知"
        }

        setOnClickListener {
            if(msgBean.orientation != 1){
                val downPath = Environment.getExternalStorageDirectory()
                // Local copies live under gqjExt/downFile, named by the file name taken from
                // content.
                val file = File(downPath, "gqjExt/downFile/${MediaHelper.getFileName(msgBean.content)}")
                if (file.exists()) {
                    msgBean.isFileExist = true
                    findViewById<SectorView>(R.id.progress).setFileExist(true)
                    context.startActivity<FileBrowserActivity>("path" to file.absolutePath)
                }
                // Checked again, not with else, so a missing file always starts a download instead
                // of opening.
                if (!file.exists()) {
                    DownloadPool.getInstance().download(AvatarUrlHelper.buildUrl(msgBean.content)){progress,fileName ->
                        if(fileName == msgBean.content){
                            updateProgress(progress)
                        }
                    }
                }
            }else{
                // For the sender's own file, content is opened directly as a local path.
                context.startActivity<FileBrowserActivity>("path" to msgBean.content)
            }
        }

        setOnLongClickListener {
            // When the menu is disabled the long press is still consumed, so no click follows, but
            // no dialog opens.
            if(disableMenu == true){
                return@setOnLongClickListener true
            }
            AdminOperatorDialog(context).setMessage(1,msgBean.orientation,msgBean.timestamp,msgBean.content_type,allowRecall).setCanManage(bean?.isAdmin?:false).setOnOptionClickListener { v ->
                when (v.id) {
                    R.id.tvCollection -> (context as ChatActionListener).onCollect(msgBean)
                    R.id.tvDelete -> (context as ChatActionListener).onDelete(msgBean)
                    R.id.tvForward -> (context as ChatActionListener).onForward(msgBean)
                    R.id.tvCopy -> {
                        // Copy starts the same download as a tap and reports progress through the
                        // same name filter.
                        DownloadPool.getInstance().download(AvatarUrlHelper.buildUrl(msgBean.content)){progress,fileName ->
                            if(fileName == msgBean.content){
                                updateProgress(progress)
                            }
                        }

                    }
                    R.id.tvWithdraw -> (context as ChatActionListener).onWithdraw(msgBean)
                    R.id.tvGroupSelected -> {
                        msgBean.isChecked = true
                        (context as ChatActionListener).onGroupSelect()
                    }
                    R.id.tvGroupDelete -> (context as ChatActionListener).onGroupDelete(msgBean)
                }
            }.show()
            true
        }
    }



    fun layoutByOrientation(orientation: Int) {
        val imageParams = findViewById<ImageView>(R.id.ivFileType).layoutParams as ConstraintLayout.LayoutParams
        val typeParams = findViewById<LinearLayout>(R.id.llFileDetail).layoutParams as ConstraintLayout.LayoutParams

        // The details block aligns its text toward the side it is anchored to.
        findViewById<LinearLayout>(R.id.llFileDetail).gravity = if(orientation == 0 ) Gravity.START else Gravity.END

        // Orientation 0 pins the icon to the parent end and spans the details from the parent
        // start to ivType; the other branch mirrors this. Each branch sets the opposite anchors to
        // UNSET so only one constraint holds per edge.
        if (orientation == 0) {
            imageParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            imageParams.startToStart = ConstraintLayout.LayoutParams.UNSET

            typeParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            typeParams.endToStart = R.id.ivType
            typeParams.startToEnd = ConstraintLayout.LayoutParams.UNSET
            typeParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
        } else {
            imageParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            imageParams.endToEnd = ConstraintLayout.LayoutParams.UNSET

            typeParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            typeParams.endToStart = ConstraintLayout.LayoutParams.UNSET
            typeParams.startToEnd = R.id.ivType
            typeParams.startToStart = ConstraintLayout.LayoutParams.UNSET
        }

        // Assigning the edited params back makes the views lay out again with the new constraints.
        findViewById<ImageView>(R.id.ivFileType).layoutParams = imageParams
        findViewById<LinearLayout>(R.id.llFileDetail).layoutParams = typeParams
    }

    override fun getLayoutId(): Int {
        return R.layout.msg_chat_file
    }

    fun updateProgress(progress: Float){
        try {
            // A progress of 1 or more means the download finished; the flag and the present state
            // are set inside post so they run on the UI thread.
            if(progress>=1f){
                post {
                    msgBean.isFileExist = true
                    findViewById<SectorView>(R.id.progress).setFileExist(true)
                }
            }
            // The sector view is updated on every call, including the final one, e.g. 0.5 draws
            // half.
            findViewById<SectorView>(R.id.progress).setProgress(progress)
        }catch (e: Exception){

        }

    }
}
