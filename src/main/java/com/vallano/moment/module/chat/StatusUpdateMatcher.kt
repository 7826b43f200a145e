/*
 * Matches a message whose mid equals the event's localMid or its mid, checked in that order.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean

import app.event.MessageStatusEvent

private class StatusUpdateMatcher(
    private val event: MessageStatusEvent,
) : (MsgBean) -> Boolean {
    override fun invoke(it: MsgBean): Boolean {
        return it.mid == event.localMid || it.mid == event.mid
    }

}
