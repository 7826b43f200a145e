/*
 * Wraps one private SharedPreferences file with typed getters and setters. Every call reaches the
 * file through the application context, so any context works. Writes use apply: the value is
 * visible to reads at once and saved to disk in the background, with no result reported. The
 * generic put and get choose the typed call from the runtime type of the value or the default.
 */
package app.media2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in one SharedPreferences file.
 */
public final class PrefsUtil {
    /**
     * Every key is stored in this file, so a different name would read an empty set of settings.
     */
    public static final String FILE_NAME = "app_config";

    private PrefsUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        // The framework caches SharedPreferences per file name, so looking it up on every call
        // reuses one instance.
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        // Throws ClassCastException when the key holds a value of another type. For example, a key
        // saved with putInt cannot be read here.
        return prefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Stores value under its own type (String, Integer, Long, Boolean or Float; anything else as
     * its text).
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Any other type, such as Double 1.5, is stored as the text "1.5".
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value removes the key, since putString with null acts as remove.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    /**
     * Reads key as the type of def.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T def) {
        SharedPreferences sp = prefs(context);
        // The type comes from def, not from what is stored. For example, get(ctx, "k", 0L) reads a
        // long.
        if (def instanceof Integer) {
            return (T) Integer.valueOf(sp.getInt(key, (Integer) def));
        } else if (def instanceof Long) {
            return (T) Long.valueOf(sp.getLong(key, (Long) def));
        } else if (def instanceof Boolean) {
            return (T) Boolean.valueOf(sp.getBoolean(key, (Boolean) def));
        } else if (def instanceof Float) {
            return (T) Float.valueOf(sp.getFloat(key, (Float) def));
        }
        // A null def reads a string with a null default. Any def other than the four types above
        // is also read as a string.
        return (T) sp.getString(key, def == null ? null : def.toString());
    }
}
