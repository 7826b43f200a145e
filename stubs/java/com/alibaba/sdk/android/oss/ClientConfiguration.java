// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which the registry does
// not serve. Timeouts are used by OSSClient; retries are made for failed connections.
package com.alibaba.sdk.android.oss;

public class ClientConfiguration {
    int connectionTimeout = 60000;
    int socketTimeout = 60000;
    int maxConcurrentRequest = 5;
    int maxErrorRetry = 2;

    public void setConnectionTimeout(int millis) {
        this.connectionTimeout = millis;
    }

    public void setSocketTimeout(int millis) {
        this.socketTimeout = millis;
    }

    public void setMaxConcurrentRequest(int count) {
        this.maxConcurrentRequest = count;
    }

    public void setMaxErrorRetry(int count) {
        this.maxErrorRetry = count;
    }
}
