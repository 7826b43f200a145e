/*
 * Fills an incoming MsgBean with orientation 0, status 0 and the sender id. It copies avatar and
 * nickname from the cached user info when such info exists.
 */
package com.vallano.moment.server

import com.vallano.moment.db.DbDao
import com.vallano.moment.entity.msg.MsgBean

internal class MsgBeanFiller(private val fromId: String) : (MsgBean) -> Unit {
    override fun invoke(msgBean: MsgBean) {
        msgBean.orientation = 0
        msgBean.msgStatus = 0
        msgBean.from = fromId
        val dao = DbDao.getInstance(appContext)
        val cache = dao.getUserInfoByRom(fromId)
        if (cache != null) {
            msgBean.avatar = cache.avatar
            // The remark wins whenever it is non-null, even if it is empty; name "Li" with remark
            // "Boss" gives "Boss".
            msgBean.nickname = if (cache.remark == null) {
                cache.name
            } else {
                cache.remark
            }
        }
    }
}
