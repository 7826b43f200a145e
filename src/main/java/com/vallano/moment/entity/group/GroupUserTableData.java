/*
 * Wraps the member rows one level down, so callers read getData().getLists(), and either step can
 * return null.
 */
package com.vallano.moment.entity.group;

import com.vallano.moment.db.GroupUserTable;
import com.vallano.moment.entity.BaseResData;
import java.util.List;

/**
 * Response with a group's members in the shape of GroupUserTable rows.
 */
public class GroupUserTableData extends BaseResData {

    private GroupUserTableBean data;

    public GroupUserTableBean getData() {
        return data;
    }

    public void setData(GroupUserTableBean data) {
        this.data = data;
    }

    /**
     * Its single list holds GroupUserTable rows, so entries can be handed as they are to code
     * expecting that type.
     */
    public static class GroupUserTableBean {

        private List<GroupUserTable> lists;

        public List<GroupUserTable> getLists() {
            return lists;
        }

        public void setLists(List<GroupUserTable> lists) {
            this.lists = lists;
        }
    }
}
