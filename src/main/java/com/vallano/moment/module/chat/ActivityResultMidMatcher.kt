/*
 * Predicate matching any message whose mid equals the captured message's mid.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean

private class ActivityResultMidMatcher(
    private val msg: MsgBean,
) : (MsgBean) -> Boolean {
    override fun invoke(bean: MsgBean): Boolean {
        return bean.mid == msg.mid
    }

}
