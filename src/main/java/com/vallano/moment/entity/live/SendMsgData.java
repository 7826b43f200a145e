package com.vallano.moment.entity.live;

import com.vallano.moment.entity.BaseResData;

/**
 * Response of send_room: the mid of the chat-room message just sent.
 */
public class SendMsgData extends BaseResData {

    private SendMsgBean data;

    public SendMsgBean getData() {
        return data;
    }

    public void setData(SendMsgBean data) {
        this.data = data;
    }

    public static class SendMsgBean {

        private String mid;

        public String getMid() {
            return mid;
        }

        public void setMid(String mid) {
            this.mid = mid;
        }
    }
}
