/*
 * Describes one row of the recent-chat list as a mutable Serializable record; unlike MsgBean it
 * has no Parcelable support. Its fields cover the conversation identity (id, type), message fields
 * (mid, fromUserName, content, content_type, sub_type, timestamp), list state (unread_count,
 * is_top with topTime, is_disturb, isOnline, readAudio, remind) and selection flags. Every method
 * is a plain accessor, so every rule on the values rests with callers.
 */
package com.vallano.moment.entity.msg;

import java.io.Serializable;

/**
 * One conversation of the recent-chat list (from the API's chatting list, stored serialized in
 * RecentChatListTable). id is the peer uid or group gid; type "friend" or "group"; timestamp in
 * seconds, topTime in milliseconds; is_top, is_disturb and isOnline are 0 or 1.
 */
public class RecentChatBean implements Serializable {

    /**
     * Fixed at 1 so stored serialized rows still deserialize after compatible class changes;
     * changing it makes existing stored copies fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String mid;
    private String name;
    private String nickname;
    private String avatar;
    private String remark;
    private String fromUserName;
    private String content;
    private String content_type;
    private String sub_type;
    /**
     * timestamp is an int in seconds while topTime is a long in milliseconds, so comparing them
     * needs a factor of 1000. Example: timestamp 1,700,000,000 corresponds to topTime
     * 1,700,000,000,000.
     */
    private int timestamp;
    private int unread_count;
    /**
     * Setting is_top does not touch topTime; each changes only through its own setter, so an
     * unpinned row keeps its old topTime.
     */
    private int is_top;
    /**
     * A long because millisecond values exceed the int range. For example, 1,700,000,000,000 is
     * far above Integer.MAX_VALUE, which is 2,147,483,647.
     */
    private long topTime;
    private int is_disturb;
    /**
     * isOnline is an int, 0 or 1, while readAudio and remind are booleans. The getters for those
     * two are getReadAudio and getRemind rather than is-prefixed names.
     */
    private int isOnline;
    private boolean readAudio;
    private boolean remind;
    private String letter;
    private boolean selected;
    /**
     * selected and checked are separate flags with their own setters; neither clears the other,
     * and both are written out when the object is serialized.
     */
    private boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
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

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getSub_type() {
        return sub_type;
    }

    public void setSub_type(String sub_type) {
        this.sub_type = sub_type;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(int unread_count) {
        this.unread_count = unread_count;
    }

    public int getIs_top() {
        return is_top;
    }

    public void setIs_top(int is_top) {
        this.is_top = is_top;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public int getIs_disturb() {
        return is_disturb;
    }

    public void setIs_disturb(int is_disturb) {
        this.is_disturb = is_disturb;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public boolean getReadAudio() {
        return readAudio;
    }

    public void setReadAudio(boolean readAudio) {
        this.readAudio = readAudio;
    }

    public boolean getRemind() {
        return remind;
    }

    public void setRemind(boolean remind) {
        this.remind = remind;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
