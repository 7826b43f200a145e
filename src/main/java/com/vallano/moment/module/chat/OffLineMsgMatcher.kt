/*
 * Predicate accepting a local message when its mid equals the mid of the message given at
 * construction.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean

class OffLineMsgMatcher(private val bean: MsgBean) : Function1<MsgBean, Boolean> {
    override fun invoke(localBean: MsgBean): Boolean {
        return matchesMessage(localBean)
    }

    private fun matchesMessage(localBean: MsgBean): Boolean {
        return bean.mid == localBean.mid
    }
}
