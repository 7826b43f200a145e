package com.vallano.moment.db;

import androidx.annotation.Keep;
import app.db.SerializableConverter;
import com.vallano.moment.entity.msg.MsgBean;

/**
 * A collected (favourite) message (COLLECTION_MSG_BEAN, one row per mid in key): the sender name,
 * the content type, the text for text messages (searched), when it was collected (seconds) and the
 * whole message, stored serialized.
 */
@Keep
public class CollectionMsgBean {

    private Long id;
    private String key;
    private String name;
    private String msgType;
    private String content;
    private long time;
    private MsgBean bean;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public MsgBean getBean() {
        return bean;
    }

    public void setBean(MsgBean bean) {
        this.bean = bean;
    }

    /**
     * Stores the message as serialized text.
     */
    public static class MsgBeanToken extends SerializableConverter<MsgBean> {

    }
}
