package app.event

import com.vallano.moment.entity.socket.SocketEventBean

/**
 * A friend or chat change pushed by the socket or posted locally: type is "friendApply",
 * "addFriend", "removeFriend", "init", "clearMsg", "clearApplyCount", "group_del_msg", ...;
 * bean carries the ids (uid, id, gid, mid, type) when the change names one.
 */
class FriendEvent(val type: String, val bean: SocketEventBean?, val flag: Boolean = false)
