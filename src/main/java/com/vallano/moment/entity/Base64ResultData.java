/*
 * Response wrapper whose data field holds a Base64Bean, which has an img string and a key string,
 * both set and read through plain accessors.
 */
package com.vallano.moment.entity;

/**
 * @description:base64上传图片结果
 */
public class Base64ResultData extends BaseResData{

    private Base64Bean data;

    public Base64Bean getData() {
        return data;
    }

    public void setData(Base64Bean data) {
        this.data = data;
    }


    /**
     * Static nested class, so it can be created without an outer Base64ResultData instance.
     */
    public static class Base64Bean{

        private String img; //base64字符串
        private String key;

        public String getImg() {
            return img;
        }

        public String getKey() {
            return key;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
