/*
 * Uploads one local file to an OSS bucket through the OSS Android SDK, using the temporary STS
 * credentials given at construction. upload first calls compressToJpg, which re-encodes a WebP
 * image as a JPEG copy in a cache folder and otherwise keeps the original path. It then names the
 * object dir/and_<uuid><extension> and starts an asynchronous put whose completion callback
 * reports to the caller's UploadCallback. The endpoint field is replaced by any non-empty endpoint
 * passed to upload, so a later call with an empty endpoint reuses the last one set.
 */
package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import app.callback.UploadCallback;

import app.media2.TagLog;
import app.media2.TimedLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class OssUploader {
    /**
     * Handle of the latest asynchronous put; each upload call replaces it.
     */
    public OSSAsyncTask uploadTask;
    public String endpoint = "oss-cn-shenzhen.aliyuncs.com";
    public OSSCredentialProvider credentialProvider = null;
    public ClientConfiguration clientConfiguration = null;

    public OssUploader(String accessKeyId, String accessKeySecret, String securityToken) {
        this.credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        // The field is always null when the constructor reaches this point, so this block always
        // runs. It sets 30-second connect and socket timeouts, up to 15 concurrent requests and no
        // automatic retries.
        if (this.clientConfiguration == null) {
            this.clientConfiguration = new ClientConfiguration();
            this.clientConfiguration.setConnectionTimeout(30000);
            this.clientConfiguration.setSocketTimeout(30000);
            this.clientConfiguration.setMaxConcurrentRequest(15);
            this.clientConfiguration.setMaxErrorRetry(0);
        }
    }

    public static String generateFileName(String path) {
        String extension;
        try {
            // Any path ending in gif gets .gif, even without a dot; otherwise the extension is
            // everything from the last dot, so photo.v2.png gives .png.
            if (path.endsWith("gif")) {
                extension = ".gif";
            } else {
                extension = path.substring(path.lastIndexOf("."));
            }
            return "and_" + UUID.randomUUID() + extension;
        } catch (Exception unused) {
            return "and_" + UUID.randomUUID().toString();
        }
    }

    public void upload(Context context, String endpoint, String bucket, String filePath, String dir, final UploadCallback uploadCallback) {
        if (!TextUtils.isEmpty(endpoint)) {
            this.endpoint = endpoint;
        }
        String uploadPath = compressToJpg(filePath);
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, dir + "/" + generateFileName(uploadPath), uploadPath);
        // Asks the SDK to check the upload with a CRC64 checksum.
        putObjectRequest.setCRC64(OSSRequest.CRC64Config.YES);
        // A new client is built for every upload from the current endpoint, credentials and
        // configuration.
        this.uploadTask = new OSSClient(context, this.endpoint, this.credentialProvider, this.clientConfiguration).asyncPutObject(putObjectRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest putObjectRequest2, PutObjectResult putObjectResult) {
                // Only the object key is passed on; callers prepend their own base URL.
                uploadCallback.onSuccess(putObjectRequest2.getObjectKey());
            }

            @Override
            public void onFailure(PutObjectRequest putObjectRequest2, ClientException clientException, ServiceException serviceException) {
                uploadCallback.onFailure();
                // The client exception message is logged first. If reading it throws, the service
                // error code is logged instead, and any failure there is swallowed.
                try {
                    TimedLogger.logInfo("AliLoadManager:文件上传失败" + clientException.getMessage(), System.currentTimeMillis());
                    TagLog.log("Mozator", "上传失败 : " + clientException.getMessage());
                } catch (Exception unused) {
                    try {
                        TimedLogger.logInfo("AliLoadManager:文件上传失败" + serviceException.getErrorCode(), System.currentTimeMillis());
                        TagLog.log("Mozator", "上传失败 : " + serviceException.getErrorCode());
                    } catch (Exception unused2) {
                    }
                }
            }
        });
    }

    public String compressToJpg(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The full bitmap is decoded, not just the bounds, because its pixels are needed for
        // re-encoding; the same call fills in outMimeType.
        options.inJustDecodeBounds = false;
        Bitmap bitmapDecodeFile = BitmapFactory.decodeFile(path, options);
        String mimeType = options.outMimeType;
        File file = new File(Environment.getExternalStorageDirectory(), "gqjExt/.cache/file");
        if (!file.exists()) {
            file.mkdirs();
        }
        File file2 = new File(file, System.currentTimeMillis() + ".jpg");
        // Only WebP sources are re-encoded, at JPEG quality 100. For any other type, or if writing
        // fails, the original path is returned unchanged.
        if ("image/webp".equals(mimeType)) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file2);
                bitmapDecodeFile.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
                path = file2.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The decoded bitmap is freed after the JPEG write, whether or not the write
                // succeeded.
                if (bitmapDecodeFile != null) {
                    bitmapDecodeFile.recycle();
                }
            }
        }
        return path;
    }
}
