/*
 * Bean that carries one group between the network layer, the group table and screens; it only
 * holds values, with one getter and one setter per field and no checks or derived state.
 * Implementing Serializable lets a whole instance be written out. Every field type here is a
 * String, a primitive, a boxed Long or a List, so that works only if the List instances set here
 * are serializable themselves.
 */
package com.vallano.moment.db;

import java.io.Serializable;
import java.util.List;

/**
 * A group as the API returns it and as the GROUP_DETAILS_BEAN table keeps it (one row per gid).
 * role 1 = owner, 2 = manager; is_disturb, forbid_talk and agree_join are 0 or 1; add_friend is
 * "on" or "off". managerId is the comma-joined supervise_uid list and nearbyNoticeMid the last
 * group notice shown; both are kept locally. The voice-call lists and isSelected are not stored.
 */
public class GroupDetailsBean implements Serializable {

    /**
     * Fixed at 1 so instances serialized earlier still read back after compatible edits; changing
     * it makes old serialized data fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed local row id, null until assigned, and kept apart from gid.
     */
    private Long id;
    private String gid;
    private String groupname;
    private String avatar;
    /**
     * Primitive, so a missing value reads as 0, which matches neither documented role code.
     */
    private int role;
    private String groupnotice;
    private String user_remark;
    private String gaccount;
    /**
     * total and num are independent ints; nothing here keeps num within total.
     */
    private int total;
    private int num;
    private String name;
    private String remark;
    private String owner_uid;
    /**
     * The getter is named isIs_owner because its name is built from the field name is_owner.
     */
    private boolean is_owner;
    /**
     * is_disturb, forbid_talk and agree_join are ints rather than booleans, so nothing here limits
     * them to 0 or 1.
     */
    private int is_disturb;
    private int forbid_talk;
    /**
     * A String flag, so compare it with equals rather than ==; when never set it is null, which
     * matches neither "on" nor "off".
     */
    private String add_friend;
    private int agree_join;
    private int apply_count;
    /**
     * Kept as one String rather than a list; a reader must split it and handle null or empty
     * before use.
     */
    private String managerId;
    private String nearbyNoticeMid;
    /**
     * Lists start null, not empty, when never set; check for null before iterating.
     */
    private List<String> agoraList;
    private String agora_uid_token;
    private String agora_user_list;
    private List<String> voice_list;
    /**
     * Screen-only flag with accessors isSelected and setSelected; it is false on a new instance.
     */
    private boolean selected;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getGroupnotice() {
        return groupnotice;
    }

    public void setGroupnotice(String groupnotice) {
        this.groupnotice = groupnotice;
    }

    public String getUser_remark() {
        return user_remark;
    }

    public void setUser_remark(String user_remark) {
        this.user_remark = user_remark;
    }

    public String getGaccount() {
        return gaccount;
    }

    public void setGaccount(String gaccount) {
        this.gaccount = gaccount;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOwner_uid() {
        return owner_uid;
    }

    public void setOwner_uid(String owner_uid) {
        this.owner_uid = owner_uid;
    }

    public boolean isIs_owner() {
        return is_owner;
    }

    public void setIs_owner(boolean is_owner) {
        this.is_owner = is_owner;
    }

    public int getIs_disturb() {
        return is_disturb;
    }

    public void setIs_disturb(int is_disturb) {
        this.is_disturb = is_disturb;
    }

    public int getForbid_talk() {
        return forbid_talk;
    }

    public void setForbid_talk(int forbid_talk) {
        this.forbid_talk = forbid_talk;
    }

    public String getAdd_friend() {
        return add_friend;
    }

    public void setAdd_friend(String add_friend) {
        this.add_friend = add_friend;
    }

    public int getAgree_join() {
        return agree_join;
    }

    public void setAgree_join(int agree_join) {
        this.agree_join = agree_join;
    }

    public int getApply_count() {
        return apply_count;
    }

    public void setApply_count(int apply_count) {
        this.apply_count = apply_count;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getNearbyNoticeMid() {
        return nearbyNoticeMid;
    }

    public void setNearbyNoticeMid(String nearbyNoticeMid) {
        this.nearbyNoticeMid = nearbyNoticeMid;
    }

    public List<String> getAgoraList() {
        return agoraList;
    }

    public void setAgoraList(List<String> agoraList) {
        this.agoraList = agoraList;
    }

    public String getAgora_uid_token() {
        return agora_uid_token;
    }

    public void setAgora_uid_token(String agora_uid_token) {
        this.agora_uid_token = agora_uid_token;
    }

    public String getAgora_user_list() {
        return agora_user_list;
    }

    public void setAgora_user_list(String agora_user_list) {
        this.agora_user_list = agora_user_list;
    }

    public List<String> getVoice_list() {
        return voice_list;
    }

    public void setVoice_list(List<String> voice_list) {
        this.voice_list = voice_list;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
