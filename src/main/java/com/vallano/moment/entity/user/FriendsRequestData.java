package com.vallano.moment.entity.user;

import com.vallano.moment.entity.BaseResData;
import java.util.List;

/**
 * Response with a list of users: friend requests, search results, join requests, contacts.
 */
public class FriendsRequestData extends BaseResData {

    private List<ExtUserBean> data;

    public List<ExtUserBean> getData() {
        return data;
    }

    public void setData(List<ExtUserBean> data) {
        this.data = data;
    }
}
