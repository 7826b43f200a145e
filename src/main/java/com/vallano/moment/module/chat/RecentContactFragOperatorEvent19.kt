/*
 * Prefixes both sides with "group", so key "5" matches a group row with id "5" but not a friend
 * row "friend5".
 */
package com.vallano.moment.module.chat

import app.event.OperatorEvent
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragOperatorEvent19(private val event: OperatorEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return it.type + it.id == "group" + event.key
    }
}
