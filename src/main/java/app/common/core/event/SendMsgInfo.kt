package app.common.core.event

/**
 * What SendMsgHandler needs to upload a file and send it: the local message id, the receiver, the
 * chat type, the content type and the local file.
 */
class SendMsgInfo(
    private val mid: String,
    private val to: String,
    private val type: String,
    private val contentType: String,
    private val filePath: String
) {
    fun mid(): String = mid

    fun to(): String = to

    fun type(): String = type

    fun contentType(): String = contentType

    fun filePath(): String = filePath
}
