/*
 * Response wrapper for group creation whose data field holds a GroupDetailsBean.
 */
package com.vallano.moment.entity;

import com.vallano.moment.db.GroupDetailsBean;

/**
 * 创建群
 */
public class CreateGroupData extends BaseResData {

    private GroupDetailsBean data;

    public GroupDetailsBean getData() {
        return data;
    }

    public void setData(GroupDetailsBean data) {
        this.data = data;
    }
}
