/*
 * Uploads the local file at url with the given credential, then submits the send request for
 * message mid. With no credential, or when the upload fails, a failure event with status 2 is
 * posted first and status 2 is then written. After a successful upload, UploadCallback builds the
 * form fields for the content type. It writes the uploaded address, and for video the snapshot
 * remark, into the shared token before passing that token to postSendRequest.
 */
package com.vallano.moment.server

import app.event.MessageStatusEvent
import app.net.UploadListener
import app.net.UploadTask
import app.media2.MediaHelper
import com.vallano.moment.entity.OssToken
import com.vallano.moment.net.download.DownVoiceProxy
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus

/**
 * @param mid 消息的唯一id
 * @param to 消息接收着id
 * @param contentType 消息内容类型 video，voice...
 */
internal class PostNiuCloudHandler(
    private val mid: String,
    private val to: String,
    private val thread: SocketThread,
    private val url: String,
    private val type: String,
    private val contentType: String
) : (OssToken?) -> Unit {
    override fun invoke(token: OssToken?) {
        // The let block always yields an UploadTask, so the run branch is reached only when token
        // is null.
        token?.let {
            UploadTask(
                appContext,
                token.endpoint,
                token.bucketName,
                null,
                token,
                UploadCallback(mid, to, thread, it, type, contentType, url),
                listOf(url)
            )
        } ?: run {
            //无凭证不执行上传操作直接置为发送失败
            EventBus.getDefault().post(MessageStatusEvent(null, mid, 2, to, null))
            updateMsgStatus(thread, mid, null, null, 2, null, null)
        }
    }

    class UploadCallback(
        private val mid: String,
        private val to: String,
        private val thread: SocketThread,
        private val token: OssToken,
        private val type: String,
        private val contentType: String,
        private val url: String
    ) : UploadListener {
        /**
         * An upload failure is handled like a missing credential: failure event first, then status
         * 2 in the database.
         */
        override fun onError() {
            EventBus.getDefault().post(MessageStatusEvent(null, mid, 2, to, null))
            updateMsgStatus(thread, mid, null, null, 2, null, null)
        }

        override fun onComplete() {
        }

        /**
         * The url parameter shadows the field: it is the uploaded address, while this.url stays
         * the local file path. A null url is sent as the text "null".
         */
        override fun onItemUploaded(url: String?, index: Int) {
            val builder = FormBody.Builder().add("to", token.uid)
                .add("type", type).add("content_type", contentType)
            // Types other than img, voice, video and file send only to, type and content_type,
            // with no content, remark or verify, and leave token.resourceUrl unchanged.
            when (contentType) {
                "img" -> {
                    builder.add("content", url.toString())
                    // The image size JSON is read from the local file, not from the uploaded copy.
                    val remark = MediaHelper.getImageSizeJson(this.url)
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
