/*
 * Sends the app's HTTP traffic through one shared OkHttp client and hands each outcome to a
 * ResponseCallback or, for downloads, a DownloadListener2. API calls append a relative path to a
 * versioned base URL and add client headers plus the stored token when there is one. Each response
 * body is parsed with fastjson, first into BaseResData to check the code and then into the
 * caller's class. The methods taking an Activity deliver results on its UI thread, while the
 * others call back on OkHttp's worker thread. A 401 code logs the user out by clearing the token
 * and cached user data, resetting push state, opening MainActivity and posting LoginEvent(false).
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.vallano.moment.entity.BaseResData;
import com.vallano.moment.module.MainActivity;
import com.mob.pushsdk.MobPush;

import app.event.LoginEvent;
import app.listener.DownloadListener2;
import app.media2.MediaHelper;
import app.media2.PrefsUtil;
import app.media2.PreferenceHelper;
import app.media2.TagLog;
import app.media2.TimeUtil;
import app.media2.TimedLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;
import com.alibaba.fastjson.JSON;

/**
 * 网络请求
 */

public class HttpHelper {

    /**
     * Every request method here, and cancelRequest, call this field directly with no null check,
     * so initClient, ensureClient or getClient must run before the first request; it stays null
     * until then.
     */
    public static OkHttpClient client;

    /**
     * Used by each 401 branch below; the outcome depends on logout, which does nothing when no
     * token is stored.
     */
    public static void logoutUser(Context context) {
        logout(context);
    }

