/*
 * Tests one recent-chat row: it matches only a "friend" row whose id equals the uid carried on the
 * event's bean.
 */
package com.vallano.moment.module.chat

import app.event.FriendEvent
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragAddFriendEvent2(private val event: FriendEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return it.id == event.bean?.uid && it.type == "friend"
    }
}
