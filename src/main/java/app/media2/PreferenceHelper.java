/*
 * Saves and loads single objects as Gson JSON in a named SharedPreferences file opened with mode
 * 0. Each object is keyed by the fully qualified name of its class.
 */
package app.media2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

public class PreferenceHelper {

    public static <T> boolean putObject(Context context, String spName, T obj) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(spName, 0).edit();
            String json = new Gson().toJson(obj);
            // The key is the runtime class name, so each file holds one object per class. Saving
            // another instance overwrites the first, and a subclass instance is stored under the
            // subclass's name.
            editor.putString(obj.getClass().getName(), json);
            editor.commit();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static <T> T getObject(Context context, String spName, Class<T> type) {
        Object obj = null;
        try {
            // The lookup uses the given type's name, so it must be the class used when saving. A
            // missing, empty or unparseable value yields null.
            String json = context.getSharedPreferences(spName, 0).getString(type.getName(), null);
            if (!TextUtils.isEmpty(json)) {
                obj = new Gson().fromJson(json, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (T) obj;
    }

    public static void clearPreferences(Context context, String spName) {
        context.getSharedPreferences(spName, 0).edit().clear().commit();
    }
}
