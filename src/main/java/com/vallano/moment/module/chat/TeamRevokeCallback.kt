/*
 * Turns a message into a notice after a successful response. On code 200 it rewrites the type,
 * subtype and content, saves the message through DbDao and redraws the activity's adapter; any
 * other code shows the response msg as a toast.
 */
package com.vallano.moment.module.chat

import app.net.ResponseCallback
import com.vallano.moment.core.SuperActivity
import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.msg.MsgBean

class TeamRevokeCallback(private val bean: MsgBean, private val activity: TeamChatActivity) :
    ResponseCallback {
    override fun onSuccess(any: Any?) {
        // The response must be a BaseResData, or this cast throws.
        val resBase: BaseResData = any as BaseResData
        if (resBase.code == 200) {
            bean.content_type = "notice"
            bean.sub_type = "notice"
            bean.content = "此消息已撤回"
            DbDao.getInstance(activity.applicationContext).updateMsg(bean)
            activity.adapter.notifyDataSetChanged()
        } else {
            activity.showToast(resBase.msg)
        }
    }

    override fun onError(error: Any?) {}
}
