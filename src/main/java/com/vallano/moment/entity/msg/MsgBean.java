/*
 * Carries one chat message through routes that must stay in step. The Parcel constructor and
 * writeToParcel copy all 42 instance fields in one fixed order. Serializable covers storage inside
 * serialized lists, and the getters and setters serve every other use. The fields are message data
 * (ids, sender, receiver, content, times), delivery state (orientation, msgStatus, read, audio and
 * file flags) and conversation and role flags. No method checks or links values, so every rule on
 * them rests with the callers.
 */
package com.vallano.moment.entity.msg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One chat message: from the API and the socket, stored in the MSG_BEAN table (key is type plus
 * peer id, e.g. "friend42" or "group7"), passed between screens as a Parcelable and inside
 * serialized lists. Times are seconds. orientation 1 = sent by this user, 0 = received; msgStatus
 * 0 = sent, 1 = sending, 2 = failed. roomId, room_id (chat-room messages) and the flags from play on
 * are not stored.
 */
public class MsgBean implements Parcelable, Serializable {

    /**
     * Fixed at 1 so copies already serialized into storage still deserialize after compatible
     * class changes. Changing it makes those stored copies fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so it can be null. The parcel code keeps that null by using writeValue and
     * readValue instead of writeLong and readLong.
     */
    private Long id;
    private String key;
    private String mid;
    private String type;
    private String from;
    private String to;
    private String from_name;
    private String from_name_remark;
    private String from_avatar;
    private String to_name;
    private String to_avatar;
    private String nickname;
    private String avatar;
    private String content;
    private String content_type;
    private String sub_type;
    private String remark;
    /**
     * timestamp and time are separate ints; nothing in this class keeps them equal or derives one
     * from the other.
     */
    private int timestamp;
    private int time;
    private int orientation;
    private int msgStatus;
    /**
     * Unlike orientation and msgStatus, verifyStatus has no range fixed anywhere in this class; it
     * is copied through the parcel as given.
     */
    private int verifyStatus;
    private String sendId;
    private String localAudioPath;
    private boolean isRead;
    private boolean voicePlay;
    /**
     * fileExist is a stored flag only; nothing here checks whether a file exists at
     * localAudioPath.
     */
    private boolean fileExist;
    /**
     * isAutoClean is an int, not a boolean, and is parcelled with writeInt, so this class does not
     * limit it to 0 and 1.
     */
    private int isAutoClean;
    private String uid;
    private String name;
    private String groupname;
    private int unread_count;
    private int is_disturb;
    /**
     * roomId and room_id are two independent fields. Setting one leaves the other unchanged, and
     * both are copied through the parcel.
     */
    private String roomId;
    private String room_id;
    private boolean play;
    private boolean checked;
    private boolean self;
    private boolean anchor;
    private boolean manager;
    private boolean customServer;
    private boolean assistant;

    public MsgBean() {
    }

