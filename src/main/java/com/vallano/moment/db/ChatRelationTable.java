/*
 * Plain holder for one chat's settings row, with accessors only; nothing here keeps isTop and
 * isDisturb at 0 or 1 or ties topTime to isTop, so callers set them together.
 */
package com.vallano.moment.db;

import androidx.annotation.Keep;

/**
 * Per-chat settings (CHAT_RELATION_TABLE, one row per chat key "friend<uid>" / "group<gid>"):
 * pinned (isTop 1, since topTime in milliseconds) and muted (isDisturb 1).
 */
@Keep
public class ChatRelationTable {

    /**
     * Boxed so it can be null before the row has an id; the other numeric fields are primitives
     * that start at 0.
     */
    private Long id;
    private String from;
    private int isTop;
    private int isDisturb;
    private long topTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public int getIsDisturb() {
        return isDisturb;
    }

    public void setIsDisturb(int isDisturb) {
        this.isDisturb = isDisturb;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }
}
