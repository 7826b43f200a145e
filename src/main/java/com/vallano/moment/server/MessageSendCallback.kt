/*
 * Handles the server's reply to a message send request for the message described by token. A 200
 * reply may first preload a non-gif image. It then writes status 0 through updateMsgStatus and
 * posts a MessageStatusEvent. Any other reply, or a transport error, marks the message with status
 * 2, unless the local record found by token.verify has verifyStatus 1. In onSuccess the database
 * write comes before the event, while onError posts the event first.
 */
package com.vallano.moment.server

import android.graphics.Bitmap
import android.text.TextUtils
import app.event.MessageStatusEvent
import app.download.AvatarUrlHelper
import app.net.ResponseCallback
import app.media2.TimedLogger
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.OssToken
import com.vallano.moment.entity.msg.SingleMsgData
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.net.SocketTimeoutException
import org.greenrobot.eventbus.EventBus

/**
 * 消息发送请求的回调处理类
 */
internal class MessageSendCallback(private val token: OssToken, private val thread: SocketThread) :
    ResponseCallback {
    override fun onSuccess(responseObj: Any?) {
        // The cast throws if responseObj is null or is not a SingleMsgData; after it, responseObj
        // is smart-cast for the rest of the method.
        responseObj as SingleMsgData
        if (responseObj.code == 200) {
            try {
                //开始判断是否为gif
                if (responseObj.data.content_type == "img" && !responseObj.data.content.contains(
                        ".gif",
                        true
                    )
                ) {
                    appContext.let {
                        // Loads the image as a bitmap into Glide's cache with no view target, so a
                        // later display of the same address can use the cached copy.
                        Glide.with(it.applicationContext)
                            .asBitmap()
                            .load(AvatarUrlHelper.buildUrl(responseObj.data.content))
                            .listener(ImageLoadListener())
                            .preload()
                    }
                }
            } catch (_: Exception) {
            }
            updateMsgStatus(
                thread,
                token.mid,
                responseObj.data.mid,
                if (token.contentType == "img" || token.contentType == "voice" || token.contentType == "video" || token.contentType == "file") {
                    responseObj.data.content
                } else {
                    null
                },
                0,
                token.remark,
                token.resourceUrl
            )
            // Pairs the server mid with the local token.mid, status 0, token.uid and token.remark.
            EventBus.getDefault().post(
                MessageStatusEvent(
                    responseObj.data.mid,
                    token.mid,
                    0,
                    token.uid,
                    token.remark
                )
            )
        } else {
            val msg = responseObj.msg
            if (!TextUtils.isEmpty(msg)) {
                showToastDelayed(thread, msg)
            }
            // Looks up the local record by token.verify to see whether it was already confirmed.
            val msgData = DbDao.getInstance(appContext).getMsgBySendId(token.verify)
            if (msgData != null) {
                // A record with verifyStatus 1 is left as it is: no status write and no event,
                // despite the non-200 reply.
                if (msgData.verifyStatus == 1) {
                    //不做处理
                } else {
                    updateMsgStatus(thread, token.mid, null, token.resourceUrl, 2, null, null)
                    EventBus.getDefault().post(
                        MessageStatusEvent(
                            null,
                            token.mid,
                            2,
                            token.uid,
                            null
                        )
                    )
                }
            } else {
                // Without a local record the message is marked as failed, the same as for an
                // unconfirmed record.
                updateMsgStatus(thread, token.mid, null, token.resourceUrl, 2, null, null)
                EventBus.getDefault().post(
                    MessageStatusEvent(
                        null,
                        token.mid,
                        2,
                        token.uid,
                        null
                    )
                )
            }
        }
    }

    override fun onError(errorObj: Any?) {

        TimedLogger.logInfo(
            "SocketThread send msg error $errorObj",
            System.currentTimeMillis()
        )

        // Only a timeout consults the local record; if no record is found, nothing is written or
        // posted.
        if (errorObj is SocketTimeoutException) {
            val msgData = DbDao.getInstance(appContext).getMsgBySendId(token.verify)
            if (msgData != null) {
                // Reports success using the stored record's mid rather than token.mid, and writes
                // nothing to the database.
                if (msgData.verifyStatus == 1) {
                    //verify状态为1时通知界面发送成功
                    EventBus.getDefault().post(
                        MessageStatusEvent(
                            null,
                            msgData.mid,
                            0,
                            token.uid,
                            null
                        )
                    )
                } else {
                    EventBus.getDefault().post(
                        MessageStatusEvent(
                            null,
                            token.mid,
                            2,
                            token.uid,
                            null
                        )
                    )
                    updateMsgStatus(thread, token.mid, null, token.resourceUrl, 2, null, null)
                }
            }
        } else {
            // Any error other than a timeout marks the message as failed without checking the
            // local record.
            EventBus.getDefault().post(MessageStatusEvent(null, token.mid, 2, token.uid, null))
            updateMsgStatus(thread, token.mid, null, token.resourceUrl, 2, null, null)
        }
    }

    /**
     * Both callbacks return false, so Glide keeps its default handling of both the loaded bitmap
     * and the failure.
     */
    class ImageLoadListener : RequestListener<Bitmap> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap>,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }

        override fun onResourceReady(
            resource: Bitmap,
            model: Any,
            target: Target<Bitmap>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }
    }
}
