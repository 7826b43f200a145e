package com.vallano.moment.entity.socket;

/**
 * One frame of the real-time channel: event name, channel ("presence-<uid>", "group-<gid>", ...)
 * and its data as JSON text.
 */
public class SocketData {

    private String event;
    private String channel;
    private String data;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
