package com.vallano.moment.db;

import androidx.annotation.Keep;

/**
 * A user seen in any chat (USER_TABLE, one row per uid): the name shown, the name the user chose
 * (originalName), the avatar and this account's remark for them. DbDao keeps the whole table in
 * memory as well.
 */
@Keep
public class UserTable {

    private Long id;
    private String uid;
    private String name;
    private String originalName;
    private String avatar;
    private String remark;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
