/*
 * Decides whether a recent-chat row is the session described by the event's bean, requiring the
 * row's type to equal the bean's type and its id to match the chosen partner id.
 */
package com.vallano.moment.module.chat

import app.event.FriendEvent
import com.vallano.moment.core.App
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragAddFriendEvent7(private val event: FriendEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        if ("friend" == event.bean?.type) {
            // The chat partner is the id when the current user is the uid, otherwise the uid
            if (App.userId == event.bean.uid) {
                // Example: with App.userId "7", bean uid "7" and bean id "9", only a row with id
                // "9" and the bean's type matches.
                if (event.bean.id == it.id && event.bean.type == it.type) {
                    return true
                }
            } else {
                if (event.bean.uid == it.id && event.bean.type == it.type) {
                    return true
                }
            }
        } else {
            // Non-friend beans compare their own id and type directly, and the ?. calls keep a
            // null bean from throwing here.
            if (event.bean?.id == it.id && event.bean?.type == it.type) {
                return true
            }
        }
        // Any branch whose comparison fails falls through to this false.
        return false
    }

}
