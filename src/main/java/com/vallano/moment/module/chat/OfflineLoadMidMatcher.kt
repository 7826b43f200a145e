/*
 * Predicate true when a message's mid equals the mid of the given message.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean

private class OfflineLoadMidMatcher(
    private val msg: MsgBean,
) : (MsgBean) -> Boolean {
    override fun invoke(localBean: MsgBean): Boolean {
        return msg.mid == localBean.mid
    }

}
