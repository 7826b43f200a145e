/*
 * Matches a "friend" row whose id equals either the message's to or its from, so the row is found
 * whichever side it is on.
 */
package com.vallano.moment.module.chat

import app.event.MessageEvent
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragMsgInsertEvent4(private val event: MessageEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return (it.id == event.msg.to || it.id == event.msg.from) && it.type == "friend"
    }
}
