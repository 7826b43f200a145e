/*
 * Response wrapper for the match schedule with three nested static types: LiveListBean holds the
 * day list and a list of LiveMatchEntity, each LiveMatchEntity pairs a date string with its
 * LiveBean matches, and each LiveBean carries one match and its anchors as TVUser entries. A
 * caller walks getData().getMatch_list(), then each entity's getList(), then each match's
 * getAnchor(), checking for null at each level. The types only hold values; nothing groups matches
 * by date or links date_list to match_list.
 */
package com.vallano.moment.entity.live;

import com.vallano.moment.entity.BaseResData;
import java.util.ArrayList;
import java.util.List;

/**
 * Response of get_match_lists: the selectable days and, per day, its matches. tournament_type "1"
 * is football and "2" basketball.
 */
public class LiveListData extends BaseResData {

    private LiveListBean data;

    public LiveListBean getData() {
        return data;
    }

    public void setData(LiveListBean data) {
        this.data = data;
    }

    public static class LiveListBean {

        /**
         * Declared as ArrayList rather than List, so a setter call must pass an ArrayList and the
         * getter hands back that concrete type.
         */
        private ArrayList<LiveTimeData> date_list;
        /**
         * Sized and ordered independently of date_list; a day in one need not have an entry in the
         * other.
         */
        private List<LiveMatchEntity> match_list;

        public ArrayList<LiveTimeData> getDate_list() {
            return date_list;
        }

        public void setDate_list(ArrayList<LiveTimeData> date_list) {
            this.date_list = date_list;
        }

        public List<LiveMatchEntity> getMatch_list() {
            return match_list;
        }

        public void setMatch_list(List<LiveMatchEntity> match_list) {
            this.match_list = match_list;
        }
    }

    public static class LiveMatchEntity {

        private String date;
        private List<LiveBean> list;

        /**
         * The empty constructor leaves date and list null; the two-argument one stores the given
         * list reference as is, so later changes to that list show through getList().
         */
        public LiveMatchEntity() {
        }

        public LiveMatchEntity(String date, List<LiveBean> list) {
            this.date = date;
            this.list = list;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public List<LiveBean> getList() {
            return list;
        }

        public void setList(List<LiveBean> list) {
            this.list = list;
        }
    }

    public static class LiveBean {

        private String tournament_id;
        /**
         * A String code, so compare it with equals: "1".equals(getTournament_type()) stays false
         * rather than throwing when the field is null.
         */
        private String tournament_type;
        /**
         * Primitive int; a missing state reads as 0.
         */
        private int state;
        /**
         * start_time and on_time are strings kept as received; any time arithmetic needs parsing
         * first.
         */
        private String start_time;
        private String on_time;
        private String home_team_zh;
        private String away_team_zh;
        private String home_logo;
        private String away_logo;
        /**
         * Scores are ints and default to 0, so an unset score and a 0–0 score look the same here.
         */
        private int home_score;
        private int away_score;
        private String league_id;
        private String league_name_zh;
        /**
         * May be null or empty when a match has no anchors listed; check before iterating.
         */
        private List<TVUser> anchor;

        public String getTournament_id() {
            return tournament_id;
        }

        public void setTournament_id(String tournament_id) {
            this.tournament_id = tournament_id;
        }

        public String getTournament_type() {
            return tournament_type;
        }

        public void setTournament_type(String tournament_type) {
            this.tournament_type = tournament_type;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getStart_time() {
            return start_time;
        }

        public void setStart_time(String start_time) {
            this.start_time = start_time;
        }

        public String getOn_time() {
            return on_time;
        }

        public void setOn_time(String on_time) {
            this.on_time = on_time;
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

        public String getHome_logo() {
            return home_logo;
        }

        public void setHome_logo(String home_logo) {
            this.home_logo = home_logo;
        }

        public String getAway_logo() {
            return away_logo;
        }

        public void setAway_logo(String away_logo) {
            this.away_logo = away_logo;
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

        public String getLeague_id() {
            return league_id;
        }

        public void setLeague_id(String league_id) {
            this.league_id = league_id;
        }

        public String getLeague_name_zh() {
            return league_name_zh;
        }

        public void setLeague_name_zh(String league_name_zh) {
            this.league_name_zh = league_name_zh;
        }

        public List<TVUser> getAnchor() {
            return anchor;
        }

        public void setAnchor(List<TVUser> anchor) {
            this.anchor = anchor;
        }
    }
}
