/*
 * Tests one recent-chat row: it matches only when the row's type is "group" and its id equals the
 * event bean's gid.
 */
package com.vallano.moment.module.chat

import app.event.FriendEvent
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragAddFriendEvent10(private val event: FriendEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return event.bean?.gid == it.id && it.type == "group"
    }
}
