// Stand-in for MobSDK (com.mob), which the registry does not serve. The app reports the user's
// privacy consent here before its MobPush calls; the stand-in has nothing to gate on it.
package com.mob;

public final class MobSDK {
    private MobSDK() {
    }

    /** The callback is optional; the app always passes null. */
    public static void submitPolicyGrantResult(boolean granted, Object callback) {
    }
}
