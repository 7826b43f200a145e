package com.vallano.moment.entity;

/**
 * Response carrying one small object: the push channel ("jpush" or "mpush") at login, or a group's
 * QR code url.
 */
public class SingleData extends BaseResData {

    private SingleBean data;

    public SingleBean getData() {
        return data;
    }

    public void setData(SingleBean data) {
        this.data = data;
    }

    public static class SingleBean {

        private String push_type;
        private String qr_url;

        public String getPush_type() {
            return push_type;
        }

        public void setPush_type(String push_type) {
            this.push_type = push_type;
        }

        public String getQr_url() {
            return qr_url;
        }

        public void setQr_url(String qr_url) {
            this.qr_url = qr_url;
        }
    }
}
