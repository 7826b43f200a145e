package com.vallano.moment.entity.user;

import com.vallano.moment.entity.BaseResData;

/**
 * Response with one user's profile (login, register, get_user, friend info).
 */
public class UserInfoData extends BaseResData {

    private ExtUserBean data;

    public ExtUserBean getData() {
        return data;
    }

    public void setData(ExtUserBean data) {
        this.data = data;
    }
}
