/*
 * Matches a recent-chat row of type "group" whose id equals the gid carried by the group info
 * event.
 */
package com.vallano.moment.module.chat

import app.event.GroupInfoEvent
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragOnGroupInfoEvent1(private val event: GroupInfoEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return it.id == event.gid && it.type == "group"
    }
}
