/*
 * A stateless selector object that returns each MsgBean's mid as its CharSequence result.
 */
package com.vallano.moment.module.chat

import com.vallano.moment.entity.msg.MsgBean

/**
 * 取消息的 mid。
 */
object SyncMsgMidOne : (MsgBean) -> CharSequence {

    override fun invoke(bean: MsgBean): CharSequence {
        return bean.mid
    }
}
