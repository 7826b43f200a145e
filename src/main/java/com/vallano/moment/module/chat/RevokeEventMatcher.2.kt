package com.vallano.moment.module.chat

import app.event.FriendEvent
import com.vallano.moment.entity.msg.MsgBean

class RevokeEventMatcher(private val revokeEvent: FriendEvent) : Function1<MsgBean, Boolean> {
    /**
     * True when the message has the same mid as the revoke event's message.
     */
    override fun invoke(it: MsgBean): Boolean {
        return isSameMessage(it)
    }

    private fun isSameMessage(it: MsgBean): Boolean {
        return it.mid == revokeEvent.msg.mid
    }
}
