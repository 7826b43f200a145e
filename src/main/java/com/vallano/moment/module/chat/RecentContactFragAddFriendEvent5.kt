/*
 * Matches a recent-chat row of type "group" whose id equals the event bean's gid, the same test as
 * RecentContactFragAddFriendEvent10.
 */
package com.vallano.moment.module.chat

import app.event.FriendEvent
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragAddFriendEvent5(private val event: FriendEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return it.id == event.bean?.gid && it.type == "group"
    }
}
