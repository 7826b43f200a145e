/*
 * Uploads the file named by info.filePath() with the given credential, then submits the send
 * request for info.mid(). With no credential, or when the upload fails, a failure event with
 * status 2 for info.to() is posted and status 2 is written. After a successful upload,
 * UploadCallback fills form fields by content type. It records the uploaded address, and for video
 * the snapshot remark, in the shared token before handing it to postSendRequest.
 */
package com.vallano.moment.server

import app.event.MessageStatusEvent
import app.common.core.event.SendMsgInfo
import app.net.UploadListener
import app.net.UploadTask
import app.media2.MediaHelper
import com.vallano.moment.entity.OssToken
import com.vallano.moment.net.download.DownVoiceProxy
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus

internal class SendMsgHandler(private val info: SendMsgInfo, private val thread: SocketThread) :
    (OssToken?) -> Unit {
    override fun invoke(token: OssToken?) {
        token?.let {
            // This branch runs for every non-null token; the run block below covers only a null
            // token.
            UploadTask(
                appContext,
                token.endpoint,
                token.bucketName,
                null,
                token,
                UploadCallback(info, thread, it),
                listOf(info.filePath())
            )
        } ?: run {
            //无凭证不执行上传操作直接置为发送失败
            EventBus.getDefault().post(MessageStatusEvent(null, info.mid(), 2, info.to(), null))
            updateMsgStatus(thread, info.mid(), null, null, 2, null, null)
        }
    }

    class UploadCallback(
        private val info: SendMsgInfo,
        private val thread: SocketThread,
        private val token: OssToken
    ) : UploadListener {
        /**
         * An upload failure is handled like a missing credential: failure event first, then status
         * 2 in the database.
         */
        override fun onError() {
            EventBus.getDefault().post(MessageStatusEvent(null, info.mid(), 2, info.to(), null))
            updateMsgStatus(thread, info.mid(), null, null, 2, null, null)
        }

        override fun onComplete() {}

        /**
         * The form's to field comes from token.uid, while the failure events use info.to().
         */
        override fun onItemUploaded(url: String?, index: Int) {
            val builder = FormBody.Builder().add("to", token.uid)
                .add("type", info.type()).add("content_type", info.contentType())
            // Types other than img, voice, video and file send only to, type and content_type,
            // with no content, remark or verify, and leave token.resourceUrl unchanged.
            when (info.contentType()) {
                "img" -> {
                    // A null url is sent as the text "null".
                    builder.add("content", url.toString())
                    // The image size JSON comes from the local file at info.filePath(), not from
                    // the uploaded copy.
                    val remark = MediaHelper.getImageSizeJson(info.filePath())
                    builder.add("remark", remark)
                        .add("verify", token.verify)
                    // token.resourceUrl is set before the request, so anything that reads the
                    // token afterwards sees the uploaded address.
                    token.resourceUrl = url
                    postSendRequest(thread, builder.build(), token)
                }

                "voice" -> {
                    // A null token.remark is sent as "1", and the download of the uploaded voice
                    // starts before the request is sent.
                    builder.add("content", url.toString())
                        .add("remark", token.remark ?: "1")
                        .add("verify", token.verify)
                    //开启下载
                    DownVoiceProxy.downProxy.startDownload(url)
                    token.resourceUrl = url
                    postSendRequest(thread, builder.build(), token)
                }

                "video" -> {
                    //视频以截图地址作为备注
                    builder.add("content", url.toString())
                        .add("remark", "$url?x-oss-process=video/snapshot,t_0,f_jpg,m_fast,ar_auto")
                        .add("verify", token.verify)
                    // The same snapshot address goes into both the form and token.remark,
                    // replacing any earlier remark.
                    token.remark =
                        "$url?x-oss-process=video/snapshot,t_0,f_jpg,m_fast,ar_auto"
                    token.resourceUrl = url
                    postSendRequest(thread, builder.build(), token)
                }

                "file" -> {
                    // The file branch reuses whatever remark the token already carries.
                    builder.add("content", url.toString())
                        .add("remark", token.remark).add("verify", token.verify)
                    token.resourceUrl = url
                    postSendRequest(thread, builder.build(), token)
                }

                else -> {
                    //其他类型只提交基本参数
                    postSendRequest(thread, builder.build(), token)
                }
            }
        }
    }
}
