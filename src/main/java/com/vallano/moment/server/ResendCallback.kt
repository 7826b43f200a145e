/*
 * Handles the server's reply to resending an existing MsgBean. A 200 reply posts a success event
 * carrying the server mid, then writes status 0. A non-200 reply shows any message and marks the
 * message failed with status 2. On a transport error the local record found by sendId decides the
 * outcome: a record with verifyStatus 1 is left untouched, and anything else is marked failed.
 */
package com.vallano.moment.server

import android.text.TextUtils
import app.event.MessageStatusEvent
import app.net.ResponseCallback
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.msg.SingleMsgData
import org.greenrobot.eventbus.EventBus

internal class ResendCallback(private val msgBean: MsgBean, private val thread: SocketThread) :
    ResponseCallback {
    override fun onSuccess(responseObj: Any?) {
        // The cast throws if responseObj is null or is not a SingleMsgData.
        responseObj as SingleMsgData
        if (responseObj.code == 200) {
            EventBus.getDefault().post(
                MessageStatusEvent(
                    responseObj.data.mid,
                    msgBean.mid,
                    0,
                    msgBean.to,
                    msgBean.remark
                )
            )
            updateMsgStatus(
                thread,
                msgBean.mid,
                responseObj.data.mid,
                if (msgBean.content_type == "img") {
                    responseObj.data.content
                } else {
                    null
                },
                0,
                msgBean.remark,
                null,
            )
        } else {
            // The toast appears only for a non-null, non-empty message, but the failure is
            // recorded either way.
            if (!TextUtils.isEmpty(responseObj.msg)) {
                showToastDelayed(thread, responseObj.msg)
            }
            // Here the failure event comes before the database write, as it does in onError.
            EventBus.getDefault().post(
                MessageStatusEvent(
                    null,
                    msgBean.mid,
                    2,
                    msgBean.to,
                    null
                )
            )
            updateMsgStatus(
                thread,
                msgBean.mid,
                null,
                null,
                2,
                null,
                null
            )
        }

    }

    override fun onError(errorObj: Any?) {
        //查询该条数据的verify状态，不为1或无记录时置为发送失败并更新数据库、界面
        val msgData = DbDao.getInstance(appContext).getMsgBySendId(msgBean.sendId)
        // Together with the check below, this marks the message failed when the record exists with
        // verifyStatus other than 1, for example 0, or when there is no record at all.
        // verifyStatus 1 leaves both the database and the UI unchanged.
        if (msgData != null && msgData.verifyStatus != 1) {
            EventBus.getDefault().post(
                MessageStatusEvent(
                    null,
                    msgBean.mid,
                    2,
                    msgBean.to,
                    null
                )
            )
            updateMsgStatus(
                thread,
                msgBean.mid,
                null,
                null,
                2,
                null,
                null
            )
        }

        if (msgData == null) {
            EventBus.getDefault().post(
                MessageStatusEvent(
                    null,
                    msgBean.mid,
                    2,
                    msgBean.to,
                    null
                )
            )
            updateMsgStatus(
                thread,
                msgBean.mid,
                null,
                null,
                2,
                null,
                null
            )
        }
    }
}
