/*
 * Response wrapper for the home message list. HomeAllData holds the RecentChatBean chats, a
 * setting string and the unread friend request count.
 */
package com.vallano.moment.entity;

import com.vallano.moment.entity.msg.RecentChatBean;

import java.util.List;

/**
 * @description:获取全部首页消息
 */
public class HomeAllMsgData  extends BaseResData {

    private HomeAllData data;

    public HomeAllData getData() {
        return data;
    }

    public void setData(HomeAllData data) {
        this.data = data;
    }


    public static class HomeAllData {


        /**
         * Stays null if never set, so iterating it without a check throws.
         */
        private List<RecentChatBean> chatting;  //聊天对象
        /**
         * Kept as a raw string, and nothing here parses it.
         */
        private String setting;
        /**
         * Primitive int, so a missing value reads as 0.
         */
        private int unread_friend_apply_count; //添加好友请求总未读数

        public List<RecentChatBean> getChatting() {
            return chatting;
        }

        public String getSetting() {
            return setting;
        }

        public int getUnread_friend_apply_count() {
            return unread_friend_apply_count;
        }

        public void setChatting(List<RecentChatBean> chatting) {
            this.chatting = chatting;
        }

        public void setSetting(String setting) {
            this.setting = setting;
        }

        public void setUnread_friend_apply_count(int unread_friend_apply_count) {
            this.unread_friend_apply_count = unread_friend_apply_count;
        }
    }
}
