/*
 * Both logging methods have empty bodies, so calling them has no effect.
 */
package app.media2;

import android.annotation.SuppressLint;

public class TimedLogger {
    @SuppressLint("MissingPermission")
    public static void logInfo(String tag, long input) {
    }

    @SuppressLint("MissingPermission")
    public static void logWarning(String tag, long input) {

    }
}
