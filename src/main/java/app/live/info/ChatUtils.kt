/*
 * Helpers for live chat messages. sendRoomMessage posts a text message to a room through
 * HttpHelper and reports the outcome to a callback. The two MsgBean extensions set role flags on a
 * received message by comparing its sender with known ids, and they return the same bean so the
 * calls can be chained.
 */
@file:JvmName("ChatUtils")

package app.live.info

import android.app.Activity
import app.net.HttpHelper
import app.net.ResponseCallback
import com.vallano.moment.entity.live.SendMsgData
import okhttp3.FormBody
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.core.App

/**
 * Four labels, looked up by index 0 to 3.
 */
val chatTypeNames = arrayOf("聊天室", "主播", "直播", "私信")

fun Activity.sendRoomMessage(toId: String?, msg: String, function: (Int, String, String) -> Unit) {
    // Sends to, content and content_type=txt as a form; a null toId is sent as the text "null".
    HttpHelper.postInActivity(this, "send_room", FormBody.Builder().add("to", toId.toString()).add("content", msg)
        .add("content_type", "txt").build(), SendMsgData::class.java, object : ResponseCallback{
        override fun onError(result: Any?) {
            // A failed request is reported as code 201 with two empty strings.
            function.invoke(201,"","")
        }

        override fun onSuccess(result: Any?) {
            val data = result as SendMsgData
            // The second argument is the new message id on code 200 and the server msg otherwise,
            // while the third is always msg, for example (200, mid, msg) or (500, msg, msg).
            function.invoke(data.code,if(data.code == 200){data.data.mid}else{data.msg},data.msg)
        }

    })
}

/**
 * Marks a room message sent by the room's anchor ([memberUid]).
 */
fun MsgBean.markAnchor(memberUid: String?): MsgBean {
    // A null sender never counts as anchor, even when memberUid is also null.
    isAnchor = from != null && from == memberUid
    return this
}

/**
 * Marks a room message by its sender's role in the room lists, and the user's own messages.
 */
fun MsgBean.markRoles(manage: Array<String>?, service: Array<String>?, assistant: Array<String>?): MsgBean {
    // A null list gives false, and the flags are independent, so one sender can be manager,
    // service and assistant at once; isSelf follows the same null rule as markAnchor.
    isManager = manage?.contains(from) == true
    isCustomServer = service?.contains(from) == true
    isAssistant = assistant?.contains(from) == true
    isSelf = from != null && from == App.userId
    return this
}
