/*
 * Predicate accepting a message whose mid equals either the status event's localMid or its mid, so
 * either identifier produces a match.
 */
package com.vallano.moment.module.chat

import app.event.MessageStatusEvent
import com.vallano.moment.entity.msg.MsgBean

class MsgStatusMatcher(private val messageStatusEvent: MessageStatusEvent) :
    Function1<MsgBean, Boolean> {
    override fun invoke(it: MsgBean): Boolean {
        return matchesEither(it)
    }

    private fun matchesEither(it: MsgBean): Boolean {
        return it.mid == messageStatusEvent.localMid || it.mid == messageStatusEvent.mid
    }
}
