// Stand-in for Tencent X5/TBS (com.tencent.tbs:tbssdk). The served 44286 jar loads under
// Robolectric, but initX5Environment runs `getprop` and calls its vendor's config host, and its
// TbsReaderView throws "Current SDK not support TbsReaderView". The X5 core is never downloaded
// here: initialisation reports the system WebView core, as the real SDK does when X5 is missing.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class QbSdk {
    private static boolean downloadWithoutWifi;
    private static TbsListener tbsListener;

    private QbSdk() {
    }

    public interface PreInitCallback {
        void onCoreInitFinished();

        /** @param isX5Core false: the system WebView core is used */
        void onViewInitFinished(boolean isX5Core);
    }

    public static void setDownloadWithoutWifi(boolean allowed) {
        downloadWithoutWifi = allowed;
    }

    /** No X5 core exists here, so no download starts and the listener is never called. */
    public static void setTbsListener(TbsListener listener) {
        tbsListener = listener;
    }

    /** Reports on the main thread that the core is ready and the views use the system core. */
    public static void initX5Environment(Context context, final PreInitCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        });
    }
}
