package app.net;

/**
 * Mutable; RefererInterceptor reads ossUrl on each request, so reassignment applies immediately.
 */
public class UrlConfig {
    public static String apiBaseUrl = "https://api.streamhub.example/";
    public static String wsUrl = "https://ws.streamhub.example/app/YOUR_APP_KEY?protocol=7&client=ios&version=1.1.0&flash=false";
    public static String ossUrl = "https://oss-android.streamhub.example";
    public static String liveUrl = "https://live-android.streamhub.example";
}
