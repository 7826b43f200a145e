/*
 * Holds one user record as a mutable Serializable base class. ExtUserBean extends it, so these
 * fields travel inside every extended user object as well. All members are plain accessors with no
 * checks.
 */
package com.vallano.moment.entity.user;

import java.io.Serializable;

/**
 * A friend or user as the API returns it; stored serialized in UserFriendTable and UserInfoEntity.
 */
public class BaseUserBean implements Serializable {

    /**
     * Fixed at 1 so copies already stored keep deserializing after compatible changes; changing it
     * makes those stored copies fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String uid;
    private String username;
    private String nickname;
    private String remark;
    private String avatar;
    /**
     * state is a String while logout_timestamp is an int; no code here ties one to the other or
     * limits their values.
     */
    private String state;
    private int logout_timestamp;
    private String letter;
    /**
     * checked is not transient, so it is part of the serialized form; a flag set before storing
     * comes back when the record is read.
     */
    private boolean checked;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getLogout_timestamp() {
        return logout_timestamp;
    }

    public void setLogout_timestamp(int logout_timestamp) {
        this.logout_timestamp = logout_timestamp;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
