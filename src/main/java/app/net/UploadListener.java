/*
 * Callbacks UploadTask fires while it works through its queue.
 */
package app.net;

public interface UploadListener {
    void onComplete();

    void onError();

    void onItemUploaded(String str, int i);
}
