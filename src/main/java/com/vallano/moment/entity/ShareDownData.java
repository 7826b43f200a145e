/*
 * Response wrapper whose payload sits in one nested bean of four string fields reached through
 * getData(), which stays null until set.
 */
package com.vallano.moment.entity;

/**
 * Response with the app's download and share links and the texts shown beside them.
 */
public class ShareDownData extends BaseResData {

    private ShareDownBean data;

    public ShareDownBean getData() {
        return data;
    }

    public void setData(ShareDownBean data) {
        this.data = data;
    }

    /**
     * Static nested, so it can be created without an outer ShareDownData instance.
     */
    public static class ShareDownBean {

        /**
         * url and share_url are separate fields; each is read on its own and either may be null.
         */
        private String url;
        private String share_url;
        /**
         * Texts are stored exactly as received, with no trimming or default.
         */
        private String downloadwriting;
        private String copywriting;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getShare_url() {
            return share_url;
        }

        public void setShare_url(String share_url) {
            this.share_url = share_url;
        }

        public String getDownloadwriting() {
            return downloadwriting;
        }

        public void setDownloadwriting(String downloadwriting) {
            this.downloadwriting = downloadwriting;
        }

        public String getCopywriting() {
            return copywriting;
        }

        public void setCopywriting(String copywriting) {
            this.copywriting = copywriting;
        }
    }
}
