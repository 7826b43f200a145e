/*
 * Matches a message whose mid equals the event bean's mid. A null bean matches only messages with
 * a null mid.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean

import app.event.FriendEvent

class RevokeEventMatcher(private val event: FriendEvent) : (MsgBean) -> Boolean {
    override fun invoke(it: MsgBean): Boolean {
        return isSameMessage(it)
    }

    private fun isSameMessage(it: MsgBean): Boolean {
        return it.mid == event.bean?.mid
    }

}
