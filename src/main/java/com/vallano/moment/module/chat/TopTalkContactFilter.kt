/*
 * A predicate that is true only when is_top equals 0; every other is_top value is rejected.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.RecentChatBean

/**
 * 未置顶的联系人
 */
object TopTalkContactFilter : (RecentChatBean) -> Boolean {
    override fun invoke(bean: RecentChatBean): Boolean {
        return bean.is_top == 0
    }
}
