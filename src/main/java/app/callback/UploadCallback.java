package app.callback;

/**
 * Result of one OssUploader.upload: the object key on success.
 */
public interface UploadCallback {
    void onSuccess(String objectKey);

    void onFailure();
}
