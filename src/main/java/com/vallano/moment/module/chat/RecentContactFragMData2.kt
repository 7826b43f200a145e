/*
 * Zero-argument factory object that builds a new, empty ArrayList of RecentChatBean each time it
 * is invoked.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.RecentChatBean

object RecentContactFragMData2 : kotlin.jvm.internal.Lambda<kotlin.collections.ArrayList<RecentChatBean>>(0),
    kotlin.jvm.functions.Function0<kotlin.collections.ArrayList<RecentChatBean>> {
    override fun invoke(): ArrayList<RecentChatBean> {
        return kotlin.collections.ArrayList()
    }
}
