/*
 * Holds one voice-call invitation as four plain fields with accessors and no checks. time is a
 * long, and the invited uids are kept as a list of strings.
 */
package com.vallano.moment.entity.socket;

import java.util.List;

/**
 * A voice-call invitation: when it was made (seconds), the invited uids and the caller's token.
 */
public class AgoreBean {

    private String channel;
    private long time;
    /**
     * The list is stored and returned by reference, so later changes to the list passed to setUser
     * show through this bean.
     */
    private List<String> user;
    private String uid_token;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<String> getUser() {
        return user;
    }

    public void setUser(List<String> user) {
        this.user = user;
    }

    public String getUid_token() {
        return uid_token;
    }

    public void setUid_token(String uid_token) {
        this.uid_token = uid_token;
    }
}
