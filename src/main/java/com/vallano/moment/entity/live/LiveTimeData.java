package com.vallano.moment.entity.live;

/**
 * One selectable day of the match list ("今天" for today).
 */
public class LiveTimeData {

    private String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
