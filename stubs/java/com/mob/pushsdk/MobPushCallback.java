// Stand-in for MobPush (com.mob.pushsdk), which the registry does not serve.
package com.mob.pushsdk;

public interface MobPushCallback<T> {
    void onCallback(T data);
}
