package com.vallano.moment.entity.socket;

import java.io.Serializable;

/**
 * Payload of a friend, group or revoke event from the socket or the offline sync. key is built by
 * the receiver (type plus peer id).
 */
public class SocketEventBean implements Serializable {

    private String type;
    private String id;
    private String uid;
    private String gid;
    private String mid;
    private String from;
    private String key;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
