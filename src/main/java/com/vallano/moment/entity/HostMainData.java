/*
 * Holds two address strings, android_api and android_ws, with plain accessors and no logic.
 */
package com.vallano.moment.entity;

public class HostMainData {

    private String android_api; //app地址
    private String android_ws; //公聊地址

    public String getAndroid_api() {
        return android_api;
    }

    public String getAndroid_ws() {
        return android_ws;
    }

    public void setAndroid_api(String android_api) {
        this.android_api = android_api;
    }

    public void setAndroid_ws(String android_ws) {
        this.android_ws = android_ws;
    }
}
