/*
 * Response wrapper for one room view: data holds a LiveDetailsDataBean, whose detail is a
 * LiveDetailsBean and whose more is a list of TVUser. Both nested classes are static and declared
 * side by side, so LiveDetailsBean can be built or reused without the wrapper. Callers reach the
 * fields as getData().getDetail() and getData().getMore(), checking each step for null.
 */
package com.vallano.moment.entity.live;

import com.vallano.moment.entity.BaseResData;
import java.util.List;

/**
 * Response of a live room's details: the anchor's room (detail) and the other anchors of the same
 * match (more). state: 0 not started, -1 ended; start_time_int in seconds; is_friend 0 or 1.
 */
public class LiveDetailsData extends BaseResData {

    private LiveDetailsDataBean data;

    public LiveDetailsDataBean getData() {
        return data;
    }

    public void setData(LiveDetailsDataBean data) {
        this.data = data;
    }

    /**
     * Only pairs the detail bean with the list; it holds no logic.
     */
    public static class LiveDetailsDataBean {

        private LiveDetailsBean detail;
        /**
         * May be null or empty; nothing here compares these entries with detail.
         */
        private List<TVUser> more;

        public LiveDetailsBean getDetail() {
            return detail;
        }

        public void setDetail(LiveDetailsBean detail) {
            this.detail = detail;
        }

        public List<TVUser> getMore() {
            return more;
        }

        public void setMore(List<TVUser> more) {
            this.more = more;
        }
    }

    public static class LiveDetailsBean {

        private String uid;
        private String room_id;
        /**
         * url and screen_url are separate strings; nothing here picks between them.
         */
        private String url;
        private String screen_url;
        /**
         * A primitive int, so a response without state reads as 0 and cannot be told apart from a
         * 0 that was sent.
         */
        private int state;
        private String username;
        private String face;
        /**
         * A long; if the value is in seconds, multiply by 1000 before comparing with
         * System.currentTimeMillis or building a java.util.Date, e.g. 1,700,000,000 s becomes
         * 1,700,000,000,000 ms.
         */
        private long start_time_int;
        /**
         * is_friend is an int, not a boolean; nothing here limits it to 0 or 1.
         */
        private int is_friend;
        /**
         * viewer is a String, so a count must be parsed before arithmetic; Integer.parseInt on
         * null or on text throws NumberFormatException.
         */
        private String viewer;
        /**
         * Team and league names are kept as received, with no trimming or fallback.
         */
        private String home_team_zh;
        private String away_team_zh;
        private String league_name_zh;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getRoom_id() {
            return room_id;
        }

        public void setRoom_id(String room_id) {
            this.room_id = room_id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getScreen_url() {
            return screen_url;
        }

        public void setScreen_url(String screen_url) {
            this.screen_url = screen_url;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getFace() {
            return face;
        }

        public void setFace(String face) {
            this.face = face;
        }

        public long getStart_time_int() {
            return start_time_int;
        }

        public void setStart_time_int(long start_time_int) {
            this.start_time_int = start_time_int;
        }

        public int getIs_friend() {
            return is_friend;
        }

        public void setIs_friend(int is_friend) {
            this.is_friend = is_friend;
        }

        public String getViewer() {
            return viewer;
        }

        public void setViewer(String viewer) {
            this.viewer = viewer;
        }

        public String getHome_team_zh() {
            return home_team_zh;
        }

        public void setHome_team_zh(String home_team_zh) {
            this.home_team_zh = home_team_zh;
        }

        public String getAway_team_zh() {
            return away_team_zh;
        }

        public void setAway_team_zh(String away_team_zh) {
            this.away_team_zh = away_team_zh;
        }

        public String getLeague_name_zh() {
            return league_name_zh;
        }

        public void setLeague_name_zh(String league_name_zh) {
            this.league_name_zh = league_name_zh;
        }
    }
}
