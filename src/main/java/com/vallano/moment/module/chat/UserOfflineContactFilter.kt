/*
 * Matches a recent chat only if its type is "friend" and its id equals the event's uid.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.RecentChatBean

import app.event.UserOfflineEvent

class UserOfflineContactFilter(private val event: UserOfflineEvent) :
    (RecentChatBean) -> Boolean {
    override fun invoke(bean: RecentChatBean): Boolean {
        return bean.type == "friend" && bean.id == event.uid
    }
}
