// Stand-in for Bugly (com.tencent.bugly:crashreport). The served 4.1.9.3 loads under Robolectric,
// but it replaces the process's uncaught-exception handler: the first exception on any background
// thread makes it post the crash to its vendor's host and end the JVM (the test run dies). Crash
// reporting is not rebuilt here, so initCrashReport does nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public final class CrashReport {
    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
