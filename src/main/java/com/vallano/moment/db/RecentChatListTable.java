/*
 * Pairs a RecentChatBean with a Long id, a listId string and an updateTime long, all through plain
 * getters and setters. The nested RecentChatBeanToken has an empty body and only fixes
 * SerializableConverter's type parameter to RecentChatBean, giving a concrete class for that type.
 */
package com.vallano.moment.db;

import androidx.annotation.Keep;

import app.db.SerializableConverter;

import com.vallano.moment.entity.msg.RecentChatBean;

@Keep
public class RecentChatListTable {

    private Long id;

    private String listId;

    /**
     * The constructor and the setter store the reference passed in as it is.
     */
    private RecentChatBean bean;

    //更新时间戳
    private long updateTime;

    /**
     * updateTime stays 0 and the other fields stay null until they are set.
     */
    public RecentChatListTable() {
    }

    public RecentChatListTable(Long id, String listId, RecentChatBean bean,
            long updateTime) {
        this.id = id;
        this.listId = listId;
        this.bean = bean;
        this.updateTime = updateTime;
    }

    public RecentChatBean getBean() {
        return bean;
    }

    public Long getId() {
        return id;
    }

    public String getListId() {
        return listId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setBean(RecentChatBean bean) {
        this.bean = bean;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * 实现类继承
     */
    public static class  RecentChatBeanToken extends SerializableConverter<RecentChatBean>{

    }
}
