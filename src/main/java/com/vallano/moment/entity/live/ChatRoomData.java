/*
 * Response wrapper whose nested bean holds three uid arrays and the message list; the list is also
 * named data, so callers read messages as getData().getData().
 */
package com.vallano.moment.entity.live;

import com.vallano.moment.entity.BaseResData;
import com.vallano.moment.entity.msg.MsgBean;
import java.util.List;

/**
 * Response of get_room_msg: a page of chat-room messages and the uids of the room's managers,
 * customer service and assistants.
 */
public class ChatRoomData extends BaseResData {

    private ChatRoomBean data;

    public ChatRoomBean getData() {
        return data;
    }

    public void setData(ChatRoomBean data) {
        this.data = data;
    }

    public static class ChatRoomBean {

        /**
         * Arrays, not lists: a membership test needs a loop or Arrays.asList, and each array may
         * be null when absent from the response.
         */
        private String[] manage;
        private String[] service;
        private String[] assistant;
        /**
         * Null when the page is absent; an empty list and a null one need separate checks before
         * use.
         */
        private List<MsgBean> data;

        public String[] getManage() {
            return manage;
        }

        public void setManage(String[] manage) {
            this.manage = manage;
        }

        public String[] getService() {
            return service;
        }

        public void setService(String[] service) {
            this.service = service;
        }

        public String[] getAssistant() {
            return assistant;
        }

        public void setAssistant(String[] assistant) {
            this.assistant = assistant;
        }

        public List<MsgBean> getData() {
            return data;
        }

        public void setData(List<MsgBean> data) {
            this.data = data;
        }
    }
}
