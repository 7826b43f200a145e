// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which the registry does
// not serve. The handle of a running request; its result goes to the request's callback.
package com.alibaba.sdk.android.oss.internal;

import java.util.concurrent.Future;

public class OSSAsyncTask<T> {
    private final Future<?> future;

    public OSSAsyncTask(Future<?> future) {
        this.future = future;
    }
}
