package app.event

/**
 * A local change to a friend, group or conversation. type is the operation code (0 conversation
 * removed, 1 friend deleted, 2 remark, 5 request refused, 6 agreed, 13 avatar, 14 online state,
 * 15 message edited, ...); key is the uid/gid or the conversation key (session type + id);
 * sessionType is "friend" or "group" where it matters.
 */
class OperatorEvent(
    val type: Int = 1,
    val key: String,
    val value: String? = null,
    val sessionType: String? = null,
    val mid: String? = null,
    val content: String? = null
)
