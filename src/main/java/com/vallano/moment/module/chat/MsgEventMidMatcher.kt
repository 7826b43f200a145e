/*
 * Predicate matching a message when its mid equals the event's msg mid.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean

import app.event.MessageEvent

private class MsgEventMidMatcher(
    private val event: MessageEvent,
) : (MsgBean) -> Boolean {
    override fun invoke(it: MsgBean): Boolean {
        return it.mid == event.msg.mid
    }

}
