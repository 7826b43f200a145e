/*
 * Carries one score update for the match named by match_id as plain fields with accessors and no
 * logic.
 */
package com.vallano.moment.entity.socket;

/**
 * Live-score push for one match; 0 or empty fields mean unchanged.
 */
public class SocketScoreBean {

    private String match_id;
    /**
     * Being ints, state and both scores start at 0 when not set, which the class rule reads as
     * unchanged. Example: a push with only away_score 2 leaves state and home_score at 0.
     */
    private int state;
    private int home_score;
    private int away_score;
    private String on_time;

    public String getMatch_id() {
        return match_id;
    }

    public void setMatch_id(String match_id) {
        this.match_id = match_id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getHome_score() {
        return home_score;
    }

    public void setHome_score(int home_score) {
        this.home_score = home_score;
    }

    public int getAway_score() {
        return away_score;
    }

    public void setAway_score(int away_score) {
        this.away_score = away_score;
    }

    public String getOn_time() {
        return on_time;
    }

    public void setOn_time(String on_time) {
        this.on_time = on_time;
    }
}
