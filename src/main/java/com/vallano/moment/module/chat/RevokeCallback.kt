package com.vallano.moment.module.chat

import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.BaseResData
import com.vallano.moment.entity.msg.MsgBean

import app.net.ResponseCallback

class RevokeCallback(private val msg: MsgBean, private val activity: P2PActivity) :
    ResponseCallback {
    /**
     * On code 200 the message becomes a notice in place, is stored and the list is redrawn. Any other code
     * shows the server's msg.
     */
    override fun onSuccess(`object`: Any?) {
        val baseResData = `object` as BaseResData
        if (baseResData.code == 200) {
            msg.content_type = "notice"
            msg.sub_type = "notice"
            msg.content = "此消息已撤回"
            DbDao.getInstance(activity.applicationContext).updateMsg(msg)
            activity.adapter.notifyDataSetChanged()
        } else {
            activity.showToast(baseResData.msg)
        }
    }

    /**
     * Errors are ignored, and the message stays unchanged.
     */
    override fun onError(`object`: Any?) {

    }
}
