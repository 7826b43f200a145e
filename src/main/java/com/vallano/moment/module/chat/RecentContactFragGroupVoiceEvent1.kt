/*
 * Matches a recent-chat row whose id equals the voice event bean's to field, without checking the
 * row's type.
 */
package com.vallano.moment.module.chat

import app.event.GroupVoiceEvent
import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

class RecentContactFragGroupVoiceEvent1(private val event: GroupVoiceEvent) : Lambda<Boolean>(1),
    Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return it.id == event.bean.to
    }
}
