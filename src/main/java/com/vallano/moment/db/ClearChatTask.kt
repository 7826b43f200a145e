/*
 * Re-syncs recent-chat rows after chat history is cleared. For each row it loads the first page of
 * remaining messages and deletes rows that have none. Otherwise it refreshes the preview, caps the
 * unread count at the page size and saves the row. After the loop it posts one clearMsg
 * FriendEvent.
 */
package com.vallano.moment.db

import android.text.TextUtils

import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.msg.RecentChatBean

import app.event.FriendEvent
import com.greendao.gen.RecentChatListTableDao
import org.greenrobot.eventbus.EventBus


/** 清理聊天数据  */
fun clearChatTask(clearFriends: List<RecentChatListTable>, dao: DbDao) {
    // 遍历所有被清空缓存的朋友
    for (cur in clearFriends) {
        val userId: String = cur.listId
        // Only page 0 is read, so unread counts are capped at that page's size rather than the
        // full history. A null page is treated as empty.
        val newMsgArr: List<MsgBean>? = dao.queryMsgPage(userId, 0)
        if (newMsgArr == null || newMsgArr.size == 0) { // 没有聊天消息，直接删除
            val delDao: RecentChatListTableDao? = dao.recentChatDao
            delDao?.deleteInTx(*arrayOf(cur))
            continue
        }
        val recentChatBean: RecentChatBean? = cur.bean
        // Rows with no bean are neither updated nor deleted.
        if (recentChatBean != null) {
            // The preview is replaced when type or content differs and the new message
            // isn't a notice.
            if ((recentChatBean.content_type != newMsgArr.get(0).content_type
                ||
                recentChatBean.content != newMsgArr.get(0).content)
                && newMsgArr.get(0).content_type != "notice"
            ) {
                // 当前保存的最近联系人内容与新的不一致，更新内容
                recentChatBean.content_type = newMsgArr.get(0).content_type
                recentChatBean.content = newMsgArr.get(0).content
                recentChatBean.setTimestamp(newMsgArr.get(0).timestamp)
                // Unread becomes the smaller of the stored count and the page size. For example,
                // 30 stored with 20 messages gives 20, and 5 stored gives 5.
                recentChatBean.setUnread_count(
                    if (recentChatBean.unread_count > newMsgArr.size) newMsgArr.size else recentChatBean.unread_count
                )
                if ("group" == recentChatBean.type) {
                    // 群聊时取发送者的显示名称：有备注时用备注，否则用名称
                    val senderName = if (newMsgArr.get(0).from_name == newMsgArr.get(0).nickname) {
                        if (!TextUtils.isEmpty(newMsgArr.get(0).from_name_remark)) newMsgArr.get(0).from_name_remark else newMsgArr.get(0).from_name
                    } else {
                        newMsgArr.get(0).nickname
                    }
                }
                // The flag is true only when the first message is a voice message that has not
                // been played.
                recentChatBean.setReadAudio(newMsgArr.get(0).content_type == "voice" && !newMsgArr.get(0).isVoicePlay)
            } else {
                // 一但未读相同，没有新消息
                if (recentChatBean.unread_count == newMsgArr.size) {
                    continue
                } else {
                    recentChatBean.setUnread_count(
                        if (recentChatBean.unread_count > newMsgArr.size) newMsgArr.size else recentChatBean.unread_count
                    )
                }
            }
            val updateDao: RecentChatListTableDao? = dao.recentChatDao
            updateDao?.update(cur)
        }
    }
    // Posted once after the loop, even when the list is empty.
    EventBus.getDefault().post(FriendEvent("clearMsg", null))
}
