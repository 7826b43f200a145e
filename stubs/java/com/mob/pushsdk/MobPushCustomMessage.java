// Stand-in for MobPush (com.mob.pushsdk), which the registry does not serve: a pass-through
// (custom) message as handed to MobPushReceiver.onCustomMessageReceive.
package com.mob.pushsdk;

public class MobPushCustomMessage {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
