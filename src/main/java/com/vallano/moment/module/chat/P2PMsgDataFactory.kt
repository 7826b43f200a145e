/*
 * Supplier that returns a new, empty MsgBean list on every call.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean

private class P2PMsgDataFactory : () -> ArrayList<MsgBean> {
    override fun invoke(): ArrayList<MsgBean> {
        return ArrayList<MsgBean>()
    }

}
