/*
 * Holds a group's muted members as a list nested one level down, so a reader goes through
 * getData() and then getList(); both stay null until their setters run.
 */
package com.vallano.moment.entity.user;

import com.vallano.moment.entity.BaseResData;
import java.util.List;

/**
 * Response with the muted members of a group.
 */
public class ForbiddenListData extends BaseResData {

    private ForbiddenBean data;

    public ForbiddenBean getData() {
        return data;
    }

    public void setData(ForbiddenBean data) {
        this.data = data;
    }

    public static class ForbiddenBean {

        private List<ExtUserBean> list;

        public List<ExtUserBean> getList() {
            return list;
        }

        public void setList(List<ExtUserBean> list) {
            this.list = list;
        }
    }
}
