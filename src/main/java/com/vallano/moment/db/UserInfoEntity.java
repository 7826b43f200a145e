/*
 * Stores one user's BaseUserBean with a Long id and a uid, through plain getters and setters. The
 * nested BaseUserBeanToken has an empty body and only binds SerializableConverter's type parameter
 * to BaseUserBean.
 */
package com.vallano.moment.db;

import androidx.annotation.Keep;

import app.db.SerializableConverter;

import com.vallano.moment.entity.user.BaseUserBean;

/**
 * @description:用户信息
 */
@Keep
public class UserInfoEntity {

    private Long id;

    //用户bean
    private BaseUserBean bean;

    /**
     * Public, so direct access and getUid or setUid share the same field.
     */
    public String uid;


    public UserInfoEntity() {
    }


    /**
     * Takes bean before uid. Swapping those two arguments will not compile, because their types
     * differ.
     */
    public UserInfoEntity(Long id, BaseUserBean bean, String uid) {
        this.id = id;
        this.bean = bean;
        this.uid = uid;
    }

    public BaseUserBean getBean() {
        return bean;
    }

    public Long getId() {
        return id;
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

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * 实现类继承
     */
    public static class BaseUserBeanToken extends SerializableConverter<BaseUserBean>{

    }
}