    /**
     * Must read the fields in the order writeToParcel writes them, using the matching call for
     * each: readValue for id, readString for text, readInt for ints and readByte for flags. One
     * mismatch shifts every later field into the wrong slot.
     */
    protected MsgBean(Parcel in) {
        // readValue returns null when a null was written, so a missing id stays null instead of
        // becoming 0. The class loader argument lets Parcel resolve the value's class.
        id = (Long) in.readValue(Long.class.getClassLoader());
        key = in.readString();
        mid = in.readString();
        type = in.readString();
        from = in.readString();
        to = in.readString();
        from_name = in.readString();
        from_name_remark = in.readString();
        from_avatar = in.readString();
        to_name = in.readString();
        to_avatar = in.readString();
        nickname = in.readString();
        avatar = in.readString();
        content = in.readString();
        content_type = in.readString();
        sub_type = in.readString();
        remark = in.readString();
        timestamp = in.readInt();
        time = in.readInt();
        orientation = in.readInt();
        msgStatus = in.readInt();
        verifyStatus = in.readInt();
        sendId = in.readString();
        localAudioPath = in.readString();
        // Flags come back true for any nonzero byte, and writeToParcel only writes 1 or 0.
        // Example: isRead true is written as 1 and read back as 1 != 0, which is true.
        isRead = in.readByte() != 0;
        voicePlay = in.readByte() != 0;
        fileExist = in.readByte() != 0;
        isAutoClean = in.readInt();
        uid = in.readString();
        name = in.readString();
        groupname = in.readString();
        unread_count = in.readInt();
        is_disturb = in.readInt();
        roomId = in.readString();
        room_id = in.readString();
        play = in.readByte() != 0;
        checked = in.readByte() != 0;
        self = in.readByte() != 0;
        anchor = in.readByte() != 0;
        manager = in.readByte() != 0;
        customServer = in.readByte() != 0;
        assistant = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the value with its type ahead of the data, which is what lets readValue
        // restore a null id. writeLong takes a primitive, so unboxing a null id for it would throw
        // NullPointerException.
        dest.writeValue(id);
        dest.writeString(key);
        dest.writeString(mid);
        dest.writeString(type);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(from_name);
        dest.writeString(from_name_remark);
        dest.writeString(from_avatar);
        dest.writeString(to_name);
        dest.writeString(to_avatar);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeString(content);
        dest.writeString(content_type);
        dest.writeString(sub_type);
        dest.writeString(remark);
        dest.writeInt(timestamp);
        dest.writeInt(time);
        dest.writeInt(orientation);
        dest.writeInt(msgStatus);
        dest.writeInt(verifyStatus);
        dest.writeString(sendId);
        dest.writeString(localAudioPath);
        // Booleans are written as single bytes, 1 for true and 0 for false, to match the readByte
        // checks in the constructor.
        dest.writeByte((byte) (isRead ? 1 : 0));
        dest.writeByte((byte) (voicePlay ? 1 : 0));
        dest.writeByte((byte) (fileExist ? 1 : 0));
        dest.writeInt(isAutoClean);
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(groupname);
        dest.writeInt(unread_count);
        dest.writeInt(is_disturb);
        // A new field must be added here and in the Parcel constructor at the same position;
        // otherwise every field after that point decodes into the wrong slot.
        dest.writeString(roomId);
        dest.writeString(room_id);
        dest.writeByte((byte) (play ? 1 : 0));
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (self ? 1 : 0));
        dest.writeByte((byte) (anchor ? 1 : 0));
        dest.writeByte((byte) (manager ? 1 : 0));
        dest.writeByte((byte) (customServer ? 1 : 0));
        dest.writeByte((byte) (assistant ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild MsgBean instances from a Parcel and to
     * allocate MsgBean arrays.
     */
    public static final Creator<MsgBean> CREATOR = new Creator<MsgBean>() {
        @Override
        public MsgBean createFromParcel(Parcel in) {
            return new MsgBean(in);
        }

        @Override
        public MsgBean[] newArray(int size) {
            return new MsgBean[size];
        }
    };

    /**
     * May return null; assigning the result to a primitive long unboxes it and throws
     * NullPointerException when id is null.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom_name() {
        return from_name;
    }

    public void setFrom_name(String from_name) {
        this.from_name = from_name;
    }

    public String getFrom_name_remark() {
        return from_name_remark;
    }

    public void setFrom_name_remark(String from_name_remark) {
        this.from_name_remark = from_name_remark;
    }

    public String getFrom_avatar() {
        return from_avatar;
    }

    public void setFrom_avatar(String from_avatar) {
        this.from_avatar = from_avatar;
    }

    public String getTo_name() {
        return to_name;
    }

    public void setTo_name(String to_name) {
        this.to_name = to_name;
    }

    public String getTo_avatar() {
        return to_avatar;
    }

    public void setTo_avatar(String to_avatar) {
        this.to_avatar = to_avatar;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }

    public void setVerifyStatus(int verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    public String getSendId() {
        return sendId;
    }

    public void setSendId(String sendId) {
        this.sendId = sendId;
    }

    public String getLocalAudioPath() {
        return localAudioPath;
    }

    public void setLocalAudioPath(String localAudioPath) {
        this.localAudioPath = localAudioPath;
    }

    /**
     * The getter is named getIsRead, not isRead, so the property it exposes by JavaBeans naming is
     * isRead; callers rely on this exact name.
     */
    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isVoicePlay() {
        return voicePlay;
    }

    public void setVoicePlay(boolean voicePlay) {
        this.voicePlay = voicePlay;
    }

    public boolean isFileExist() {
        return fileExist;
    }

    public void setFileExist(boolean fileExist) {
        this.fileExist = fileExist;
    }

    public int getIsAutoClean() {
        return isAutoClean;
    }

    public void setIsAutoClean(int isAutoClean) {
        this.isAutoClean = isAutoClean;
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

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public int getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(int unread_count) {
        this.unread_count = unread_count;
    }

    public int getIs_disturb() {
        return is_disturb;
    }

    public void setIs_disturb(int is_disturb) {
        this.is_disturb = is_disturb;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    public boolean isAnchor() {
        return anchor;
    }

    public void setAnchor(boolean anchor) {
        this.anchor = anchor;
    }

    public boolean isManager() {
        return manager;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }

    public boolean isCustomServer() {
        return customServer;
    }

    public void setCustomServer(boolean customServer) {
        this.customServer = customServer;
    }

    public boolean isAssistant() {
        return assistant;
    }

    public void setAssistant(boolean assistant) {
        this.assistant = assistant;
    }
}
