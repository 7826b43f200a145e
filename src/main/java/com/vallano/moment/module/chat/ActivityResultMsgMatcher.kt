/*
 * Predicate accepting a message exactly when its mid equals the mid of the message supplied at
 * construction.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean

class ActivityResultMsgMatcher(private val bean: MsgBean) : Function1<MsgBean, Boolean> {
    override fun invoke(other: MsgBean): Boolean {
        return matchesMessage(other)
    }

    private fun matchesMessage(other: MsgBean): Boolean {
        return other.mid == bean.mid
    }
}
