package com.vallano.moment.entity;

/**
 * Common part of every API response: code (200 = ok, 401 = logged out) and msg. Subclasses add their
 * own typed data.
 */
public class BaseResData {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
