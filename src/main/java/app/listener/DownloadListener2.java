package app.listener;

/**
 * Progress and result of HttpHelper.downloadApk / downloadFile. Callbacks run on OkHttp's worker
 * thread; progress is the ratio of bytes written to the reported length.
 */
public interface DownloadListener2 {
    void onProgress(float progress, String url);

    void onFinished();

    void onFailed();
}
