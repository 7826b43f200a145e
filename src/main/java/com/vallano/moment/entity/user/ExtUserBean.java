/*
 * Extends BaseUserBean with profile, permission, upload and request fields, so one object can be
 * filled from several kinds of response and cached along with its base fields. It inherits
 * Serializable from the base and declares no serialVersionUID of its own. Every member is a plain
 * accessor with no checks or derived values.
 */
package com.vallano.moment.entity.user;

/**
 * A user as profile, group member or friend request; also the cached own profile ("userCache").
 */
public class ExtUserBean extends BaseUserBean {

    /**
     * name, remarks and user_remark sit beside the inherited nickname and remark. Nothing here
     * picks one of them for display or keeps them in step.
     */
    private String name;
    private String remarks;
    private String user_remark;
    /**
     * token sits in the same Serializable object as the profile fields, so it is written out with
     * the rest wherever this bean is serialized or cached.
     */
    private String token;
    private String sign;
    private String phone;
    /**
     * role, is_assistant, country_type, identity and resource are raw ints; this class fixes no
     * range or meaning for any of them.
     */
    private int role;
    private int is_assistant;
    private int country_type;
    private String qiniu_url_1;
    private String qiniu_url_2;
    private int identity;
    private int resource;
    private String operation;
    private String nid;
    private String msg;
    /**
     * timestamp is separate from the inherited logout_timestamp; both are ints, and neither is
     * derived from the other.
     */
    private int timestamp;
    /**
     * The accessor pair keeps the field name, giving isIs_friend and setIs_friend; callers must
     * use these exact names.
     */
    private boolean is_friend;
    private boolean groupMenu;
    /**
     * selected and groupMenu live beside the inherited checked flag. Each has its own setter, and
     * none resets another.
     */
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getUser_remark() {
        return user_remark;
    }

    public void setUser_remark(String user_remark) {
        this.user_remark = user_remark;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getIs_assistant() {
        return is_assistant;
    }

    public void setIs_assistant(int is_assistant) {
        this.is_assistant = is_assistant;
    }

    public int getCountry_type() {
        return country_type;
    }

    public void setCountry_type(int country_type) {
        this.country_type = country_type;
    }

    public String getQiniu_url_1() {
        return qiniu_url_1;
    }

    public void setQiniu_url_1(String qiniu_url_1) {
        this.qiniu_url_1 = qiniu_url_1;
    }

    public String getQiniu_url_2() {
        return qiniu_url_2;
    }

    public void setQiniu_url_2(String qiniu_url_2) {
        this.qiniu_url_2 = qiniu_url_2;
    }

    public int getIdentity() {
        return identity;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public int getResource() {
        return resource;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isGroupMenu() {
        return groupMenu;
    }

    public void setGroupMenu(boolean groupMenu) {
        this.groupMenu = groupMenu;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isIs_friend() {
        return is_friend;
    }

    public void setIs_friend(boolean is_friend) {
        this.is_friend = is_friend;
    }
}