    /**
     * Cancels at most the first still-queued call whose tag equals urlPath; calls the dispatcher
     * is already running are not in queuedCalls and keep going. Only postInActivity sets a tag,
     * and it uses the relative path it was given, so pass that same path rather than the full URL.
     * urlPath must be non-null because equals is called on it.
     */
    public static void cancelRequest(String urlPath) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (urlPath.equals(call.request().tag())) {
                call.cancel();
                break;
            }
        }
    }

    /**
     * The context is not read: the result is always UrlConfig.apiBaseUrl plus "v3/", so a path
     * "a/b" is requested as apiBaseUrl + "v3/a/b".
     */
    public static String baseUrl(Context context) {
        return UrlConfig.apiBaseUrl + "v3/";
    }

    /**
     * A rejected URL is reported synchronously on the caller's thread; otherwise the download runs
     * asynchronously and every listener call, progress included, arrives on OkHttp's worker thread
     * rather than the UI thread.
     */
    public static void downloadApk(String urlPath, String versionName, DownloadListener2 listener) {
        if (!UrlChecker.isUrl(urlPath)) {
            listener.onFailed();
            return;
        }
        // Asking for identity encoding means OkHttp does not decompress the body transparently, so
        // the bytes read line up with the Content-Length that the progress ratio divides by.
        Request request = new Request.Builder().url(urlPath)
                .addHeader("Accept-Encoding", "identity")
                .addHeader("referer", UrlConfig.ossUrl)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                FileOutputStream outputStream = null;
                File file = null;
                try {
                    // Only status 200 is saved; any other code, including other 2xx codes, goes
                    // straight to onFailed and no file is created.
                    if (response.code() == 200) {
                        // If the directory cannot be created, opening the stream below throws, and
                        // the catch reports onFailed.
                        File downloadFileDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
                        if (!downloadFileDir.exists()) {
                            downloadFileDir.mkdirs();
                        }
                        // For example, versionName "2.1.0" gives "yiqi8_2_1_0_" followed by the
                        // formatted current time and ".apk". A null versionName throws here before
                        // any file exists, which also ends in onFailed.
                        file = new File(downloadFileDir, "yiqi8_" + versionName.replace(".", "_") + "_" + TimeUtil.formatTime(System.currentTimeMillis()) + ".apk");
                        outputStream = new FileOutputStream(file);
                        InputStream inputStream = response.body().byteStream();
                        byte[] bytes = new byte[1024];
                        int len;
                        // 获取文件总字节数，取得下载的百分比
                        long contentLength = response.body().contentLength();
                        int loopCount = 0;
                        // read returns -1 at end of stream, so the loop stops there; a zero-length
                        // read would also end it.
                        while ((len = inputStream.read(bytes)) > 0) {
                            outputStream.write(bytes, 0, len);
                            loopCount += len;
                            outputStream.flush();
                            if (listener != null) {
                                // Example: after 3072 of 10240 bytes, progress is 3072 / 10240 =
                                // 0.3, reported together with the URL so one listener can tell
                                // downloads apart.
                                float progress = loopCount * 1f / contentLength;
                                listener.onProgress(progress, urlPath);
                            }
                        }
                        if (listener != null) {
                            // Reported once after the loop, whatever the last computed ratio was,
                            // so listeners always see a final 1 before onFinished.
                            listener.onProgress(1, urlPath);
                        }
                        // Closed before onFinished so the file is complete on disk when the
                        // listener acts on it; closing again in finally has no effect on a closed
                        // stream.
                        outputStream.close();
                        if (listener != null) {
                            listener.onFinished();
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                } catch (Exception ex) {
                    // A partial file is not left behind as if it were downloaded.
                    if (file != null) {
                        file.delete();
                    }
                    if (listener != null) {
                        listener.onFailed();
                    }
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Releases the connection on success, on a non-200 code and on an exception.
                    response.close();
                }

            }
        });
    }


    /**
     * Follows the same flow as downloadApk, but the file goes into gqjExt/downFile under the
     * external storage root, named by MediaHelper from the URL. That directory is not created
     * here, so if it is missing the stream fails to open and onFailed fires.
     */
    public static void downloadFile(String urlPath, DownloadListener2 listener) {

        if (!UrlChecker.isUrl(urlPath)) {
            listener.onFailed();
            return;
        }
        Request request = new Request.Builder().url(urlPath)
                .addHeader("Accept-Encoding", "identity")
                .addHeader("referer", UrlConfig.ossUrl)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                FileOutputStream outputStream = null;
                File file = null;
                try {
                    if (response.code() == 200) {
                        // The name depends only on the URL, so downloading the same URL again
                        // overwrites the earlier file.
                        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/gqjExt/downFile/" + MediaHelper.Companion.getFileName(urlPath));
                        outputStream = new FileOutputStream(file);
                        InputStream inputStream = response.body().byteStream();

                        byte[] b = new byte[1024];
                        int len;
                        int loopCount = 0;
                        float progress;
                        long contentLength = response.body().contentLength();
                        while ((len = inputStream.read(b)) > 0) {
                            outputStream.write(b, 0, len);
                            loopCount += len;
                            outputStream.flush();
                            if (listener != null) {
                                progress = loopCount * 1f / contentLength;
                                listener.onProgress(progress, urlPath);
                            }
                        }
                        if (listener != null) {
                            listener.onProgress(1, urlPath);
                        }
                        outputStream.close();
                        if (listener != null) {
                            listener.onFinished();
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                } catch (Exception ex) {
                    // A partial file is not left behind as if it were downloaded.
                    if (file != null) {
                        file.delete();
                    }
                    if (listener != null) {
                        listener.onFailed();
                    }
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    response.close();
                }

            }
        });
    }

    /**
     * The request, the 401 handling and the parsing match the other API calls, but every
     * ResponseCallback call is posted to the activity's UI thread, so callers can update views
     * directly.
     */
    public static void getInActivity(Activity activity, String urlPath, Class clazz, ResponseCallback resp) {
        Request.Builder builder = new Request.Builder().url(baseUrl(activity) + urlPath)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("versionType", "1")
                .addHeader("clientType", "android");

        // The token is read fresh for each request; after logout stores "" the Authorization
        // header is simply left off.
        String token = PrefsUtil.getString(activity, "token", "");
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("Authorization", token);
        }

        Request request = builder.build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    activity.runOnUiThread(() -> {
                        // A timeout yields a fixed slow-network message, while any other failure
                        // yields an empty string, which lets callers choose whether to show
                        // anything.
                        if (e instanceof SocketTimeoutException) {
                            resp.onError("亲，您的手机网络不太顺畅喔~");
                        } else {
                            resp.onError("");
                        }
                    });
                    // The runnable above runs later on the UI thread, so this log entry can come
                    // before the callback is handled.
                    TimedLogger.logInfo("get : request:url:" + call.request().url() + "," + "reason : " + e.getMessage(), System.currentTimeMillis());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read into a string on the worker thread because the finally below
                // closes the response, usually before the posted runnable gets to run.
                String result = response.body().string();

                TagLog.log("NetLgo", call.request().url() + "      result--> get " + result);

                try {
                    activity.runOnUiThread(() -> {
                        try {
                            // The first parse only reads the status code; a body that is not JSON
                            // throws here and reaches the catch below as an exception.
                            BaseResData baseResData = JSON.parseObject(result, BaseResData.class);
                            if (baseResData.getCode() == 401) {
                                logoutUser(activity);
                                // On 401 the caller gets the raw JSON string after logout has run,
                                // not a parsed object.
                                resp.onError(result);
                            } else {
                                // Bodies from any URL containing get_off_line_msg are also stored
                                // raw under the key cache_offline_cache before normal delivery.
                                if (call.request().url().toString().contains("get_off_line_msg")) {
                                    PrefsUtil.putString(activity, "cache_offline_cache", result);
                                }
                                resp.onSuccess(JSON.parseObject(result, clazz));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure here passes the exception object, so onError can
                            // receive either a String or a Throwable.
                            resp.onError(e);
                        }
                    });

                } catch (Exception e) {
                    TimedLogger.logInfo("get : request:url:" + call.request().url() + " runOnUiThread ," + "reason : " + e.getMessage(), System.currentTimeMillis());
                    try {
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                if (resp != null) {
                                    resp.onError(result);
                                }
                            });
                        }
                    } catch (Exception ex) {
                    }

                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Works like getInActivity, except the caller's headers are added and nothing is written to
     * the offline cache.
     */
    public static void getInActivityWithParams(Activity activity, String urlPath, Map<String, String> headParams, Class clazz, ResponseCallback resp) {
        Request.Builder builder = new Request.Builder().url(baseUrl(activity) + urlPath)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("versionType", "1")
                .addHeader("clientType", "android");


        // A null or empty map adds nothing. addHeader appends rather than replaces, so a key the
        // caller passes that is also set here, such as Authorization when a token is stored, is
        // sent twice.
        if (headParams != null && headParams.size() > 0) {
            for (String key : headParams.keySet()) {
                builder.addHeader(key, headParams.get(key));
            }
        }

        String token = PrefsUtil.getString(activity, "token", "");
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("Authorization", token);
        }
        Request request = builder.build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    activity.runOnUiThread(() -> {
                        if (e instanceof SocketTimeoutException) {
                            resp.onError("亲，您的手机网络不太顺畅喔~");
                        } else {
                            resp.onError("");
                        }
                    });
                    TimedLogger.logInfo("get : request:url:" + call.request().url() + "," + "reason : " + e.getMessage(), System.currentTimeMillis());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String result = response.body().string();

                TagLog.log("NetLgo", call.request().url() + "      result--> get " + result);

                try {
                    activity.runOnUiThread(() -> {
                        try {
                            BaseResData baseResData = JSON.parseObject(result, BaseResData.class);
                            if (baseResData.getCode() == 401) {
                                logoutUser(activity);
                                resp.onError(result);
                            } else {
                                resp.onSuccess(JSON.parseObject(result, clazz));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            resp.onError(e);
                        }
                    });

                } catch (Exception e) {
                    TimedLogger.logInfo("get : request:url:" + call.request().url() + "map  runOnUiThread ," + "reason : " + e.getMessage(), System.currentTimeMillis());
                    try {
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                if (resp != null) {
                                    resp.onError(result);
                                }
                            });
                        }
                    } catch (Exception ex) {
                    }

                } finally {
                    response.close();
                }
            }
        });

    }

    /**
     * Callbacks run on OkHttp's worker thread, so any UI work must be moved to the main thread by
     * the caller. The outer try turns exceptions thrown while building or enqueuing, such as a
     * malformed URL or an unset client, into onError on the caller's thread.
     */
    public static void getAsync(Context context, String urlPath, Class aClass, ResponseCallback resp) {
        try {
            Request.Builder builder = new Request.Builder().url(baseUrl(context) + urlPath)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("versionType", "1")
                    .addHeader("clientType", "android");
            String token = PrefsUtil.getString(context, "token", "");
            if (!TextUtils.isEmpty(token)) {
                builder.addHeader("Authorization", token);
            }
            Request request = builder.build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    TagLog.log("NetLgo", call.request().url() + ": " + e.getMessage());
                    try {
                        if (e instanceof SocketTimeoutException) {
                            resp.onError("亲，您的手机网络不太顺畅喔~");
                        } else {
                            resp.onError("");
                        }

                        TimedLogger.logInfo("get : request:url:" + call.request().url() + "," + "reason : " + e.getMessage(), System.currentTimeMillis());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String s = response.body().string();
                    TagLog.log("NetLgo", response.request().url() + ": " + s);
                    try {
                        BaseResData baseResData = JSON.parseObject(s, BaseResData.class);
                        if (baseResData.getCode() == 401) {
                            // logout runs on the worker thread here as well.
                            logoutUser(context);
                            resp.onError(s);
                        } else {
                            resp.onSuccess(JSON.parseObject(s, aClass));
                        }
                    } catch (Exception e) {
                        // If onError itself throws, it is called once more with that new
                        // exception, then the failure is logged; any further throw is swallowed.
                        try {
                            resp.onError(e);
                        } catch (Exception e1) {
                            try {
                                resp.onError(e1);
                            } catch (Exception e2) {
                            }
                            TimedLogger.logInfo("getAsync : request:url:" + call.request().url() + " runOnUiThread ," + "reason : " + e1.getMessage(), System.currentTimeMillis());
                        }

                    } finally {
                        response.close();
                    }
                }
            });
        } catch (Exception ex) {
            resp.onError(ex);
        }

    }

    /**
     * Creates the client lazily but without locking; ensureClient is the variant that synchronizes
     * the check.
     */
    public static OkHttpClient getClient() {
        if (client == null) {
            initClient();
        }
        return client;
    }

    /**
     * 通過get方式 獲取服務器資源
     */
    public static void getRaw(String urlPath, Class aClass, ResponseCallback resp) {
        // Takes a full URL, not a path under baseUrl, and sends only the referer header: no token,
        // no client headers and no 401 check, so every body goes straight to aClass. Callbacks run
        // on OkHttp's worker thread.
        Request.Builder builder = new Request.Builder().url(urlPath)
                .addHeader("referer", UrlConfig.ossUrl);
        Request request = builder.build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    // Every transport failure, timeouts included, reports an empty string.
                    resp.onError("");
                    TimedLogger.logInfo("get : request:url:" + call.request().url() + "," + "reason : " + e.getMessage(), System.currentTimeMillis());
                } catch (Exception ex) {
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String result = response.body().string();

                TagLog.log("NetLgo", call.request().url() + "   result--> get " + result);

                try {
                    // A parse failure passes the exception; if that onError throws, the raw body
                    // string is tried as a last fallback.
                    resp.onSuccess(JSON.parseObject(result, aClass));
                } catch (Exception e) {
                    try {
                        resp.onError(e);
                    } catch (Exception ex) {
                        TimedLogger.logInfo("get : request:url:" + call.request().url() + "map  runOnUiThread ," + "reason : " + ex.getMessage(), System.currentTimeMillis());
                        try {
                            resp.onError(result);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }


                } finally {
                    response.close();
                }
            }
        });

    }

    /**
     * Builds a new client on every call and does not store it; initClient is what assigns the
     * shared field. Each request gets 15-second connect and read timeouts and passes through
     * RsaRequestInterceptor.
     */
    public static OkHttpClient createClient() {
        OkHttpClient.Builder clientBuilder = null;

        try {
            // 使用系统默认的证书校验
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new java.security.SecureRandom());
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            clientBuilder = new OkHttpClient().newBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)//设置连接超时时间
                    .readTimeout(15, TimeUnit.SECONDS)//设置读取超时时间
                    .addInterceptor(new RsaRequestInterceptor())
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);

        } catch (Exception e) {
            // Setup failures are rethrown unchecked, so initClient fails and the field keeps its
            // previous value.
            throw new RuntimeException(e);
        }
        return clientBuilder.build();

    }

    /**
     * Locking on the class keeps threads that call this at the same time from building two
     * clients; getClient does not take this lock.
     */
    public static void ensureClient() {
        synchronized (HttpHelper.class) {
            if (client == null) {
                initClient();
            }
        }
    }

    /**
     * Replaces the field unconditionally. Calls already made on the old client carry on with it,
     * and cancelRequest looks only at the new client's queue.
     */
    public static void initClient() {
        client = createClient();
    }

    /**
     * Does nothing when the token is already empty. So when several requests return 401, only the
     * first clears state, opens MainActivity and posts the event.
     */
    public static void logout(Context context) {
        String token = PrefsUtil.getString(context, "token", "");
        if (!TextUtils.isEmpty(token)) {
            //清除mobpush的标签
            try {
                // Push cleanup errors are ignored so that the token and cache are still cleared.
                MobPush.deleteAlias();
                MobPush.cleanTags();
            } catch (Exception ignored) {

            }
            // Clearing the token first means later requests go out without Authorization and later
            // calls here stop early.
            PrefsUtil.putString(context, "token", "");
            PreferenceHelper.clearPreferences(context, "userCache");

            context.startActivity(new Intent(context, MainActivity.class));
            EventBus.getDefault().post(new LoginEvent(false));
        }
    }

    /**
     * The request is tagged with urlPath so that cancelRequest can find it while it is queued.
     * Unlike the GET helpers, it sends no versionType header. A transport failure passes the
     * IOException itself to onError, and a parse failure passes the raw body string.
     */
    public static void postInActivity(Activity activity, String urlPath, FormBody formbody, Class clazz, ResponseCallback resp, String... methodName) {
        Request.Builder builder = new Request.Builder()
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("clientType", "android")
                .url(baseUrl(activity) + urlPath).tag(urlPath).post(formbody);

        String token = PrefsUtil.getString(activity, "token", "");
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("Authorization", token);
        }

        Request request = builder.build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TagLog.log("NetLgo", call.request().url() + ": " + e.getMessage());
                try {
                    activity.runOnUiThread(() -> resp.onError(e));
                    TimedLogger.logInfo("post : request:url:" + call.request().url() + "," + "reason : " + e, System.currentTimeMillis());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Read before switching threads, because finally closes the response before the UI
                // runnable may run.
                String result = response.body().string();

                TagLog.log("NetLgo", "result--> post  " + response.request().url() + "   " + result);

                try {
                    activity.runOnUiThread(() -> {
                        try {
                            BaseResData baseResData = JSON.parseObject(result, BaseResData.class);
                            if (baseResData.getCode() == 401) {
                                logoutUser(activity);
                                resp.onError(result);
                            } else {
                                resp.onSuccess(JSON.parseObject(result, clazz));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            resp.onError(result);
                        }
                    });

                } catch (Exception e) {
                    TimedLogger.logInfo("postAsync : request:url:" + call.request().url() + "post  runOnUiThread ," + "reason : " + e.getMessage(), System.currentTimeMillis());
                    try {
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                if (resp != null) {
                                    resp.onError(result);
                                }
                            });
                        }
                    } catch (Exception ex) {
                    }

                } finally {
                    response.close();
                }
            }
        });

    }

    /**
     * Callbacks run on OkHttp's worker thread. onError gets the IOException on transport failure
     * and the raw body string on 401 or a parse failure. The outer catch reports build or enqueue
     * errors synchronously.
     */
    public static void postAsync(Context context, String urlPath, FormBody formbody, Class aClass, ResponseCallback callback) {
        try {
            Request.Builder builder = new Request.Builder()
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("clientType", "android")
                    .url(baseUrl(context) + urlPath).post(formbody);

            String token = PrefsUtil.getString(context, "token", "");
            if (!TextUtils.isEmpty(token)) {
                builder.addHeader("Authorization", token);
            }
            Request request = builder.build();

            Call call = client.newCall(request);

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    TagLog.log("Mozator", "发送失败 " + e.getMessage());
                    e.printStackTrace();
                    try {
                        callback.onError(e);
                        TimedLogger.logInfo("post : request:url:" + call.request().url() + "," + "reason : " + e.getMessage(), System.currentTimeMillis());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    TagLog.log("NetLgo", "postSync : url " + call.request().url() + " :  " + result);
                    try {
                        BaseResData baseResData = JSON.parseObject(result, BaseResData.class);
                        if (baseResData.getCode() == 401) {
                            logoutUser(context);
                            callback.onError(result);
                        } else {
                            callback.onSuccess(JSON.parseObject(result, aClass));
                        }
                    } catch (Exception e) {
                        // If onError throws, the failure is logged and onError is tried once more
                        // with the same body.
                        try {
                            e.printStackTrace();
                            callback.onError(result);
                        } catch (Exception ex) {
                            TimedLogger.logInfo("postAsync : request:url:" + call.request().url() + "," + "reason : " + ex.getMessage(), System.currentTimeMillis());
                            try {
                                callback.onError(result);
                            } catch (Exception e2) {
                            }
                        }

                    } finally {
                        response.close();
                    }
                }
            });
        } catch (Exception ex) {
            callback.onError(ex);
        }

    }
}
