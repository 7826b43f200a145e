/*
 * Response whose data is a plain list of GroupDetailsBean, the same bean GroupInfoData nests, and
 * is null when unset.
 */
package com.vallano.moment.entity.group;

import com.vallano.moment.db.GroupDetailsBean;
import com.vallano.moment.entity.BaseResData;
import java.util.List;

/**
 * Response with the groups this user is in.
 */
public class GroupListData extends BaseResData {

    private List<GroupDetailsBean> data;

    public List<GroupDetailsBean> getData() {
        return data;
    }

    public void setData(List<GroupDetailsBean> data) {
        this.data = data;
    }
}
