package app.net;

/**
 * Mutable; RefererInterceptor reads ossUrl on each request, so reassignment applies immediately.
 */
public class UrlConfig {
    public static String apiBaseUrl = "https://api.streamhub.example/";
    public static String wsUrl = "https://ws.streamhub.example/app/YOUR_APP_KEY?protocol=7&client=ios&version=1.1.0&flash=false";
    public static String ossUrl = "https://oss-android.streamhub.example";
    public static String liveUrl = "https://live-android.streamhub.example";
    /** The backup host config LoginActivity fetches ({@code android_api}, {@code android_ws}). */
    public static String backupConfigUrl = "https://files.example/config/backup_config.json";
    /**
     * RsaRequestInterceptor encrypts the parameters of requests whose URL contains this.
     */
    public static String PORT = ":8443";
}
