/*
 * Holds one friend entry as a Long id, a uid, a BaseUserBean and a mixName string, with plain
 * getters and setters and no logic.
 */
package com.vallano.moment.db;

import androidx.annotation.Keep;

import com.vallano.moment.entity.user.BaseUserBean;

/**
 * @description:用户好友信息表
 */
@Keep
public class UserFriendTable {

    private Long id;

    /**
     * Public field, so it can be read or written directly as well as through getUid and setUid,
     * and both reach the same value.
     */
    public String uid;

    //用户bean
    private BaseUserBean bean;

    private String mixName;


    public UserFriendTable() {
    }


    /**
     * Arguments come in the order id, uid, bean, mixName, unlike UserInfoEntity, whose constructor
     * takes bean before uid.
     */
    public UserFriendTable(Long id, String uid, BaseUserBean bean,
            String mixName) {
        this.id = id;
        this.uid = uid;
        this.bean = bean;
        this.mixName = mixName;
    }

    public BaseUserBean getBean() {
        return bean;
    }

    public Long getId() {
        return id;
    }

    public String getMixName() {
        return mixName;
    }

    public String getUid() {
        return uid;
    }


    public void setBean(BaseUserBean bean) {
        this.bean = bean;
    }


    public void setId(Long id) {
        this.id = id;
    }

    public void setMixName(String mixName) {
        this.mixName = mixName;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
