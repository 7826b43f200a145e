/*
 * Prefixes both sides with "friend", so key "5" matches a friend row with id "5" but not a group
 * row "group5".
 */
package com.vallano.moment.module.chat

import app.event.OperatorEvent
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragOperatorEvent21(private val event: OperatorEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return it.type + it.id == "friend" + event.key
    }
}
