/*
 * Wraps the response body around one AgoreToken object, which pairs a token string with the
 * channel it belongs to; every member is a plain accessor.
 */
package com.vallano.moment.entity.msg;

import com.vallano.moment.entity.BaseResData;

/**
 * Response of set_agora_token: the voice channel token for this user.
 */
public class AgoreTokenData extends BaseResData {

    /**
     * Stays null until it is set, so callers that read the token or channel need a null check
     * first.
     */
    private AgoreToken data;

    public AgoreToken getData() {
        return data;
    }

    public void setData(AgoreToken data) {
        this.data = data;
    }

    public static class AgoreToken {

        private String uid_token;
        private String channel;

        public String getUid_token() {
            return uid_token;
        }

        public void setUid_token(String uid_token) {
            this.uid_token = uid_token;
        }

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }
    }
}
