/*
 * Holds one group member entry as a plain bean: a Long id, a key, a gidUid string, several name
 * and remark strings, avatar, uid and letter, plus state, a logout timestamp, an attached
 * ExtUserBean, and search and sort tags. Every field is reached only through a plain getter and
 * setter, with no logic between them. The eleven-argument constructor fills the first eleven
 * fields, and the rest keep their defaults until set. @Keep stops code shrinking from removing or
 * renaming the class and its members.
 */
package com.vallano.moment.db;

import androidx.annotation.Keep;

import com.vallano.moment.entity.user.ExtUserBean;

@Keep
public class GroupUserTable {


    /**
     * Boxed Long, so it can be null, for example after the no-argument constructor or when null is
     * passed in.
     */
    private Long id;

    private String key; //检索相关

    private String gidUid;

    private String nickname;
    private String user_remark;
    private String remark;

    private String avatar;
    private String uid;
    private String letter;
    private String name;
    private String remarks;


    /**
     * 状态
     */
    private String state;


    /**
     * Primitive int, so it reads 0 until setLogout_timestamp is called, because neither
     * constructor sets it.
     */
    private int logout_timestamp;

    //后台返回 - 个人信息
    private ExtUserBean user;

    //全局检索 标识
    private String searchTag;

    //排序字标识
    private String sortLetters;

    /**
     * Leaves every object field null and logout_timestamp at 0, so callers fill the fields through
     * the setters.
     */
    public GroupUserTable() {
    }

    /**
     * Each argument is assigned to the field of the same name. state, logout_timestamp, user,
     * searchTag and sortLetters are not parameters, so they stay null or 0.
     */
    public GroupUserTable(Long id, String key, String gidUid, String nickname,
            String user_remark, String remark, String avatar, String uid,
            String letter, String name, String remarks) {
        this.id = id;
        this.key = key;
        this.gidUid = gidUid;
        this.nickname = nickname;
        this.user_remark = user_remark;
        this.remark = remark;
        this.avatar = avatar;
        this.uid = uid;
        this.letter = letter;
        this.name = name;
        this.remarks = remarks;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getGidUid() {
        return gidUid;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getLetter() {
        return letter;
    }

    public int getLogout_timestamp() {
        return logout_timestamp;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getRemark() {
        return remark;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getSearchTag() {
        return searchTag;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public String getState() {
        return state;
    }

    public String getUid() {
        return uid;
    }

    public ExtUserBean getUser() {
        return user;
    }

    public String getUser_remark() {
        return user_remark;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setGidUid(String gidUid) {
        this.gidUid = gidUid;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public void setLogout_timestamp(int logout_timestamp) {
        this.logout_timestamp = logout_timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setSearchTag(String searchTag) {
        this.searchTag = searchTag;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUser(ExtUserBean user) {
        this.user = user;
    }

    public void setUser_remark(String user_remark) {
        this.user_remark = user_remark;
    }
}
