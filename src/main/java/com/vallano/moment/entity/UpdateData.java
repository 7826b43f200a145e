/*
 * Wrapper for the version-check payload, a nested bean of strings plus one int, read through
 * getData().
 */
package com.vallano.moment.entity;

/**
 * Response of the version check: newest version, update type (state), notes, apk url and its md5.
 */
public class UpdateData extends BaseResData {

    private UpdateBean data;

    public UpdateBean getData() {
        return data;
    }

    public void setData(UpdateBean data) {
        this.data = data;
    }

    public static class UpdateBean {

        /**
         * ver is a String, so comparing versions needs parsing; a plain string compare puts "1.10"
         * before "1.9".
         */
        private String ver;
        /**
         * state is a primitive int and reads as 0 when never set.
         */
        private int state;
        private String content;
        private String url;
        /**
         * Kept as received; matching it against a downloaded file's MD5 digest is left to the
         * caller.
         */
        private String md5_sign;

        public String getVer() {
            return ver;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMd5_sign() {
            return md5_sign;
        }

        public void setMd5_sign(String md5_sign) {
            this.md5_sign = md5_sign;
        }
    }
}
