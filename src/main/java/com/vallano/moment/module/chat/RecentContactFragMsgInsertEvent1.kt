/*
 * Matches the "group" row whose id equals the message's to field; a friend row with that id is not
 * matched.
 */
package com.vallano.moment.module.chat

import app.event.MessageEvent
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragMsgInsertEvent1(private val event: MessageEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return event.msg.to == it.id && it.type == "group"
    }
}
