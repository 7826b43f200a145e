package app.download2;

import android.os.Environment;

import app.callback.DownloadListener;
import app.listener.DownloadListener2;
import app.net.HttpHelper;
import app.media2.MediaHelper;
import app.media2.TimedLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-URL download gate. A URL already on disk, already in flight, or attempted twice is skipped
 * without calling the listener.
 */
public class DownloadPool {
    public ArrayList<String> pendingUrls = new ArrayList<>();
    public HashMap<String, Integer> retryCounts = new HashMap<>();
    public static DownloadPool instance;

    public static DownloadPool getInstance() {
        synchronized (DownloadPool.class) {
            if (instance == null) {
                instance = new DownloadPool();
            }
        }
        return instance;
    }

    public void download(String url, DownloadListener listener) {
        // 设置文件存储目录
        File cacheDir = new File(Environment.getExternalStorageDirectory(), "gqjExt/downFile");
        // 创建目录
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        String fileName = MediaHelper.Companion.getFileName(url);
        File file = new File(cacheDir, fileName);
        if (file.exists()) {
            TimedLogger.logInfo("DownLoadPool:-> file exists", System.currentTimeMillis());
            return;
        }
        if (pendingUrls.contains(url)) {
            return;
        }
        // Attempts are counted and never reset in this class, so after two calls that start a
        // download this URL always returns here.
        if (retryCounts.containsKey(url) && retryCounts.get(url) >= 2) {
            return;
        }
        // The first attempt stores 1 and the second stores 2. At 2, the check above refuses any
        // further call.
        retryCounts.put(url, retryCounts.get(url) != null ? retryCounts.get(url) + 1 : 1);
        pendingUrls.add(url);
        HttpHelper.downloadFile(url, new DownloadListener2() {
            @Override
            public void onProgress(float progress, String url) {
                listener.onProgress(progress, url);
            }

            @Override
            public void onFinished() {
                // Dropping the URL from pendingUrls lets a later call start it again, subject to
                // the attempt limit.
                pendingUrls.remove(url);
            }

            @Override
            public void onFailed() {
                // 文件下载超时，需要执行超时逻辑
                if (pendingUrls.contains(url)) {
                    pendingUrls.remove(url);
                }
                TimedLogger.logInfo("DownLoadPool:-> 文件下载超时,再次下载", System.currentTimeMillis());
                if (pendingUrls.contains(url)) {
                    pendingUrls.remove(url);
                }

            }
        });
    }
}
