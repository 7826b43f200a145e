package com.vallano.moment.entity;

/**
 * Whether the viewer may manage (recall, delete) others' messages in a chat room.
 */
public class AdminBean {

    private boolean admin;

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
