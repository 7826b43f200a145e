/*
 * Matches a "friend" row whose id equals the operator event's key; a group row with the same id is
 * not matched.
 */
package com.vallano.moment.module.chat

import app.event.OperatorEvent
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragOperatorEvent3(private val event: OperatorEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return it.id == event.key && it.type == "friend"
    }
}
