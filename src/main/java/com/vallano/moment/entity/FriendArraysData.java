/*
 * Turns a JSON object that groups users under index letters into one flat list of ExtUserBean. The
 * outer class only holds a FriendsLetterData, and all the work happens when
 * FriendsLetterData.setData receives the raw JSONObject. That setter keeps the object and then
 * appends the users found under keys A to Z and then #, in that fixed order. As a result, getList
 * reflects every setData call made so far.
 */
package com.vallano.moment.entity;

import com.alibaba.fastjson.JSONObject;
import com.vallano.moment.entity.user.ExtUserBean;

import common.json.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the response wrappers beside it, this class does not extend BaseResData.
 */
public class FriendArraysData {

    private FriendsLetterData data;

    public FriendsLetterData getData() {
        return data;
    }

    public void setData(FriendsLetterData data) {
        this.data = data;
    }

    public static class FriendsLetterData{
        /**
         * Raw grouped object, kept as received even though its users are also copied into list.
         */
        private JSONObject data;
        /**
         * Starts empty rather than null, so getList returns a usable list before any setData call.
         */
        private List<ExtUserBean> list = new ArrayList<>();

        public JSONObject getData() {
            return data;
        }

        public List<ExtUserBean> getList() {
            return list;
        }

        /**
         * The list is never cleared here, so calling setData twice with the same object adds every
         * user twice.
         */
        public void setData(JSONObject data) {
            this.data = data;
            // A null argument is stored but adds nothing, leaving the list as it was.
            if(data!=null){
                // One try covers all the letters. If parsing or adding fails at key C, for
                // example, the users already added from A and B stay, nothing from C onward is
                // added, and the exception is discarded.
                try {
                    // Order follows these checks, not the JSON key order: for {"B":[u1],"A":[u2]}
                    // the list becomes u2 then u1. Keys other than A to Z and # are ignored,
                    // including lowercase letters.
                    if(data.containsKey("A")){
                        // getString gives the value under the key as text, and parseList turns
                        // that text into the ExtUserBean list that is appended.
                        list.addAll(JsonUtil.parseList(data.getString("A"),ExtUserBean.class));

                    }
                    if(data.containsKey("B")){
                        list.addAll(JsonUtil.parseList(data.getString("B"),ExtUserBean.class));

                    }
                    if(data.containsKey("C")){
                        list.addAll(JsonUtil.parseList(data.getString("C"),ExtUserBean.class));

                    }
                    if(data.containsKey("D")){
                        list.addAll(JsonUtil.parseList(data.getString("D"),ExtUserBean.class));

                    }
                    if(data.containsKey("E")){
                        list.addAll(JsonUtil.parseList(data.getString("E"),ExtUserBean.class));

                    }
                    if(data.containsKey("F")){
                        list.addAll(JsonUtil.parseList(data.getString("F"),ExtUserBean.class));

                    }
                    if(data.containsKey("G")){
                        list.addAll(JsonUtil.parseList(data.getString("G"),ExtUserBean.class));

                    }
                    if(data.containsKey("H")){
                        list.addAll(JsonUtil.parseList(data.getString("H"),ExtUserBean.class));

                    }
                    if(data.containsKey("I")){
                        list.addAll(JsonUtil.parseList(data.getString("I"),ExtUserBean.class));
                    }
                    if(data.containsKey("J")){
                        list.addAll(JsonUtil.parseList(data.getString("J"),ExtUserBean.class));

                    }
                    if(data.containsKey("K")){
                        list.addAll(JsonUtil.parseList(data.getString("K"),ExtUserBean.class));

                    }
                    if(data.containsKey("L")){
                        list.addAll(JsonUtil.parseList(data.getString("L"),ExtUserBean.class));

                    }
                    if(data.containsKey("M")){
                        list.addAll(JsonUtil.parseList(data.getString("M"),ExtUserBean.class));

                    }
                    if(data.containsKey("N")){
                        list.addAll(JsonUtil.parseList(data.getString("N"),ExtUserBean.class));
                    }
                    if(data.containsKey("O")){
                        list.addAll(JsonUtil.parseList(data.getString("O"),ExtUserBean.class));

                    }
                    if(data.containsKey("P")){
                        list.addAll(JsonUtil.parseList(data.getString("P"),ExtUserBean.class));

                    }
                    if(data.containsKey("Q")){
                        list.addAll(JsonUtil.parseList(data.getString("Q"),ExtUserBean.class));

                    }
                    if(data.containsKey("R")){
                        list.addAll(JsonUtil.parseList(data.getString("R"),ExtUserBean.class));

                    }
                    if(data.containsKey("S")){
                        list.addAll(JsonUtil.parseList(data.getString("S"),ExtUserBean.class));
                    }
                    if(data.containsKey("T")){
                        list.addAll(JsonUtil.parseList(data.getString("T"),ExtUserBean.class));

                    }
                    if(data.containsKey("U")){
                        list.addAll(JsonUtil.parseList(data.getString("U"),ExtUserBean.class));

                    }
                    if(data.containsKey("V")){
                        list.addAll(JsonUtil.parseList(data.getString("V"),ExtUserBean.class));

                    }
                    if(data.containsKey("W")){
                        list.addAll(JsonUtil.parseList(data.getString("W"),ExtUserBean.class));

                    }
                    if(data.containsKey("X")){
                        list.addAll(JsonUtil.parseList(data.getString("X"),ExtUserBean.class));
                    }
                    if(data.containsKey("Y")){
                        list.addAll(JsonUtil.parseList(data.getString("Y"),ExtUserBean.class));

                    }
                    if(data.containsKey("Z")){
                        list.addAll(JsonUtil.parseList(data.getString("Z"),ExtUserBean.class));

                    }
                    // The # group is checked last, so its users follow every lettered group.
                    if(data.containsKey("#")){
                        list.addAll(JsonUtil.parseList(data.getString("#"),ExtUserBean.class));

                    }
                }catch (Exception e){

                }

            }
        }

        /**
         * Replaces the list outright, and later setData calls append to the new list. If it is
         * null, the first matching key throws inside the try, the exception is discarded and
         * nothing is added.
         */
        public void setList(List<ExtUserBean> list) {
            this.list = list;
        }
    }
}
