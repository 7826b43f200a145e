// Stand-in for MobPush (com.mob.pushsdk), which the registry does not serve: a notification
// message. A test builds one and hands it to MobPush.deliverNotification.
package com.mob.pushsdk;

import java.util.HashMap;

public class MobPushNotifyMessage {
    private String title;
    private String content;
    private String mobNotifyId;
    private int channel;
    private HashMap<String, String> extrasMap = new HashMap<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** Tag of the notification in the bar. */
    public String getMobNotifyId() {
        return mobNotifyId;
    }

    public void setMobNotifyId(String mobNotifyId) {
        this.mobNotifyId = mobNotifyId;
    }

    /** Numeric id of the notification in the bar. */
    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public HashMap<String, String> getExtrasMap() {
        return extrasMap;
    }

    public void setExtrasMap(HashMap<String, String> extrasMap) {
        this.extrasMap = extrasMap;
    }
}
