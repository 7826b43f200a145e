/*
 * Wraps a member listing in one nested bean holding three lists of ExtUserBean and a count, read
 * as getData().getLists(), getData().getManager() and getData().getSupervise().
 */
package com.vallano.moment.entity.group;

import com.vallano.moment.entity.BaseResData;
import com.vallano.moment.entity.user.ExtUserBean;
import java.util.List;

/**
 * Response with every member of a group, with the owner (manager) and managers (supervise) listed
 * apart.
 */
public class AllGroupUserData extends BaseResData {

    private AllGroupUserBean data;

    public AllGroupUserBean getData() {
        return data;
    }

    public void setData(AllGroupUserBean data) {
        this.data = data;
    }

    public static class AllGroupUserBean {

        /**
         * The three lists are separate and each may be null; nothing here relates them or removes
         * entries that appear in more than one.
         */
        private List<ExtUserBean> lists;
        private List<ExtUserBean> manager;
        private List<ExtUserBean> supervise;
        /**
         * total is a plain int set independently of lists, so it need not equal lists.size().
         */
        private int total;

        public List<ExtUserBean> getLists() {
            return lists;
        }

        public void setLists(List<ExtUserBean> lists) {
            this.lists = lists;
        }

        public List<ExtUserBean> getManager() {
            return manager;
        }

        public void setManager(List<ExtUserBean> manager) {
            this.manager = manager;
        }

        public List<ExtUserBean> getSupervise() {
            return supervise;
        }

        public void setSupervise(List<ExtUserBean> supervise) {
            this.supervise = supervise;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }
}
