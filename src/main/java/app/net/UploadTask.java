/*
 * Uploads a list of files one at a time through an OssUploader built from the given OssToken. The
 * constructor copies the list into pendingFiles and immediately starts the first upload. Each
 * success removes the head, reports the public URL with the count still pending, and calls
 * uploadNext for the next file; an empty queue triggers onComplete. A failed upload reports
 * onError without advancing, so the remaining files stay queued.
 */
package app.net;

import android.content.Context;

import com.vallano.moment.entity.OssToken;

import app.callback.UploadCallback;

import java.util.LinkedList;
import java.util.List;

public class UploadTask {
    public String bucket;
    public String dir;
    public UploadListener listener;
    public final OssUploader mOssLoader;
    public LinkedList<String> pendingFiles;
    public Context pkgContext;
    public String url;
    public String endpointOverride;

    public UploadTask(Context context, String endpoint, String bucket, String dir, OssToken ossToken, UploadListener uploadListener, List<String> list) {
        this.pendingFiles = new LinkedList<>();
        // dir defaults to chat when the dir argument is null.
        this.dir = "chat";
        this.pendingFiles.clear();
        this.pkgContext = context;
        if (list != null) {
            this.pendingFiles.addAll(list);
        }
        this.listener = uploadListener;
        this.endpointOverride = endpoint;
        this.bucket = bucket;
        this.url = ossToken.getUrl();
        if (dir != null) {
            this.dir = dir;
        }
        this.mOssLoader = new OssUploader(ossToken.getAccessKeyId(), ossToken.getAccessKeySecret(), ossToken.getSecurityToken());
        uploadNext();
    }

    public void uploadNext() {
        LinkedList<String> linkedList = this.pendingFiles;
        if (linkedList != null) {
            if (linkedList.size() > 0) {
                // The head stays queued until its upload succeeds; onSuccess removes it.
                uploadFile(this.pendingFiles.getFirst());
                return;
            }
            UploadListener uploadListener = this.listener;
            if (uploadListener != null) {
                uploadListener.onComplete();
                this.pendingFiles.clear();
            }
        }
    }

    public final void uploadFile(String str) {
        try {
            this.mOssLoader.upload(this.pkgContext, this.endpointOverride, this.bucket, str, this.dir, new UploadCallback() {
                @Override
                public void onSuccess(String objectKey) {
                    try {
                        UploadTask.this.pendingFiles.removeFirst();
                        if (UploadTask.this.listener != null) {
                            // The URL is the token URL plus the object key: base and
                            // chat/and_1.jpg give base/chat/and_1.jpg. The count is taken after
                            // removal, so it is 0 for the last file.
                            UploadTask.this.listener.onItemUploaded(UploadTask.this.url + "/" + objectKey, UploadTask.this.pendingFiles.size());
                        }
                    } catch (Exception unused) {
                        UploadTask.this.listener.onError();
                    }
                    UploadTask.this.uploadNext();
                }

                @Override
                public void onFailure() {
                    if (UploadTask.this.listener != null) {
                        UploadTask.this.listener.onError();
                    }
                }
            });
        } catch (NullPointerException unused) {
            UploadListener uploadListener = this.listener;
            if (uploadListener != null) {
                uploadListener.onError();
            }
        }
    }
}
