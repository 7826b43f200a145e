/*
 * Singleton supplier returning a new empty message list per call.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean

object EmptyMsgListProvider : () -> ArrayList<MsgBean> {

    override fun invoke(): ArrayList<MsgBean> {
        return ArrayList()
    }
}
