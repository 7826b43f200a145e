/*
 * Response wrapper whose single nested bean groups a GroupDetailsBean, a MsgBean and member data;
 * callers reach each through getData() and then the bean's getters.
 */
package com.vallano.moment.entity.group;

import com.vallano.moment.db.GroupDetailsBean;
import com.vallano.moment.entity.BaseResData;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.entity.user.ExtUserBean;
import java.util.List;

/**
 * Response of detail_group: the group, its owner (manager_uid) and managers (supervise_uid), the
 * first members, the member count and the latest group notice.
 */
public class GroupInfoData extends BaseResData {

    private GroupInfoBean data;

    public GroupInfoBean getData() {
        return data;
    }

    public void setData(GroupInfoBean data) {
        this.data = data;
    }

    public static class GroupInfoBean {

        /**
         * Uses the same GroupDetailsBean type as the group list response, so one instance can
         * serve both paths.
         */
        private GroupDetailsBean group;
        private MsgBean noticeBean;
        /**
         * is_owner here sits beside a field of the same name inside group; nothing here keeps the
         * two equal.
         */
        private boolean is_owner;
        /**
         * manager_uid is one String while supervise_uid is a List, so to store managers as one
         * String, as GroupDetailsBean.managerId does, a caller must join the list itself; a null
         * or empty list gives nothing to join.
         */
        private String manager_uid;
        private List<String> supervise_uid;
        /**
         * total is set on its own and need not equal members.size().
         */
        private int total;
        private List<ExtUserBean> members;

        public GroupDetailsBean getGroup() {
            return group;
        }

        public void setGroup(GroupDetailsBean group) {
            this.group = group;
        }

        public MsgBean getNoticeBean() {
            return noticeBean;
        }

        public void setNoticeBean(MsgBean noticeBean) {
            this.noticeBean = noticeBean;
        }

        public boolean isIs_owner() {
            return is_owner;
        }

        public void setIs_owner(boolean is_owner) {
            this.is_owner = is_owner;
        }

        public String getManager_uid() {
            return manager_uid;
        }

        public void setManager_uid(String manager_uid) {
            this.manager_uid = manager_uid;
        }

        public List<String> getSupervise_uid() {
            return supervise_uid;
        }

        public void setSupervise_uid(List<String> supervise_uid) {
            this.supervise_uid = supervise_uid;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public List<ExtUserBean> getMembers() {
            return members;
        }

        public void setMembers(List<ExtUserBean> members) {
            this.members = members;
        }
    }
}
