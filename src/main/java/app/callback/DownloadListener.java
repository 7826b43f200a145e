package app.callback;

/**
 * Progress of a DownloadPool download.
 */
public interface DownloadListener {
    void onProgress(float progress, String url);
}
