/*
 * Predicate accepting a message when its mid equals the mid of the given socket event, picking out
 * the listed message that event concerns.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.socket.SocketEventBean

class SocketRevokeMatcher(private val revokeEvent: SocketEventBean) :
    Function1<MsgBean, Boolean> {
    override fun invoke(it: MsgBean): Boolean {
        return isSameMessage(it)
    }

    private fun isSameMessage(it: MsgBean): Boolean {
        return it.mid == revokeEvent.mid
    }
}
