/*
 * Starts an APK download through HttpHelper and relays its progress as DownloadEvent posts on the
 * default EventBus. The single slot in downloadingPaths holds the path being fetched. A repeat
 * call with that same path is ignored until the failure or finish callback resets the slot to the
 * empty string. On finish, the event carries a Downloads-folder file name built from the version
 * and the current time, together with the md5 passed in.
 */
package app.net;

import android.annotation.SuppressLint;
import android.os.Environment;

import app.listener.DownloadListener2;

import app.event.DownloadEvent;

import app.media2.TimeUtil;

import kotlin.jvm.internal.Intrinsics;


import org.greenrobot.eventbus.EventBus;

import java.io.File;

public final class ApkDownloader {
    /**
     * A one-element array, so the anonymous listener and outside callers can read and reset the
     * in-flight path; an empty string means idle.
     */
    public static final String[] downloadingPaths = new String[1];
    static {
        for (int i = 0; i < 1; i++) {
            downloadingPaths[i] = "";
        }
    }

    public static final String[] getDownloadingPaths() {
        return downloadingPaths;
    }

    @SuppressLint("StaticFieldLeak")
    public static final void download(final String path, final String version, final String md5) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(md5, "md5");
        String[] strArr = downloadingPaths;
        // Only an identical path is skipped; a different path overwrites the slot and starts
        // another download.
        if (Intrinsics.areEqual(strArr[0], path)) {
            return;
        }
        strArr[0] = path;
        HttpHelper.downloadApk(path, version, new DownloadListener2() {
            @Override
            public void onFailed() {
                // Status 3 is posted on error, 1 on progress and 2 on completion. The error and
                // completion callbacks clear the slot; progress reports keep it.
                ApkDownloader.getDownloadingPaths()[0] = "";
                EventBus.getDefault().post(new DownloadEvent(3, 0.0f, null, null));
            }

            @Override
            public void onProgress(float progress, String filePath) {
                EventBus.getDefault().post(new DownloadEvent(1, progress, null, null));
            }

            @Override
            public void onFinished() {
                StringBuilder sb = new StringBuilder();
                sb.append(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                sb.append("/yiqi8_");
                // Dots become underscores, so version 1.2.3 gives yiqi8_1_2_3_<time>.apk.
                sb.append(version.replace(".", "_"));
                sb.append("_");
                sb.append(TimeUtil.formatTime(System.currentTimeMillis()));
                sb.append(".apk");
                String absolutePath = sb.toString();
                ApkDownloader.getDownloadingPaths()[0] = "";
                EventBus.getDefault().post(new DownloadEvent(2, 0.0f, absolutePath, md5));
            }
        });
    }
}
