/*
 * Predicate true for any recent-chat row whose is_top is not 1, and false only for rows where it
 * equals 1.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.RecentChatBean
import kotlin.jvm.internal.Lambda

object RecentContactFragSort1 : Lambda<Boolean>(1), Function1<RecentChatBean, Boolean> {
    override fun invoke(it: RecentChatBean): Boolean {
        return it.is_top != 1
    }
}
