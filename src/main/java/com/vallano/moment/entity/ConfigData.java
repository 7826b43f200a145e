/*
 * Response wrapper holding a ConfigBean of system settings: a domain replacement switch, the
 * original and new domain strings, and a group member limit. All four values only pass through
 * plain accessors, and nothing here applies the replacement.
 */
package com.vallano.moment.entity;

/**
 * @description:系统配置
 */
public class ConfigData extends BaseResData {

    private ConfigBean data;

    public ConfigBean getData() {
        return data;
    }

    public void setData(ConfigBean data) {
        this.data = data;
    }

    public static class ConfigBean{

        /**
         * Primitive boolean, so it reads false when never set, which by its own note means the
         * domain is not replaced.
         */
        private boolean domain_replace; //域名开关 true替换域名 false -不替换
        /**
         * Reads 0 if never set.
         */
        private int group_member_limit; //  可选群人数
        private String new_domain; // 修改成的域名
        private String original_domain; // 原域名

        public int getGroup_member_limit() {
            return group_member_limit;
        }

        public String getNew_domain() {
            return new_domain;
        }

        public String getOriginal_domain() {
            return original_domain;
        }

        /**
         * The getter uses the is prefix because the field is a boolean.
         */
        public boolean isDomain_replace() {
            return domain_replace;
        }

        public void setDomain_replace(boolean domain_replace) {
            this.domain_replace = domain_replace;
        }

        public void setGroup_member_limit(int group_member_limit) {
            this.group_member_limit = group_member_limit;
        }

        public void setNew_domain(String new_domain) {
            this.new_domain = new_domain;
        }

        public void setOriginal_domain(String original_domain) {
            this.original_domain = original_domain;
        }
    }


}
