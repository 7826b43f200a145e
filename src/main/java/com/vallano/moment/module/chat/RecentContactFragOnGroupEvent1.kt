/*
 * Matches a recent-chat row only when its id and its type both equal the id and type carried by
 * the group event.
 */
package com.vallano.moment.module.chat

import app.event.GroupEvent
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragOnGroupEvent1(private val event: GroupEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return it.id == event.id && it.type == event.type
    }
}
