package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean

import app.main.common.event.FriendEvent

private class RevokeEventMatcher(private val event: FriendEvent) : (MsgBean) -> Boolean {
    /**
     * True for the message whose mid matches the event's message.
     */
    override fun invoke(it: MsgBean): Boolean {
        return it.mid == event.msg.mid
    }

}
