/*
 * Holds the result of one offline sync as five independent lists inside OffLineBean: full MsgBean
 * messages and four event kinds as SocketEventBean records. Nothing here initialises, links or
 * orders the lists, so data and each list may be null when the response did not set them.
 */
package com.vallano.moment.entity.msg;

import com.vallano.moment.entity.BaseResData;
import com.vallano.moment.entity.socket.SocketEventBean;
import java.util.List;

/**
 * Response of the offline sync: messages missed while away, plus revoked messages, deleted group
 * messages, friend requests (uid) and read receipts (from, mid).
 */
public class OffLineData extends BaseResData {

    private OffLineBean data;

    public OffLineBean getData() {
        return data;
    }

    public void setData(OffLineBean data) {
        this.data = data;
    }

    public static class OffLineBean {

        private List<MsgBean> msg;
        /**
         * All four event lists reuse SocketEventBean, so the list an entry sits in is the only
         * record of what kind of event it is; moving an entry to another list changes its meaning.
         */
        private List<SocketEventBean> revoke;
        private List<SocketEventBean> group_del_msg;
        private List<SocketEventBean> apply;
        private List<SocketEventBean> read;

        public List<MsgBean> getMsg() {
            return msg;
        }

        public void setMsg(List<MsgBean> msg) {
            this.msg = msg;
        }

        public List<SocketEventBean> getRevoke() {
            return revoke;
        }

        public void setRevoke(List<SocketEventBean> revoke) {
            this.revoke = revoke;
        }

        public List<SocketEventBean> getGroup_del_msg() {
            return group_del_msg;
        }

        public void setGroup_del_msg(List<SocketEventBean> group_del_msg) {
            this.group_del_msg = group_del_msg;
        }

        public List<SocketEventBean> getApply() {
            return apply;
        }

        public void setApply(List<SocketEventBean> apply) {
            this.apply = apply;
        }

        public List<SocketEventBean> getRead() {
            return read;
        }

        public void setRead(List<SocketEventBean> read) {
            this.read = read;
        }
    }
}
