package app.event

/**
 * The send result of a message: mid is the server's mid (null on failure), localMid the mid the
 * message was stored under, status 0 sent / 2 failed.
 */
class MessageStatusEvent(
    val mid: String?,
    val localMid: String?,
    val status: Int,
    val to: String?,
    val remark: String?
)
