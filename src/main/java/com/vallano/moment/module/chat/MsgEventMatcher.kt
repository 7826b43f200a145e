/*
 * Predicate accepting a message when its mid equals the mid of the message carried by the given
 * event.
 */
package com.vallano.moment.module.chat

import app.event.MessageEvent
import com.vallano.moment.entity.msg.MsgBean

class MsgEventMatcher(private val messageEvent: MessageEvent) :
    Function1<MsgBean, Boolean> {
    override fun invoke(it: MsgBean): Boolean {
        return isSameMessage(it)
    }

    private fun isSameMessage(it: MsgBean): Boolean {
        return it.mid == messageEvent.msg.mid
    }
}
