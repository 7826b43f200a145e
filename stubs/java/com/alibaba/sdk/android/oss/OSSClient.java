// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which the registry does
// not serve. asyncPutObject really uploads: an HTTP PUT of the file's bytes to
// <endpoint>/<objectKey> (http:// is assumed when the endpoint has no scheme), signed with the STS
// credentials the OSS way, on a worker thread that then calls the callback. The stub server's
// ali/token answers endpoint = <base>/oss, so files land at <base>/oss/<objectKey>. With CRC64
// checking on, the ETag the server answers must be the MD5 of the bytes sent.
package com.alibaba.sdk.android.oss;

import android.content.Context;
import android.util.Base64;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSSClient {
    /**
     * maxConcurrentRequest is never read: this unbounded pool runs every upload at once, whereas
     * the SDK caps concurrent requests at that setting.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "oss-request");
        t.setDaemon(true);
        return t;
    });

    private final String endpoint;
    private final OSSCredentialProvider credentialProvider;
    private final ClientConfiguration conf;

    /**
     * The context argument is ignored here; the SDK's client keeps the application context.
     */
    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider, ClientConfiguration conf) {
        String e = endpoint.trim();
        this.endpoint = e.contains("://") ? e : "http://" + e;
        this.credentialProvider = credentialProvider;
        this.conf = conf != null ? conf : new ClientConfiguration();
    }

    public OSSAsyncTask<PutObjectResult> asyncPutObject(final PutObjectRequest request,
            final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        return new OSSAsyncTask<>(executor.submit(() -> {
            PutObjectResult result;
            try {
                result = putWithRetry(request);
            } catch (ServiceException e) {
                callback.onFailure(request, null, e);
                return;
            } catch (ClientException e) {
                callback.onFailure(request, e, null);
                return;
            }
            callback.onSuccess(request, result);
        }));
    }

    private PutObjectResult putWithRetry(PutObjectRequest request) throws ClientException, ServiceException {
        byte[] body;
        try {
            body = Files.readAllBytes(Paths.get(request.getUploadFilePath()));
        } catch (IOException | RuntimeException e) {
            throw new ClientException("cannot read " + request.getUploadFilePath(), e);
        }
        for (int attempt = 0; ; attempt++) {
            try {
                return put(request, body);
            } catch (IOException e) {
                if (attempt >= conf.maxErrorRetry) {
                    throw new ClientException(e.toString(), e);
                }
            }
        }
    }

    private PutObjectResult put(PutObjectRequest request, byte[] body) throws IOException, ClientException, ServiceException {
        String key = request.getObjectKey();
        String contentType = URLConnection.guessContentTypeFromName(key);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        byte[] md5 = digest(body);
        String contentMd5 = Base64.encodeToString(md5, Base64.NO_WRAP);
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());

        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + "/" + key).openConnection();
        conn.setConnectTimeout(conf.connectionTimeout);
        conn.setReadTimeout(conf.socketTimeout);
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("Content-MD5", contentMd5);
        conn.setRequestProperty("Date", date);
        // Only STS providers get an Authorization header here; any other provider sends the
        // request unsigned, whereas the SDK also signs with plain-text and custom-signer
        // providers.
        if (credentialProvider instanceof OSSStsTokenCredentialProvider) {
            OSSStsTokenCredentialProvider sts = (OSSStsTokenCredentialProvider) credentialProvider;
            String canonicalHeaders = "";
            if (sts.getSecurityToken() != null) {
                conn.setRequestProperty("x-oss-security-token", sts.getSecurityToken());
                canonicalHeaders = "x-oss-security-token:" + sts.getSecurityToken() + "\n";
            }
            String toSign = "PUT\n" + contentMd5 + "\n" + contentType + "\n" + date + "\n" + canonicalHeaders
                    + "/" + request.getBucketName() + "/" + key;
            conn.setRequestProperty("Authorization", "OSS " + sts.getAccessKeyId() + ":" + sign(sts.getAccessKeySecret(), toSign));
        }
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                String text = read(conn.getErrorStream());
                Matcher code = Pattern.compile("<Code>(.*?)</Code>").matcher(text);
                throw new ServiceException(status, code.find() ? code.group(1) : String.valueOf(status), text);
            }
            read(conn.getInputStream());
            String eTag = conn.getHeaderField("ETag");
            // The SDK compares its own CRC64 with the x-oss-hash-crc64ecma header; here a missing
            // ETag skips the check.
            if (request.getCRC64() == OSSRequest.CRC64Config.YES && eTag != null
                    && !eTag.replace("\"", "").equalsIgnoreCase(hex(md5))) {
                throw new ClientException("data integrity check failed: ETag " + eTag, null);
            }
            PutObjectResult result = new PutObjectResult();
            result.setStatusCode(status);
            result.setETag(eTag);
            result.setRequestId(conn.getHeaderField("x-oss-request-id"));
            return result;
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] digest(byte[] body) {
        try {
            return MessageDigest.getInstance("MD5").digest(body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = s.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
