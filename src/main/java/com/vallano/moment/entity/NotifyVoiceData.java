/*
 * Holds a voice call invitation: channel, time, two token strings and the invited users. setUsers
 * keeps the raw users string and also derives usersList from it. usersList has no setter, so it
 * only changes when setUsers runs.
 */
package com.vallano.moment.entity;

import common.json.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @description:音频电话邀请通知
 */
public class NotifyVoiceData {

    private String channel; //频道标识
    private int time; //时间
    private String uid_token;
    private String user_token;
    private String users;   //用户uid
    /**
     * Null until setUsers is first called.
     */
    private List<String> usersList;

    public String getChannel() {
        return channel;
    }

    public int getTime() {
        return time;
    }

    public String getUid_token() {
        return uid_token;
    }

    public String getUser_token() {
        return user_token;
    }

    public String getUsers() {
        return users;
    }

    public List<String> getUsersList() {
        return usersList;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setUid_token(String uid_token) {
        this.uid_token = uid_token;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
    }

    /**
     * Strips every double quote, wraps the text in brackets unless it already contains [, and
     * passes the result to parseList. For example, "a","b" becomes [a,b], and ["a","b"] also
     * becomes [a,b].
     */
    public void setUsers(String users) {
        this.users = users;
        try {
            String usersStr = "";
            // Only checks for an opening bracket anywhere in the string, not that the string
            // starts with one.
            if(users.contains("[")) {
                usersStr = users.replace("\"", "");
            } else {
                usersStr = "["+users.replace("\"", "")+"]";
            }
            usersList = JsonUtil.parseList(usersStr, String.class);
        } catch (Exception e) {
            usersList = new ArrayList<>();
        }
    }
}
