/*
 * Holds string values for access to a storage service: key id, key secret, security token,
 * expiration, bucket name, endpoint and url. It also holds upload fields: content type, type, uid,
 * resource url, mid, verify and remark. Every field is a String with only a plain getter and
 * setter, and nothing is parsed or checked.
 */
package com.vallano.moment.entity;

public class OssToken {

    /**
     * The capitalized field names are used as they stand, while the accessors keep the usual
     * getAccessKeyId style.
     */
    private String AccessKeyId;
    private String AccessKeySecret;
    private String SecurityToken;
    /**
     * Kept as text, and nothing here turns it into a time or compares it to the clock.
     */
    private String Expiration;
    private String bucketName;
    private String endpoint;
    private String url;

   // 文件必须的参数
    private String contentType;
    /**
     * Stored separately from contentType, and both are kept unchanged.
     */
    private String type;
    private String uid;
    private String resourceUrl;
    private String mid;
    private String verify;

    private String remark;

    public String getAccessKeyId() {
        return AccessKeyId;
    }

    public String getAccessKeySecret() {
        return AccessKeySecret;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getExpiration() {
        return Expiration;
    }

    public String getMid() {
        return mid;
    }

    public String getRemark() {
        return remark;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getSecurityToken() {
        return SecurityToken;
    }

    public String getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public String getVerify() {
        return verify;
    }

    public void setAccessKeyId(String accessKeyId) {
        // No this prefix is needed because the parameter name differs from the field only in
        // letter case.
        AccessKeyId = accessKeyId;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        AccessKeySecret = accessKeySecret;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setExpiration(String expiration) {
        // Same case rule as setAccessKeyId: the lowercase parameter does not hide the capitalized
        // field.
        Expiration = expiration;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public void setSecurityToken(String securityToken) {
        // Same case rule: the parameter and the field differ only in their first letter.
        SecurityToken = securityToken;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }
}
