/*
 * True for any recent-chat row whose is_top differs from 1, such as 0 or 2, and false only when it
 * is 1.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.RecentChatBean

object RecentContactFragDetailChangeTop1 : kotlin.jvm.internal.Lambda<Boolean>(1),
    kotlin.jvm.functions.Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return it.is_top != 1
    }

}
