// Stand-in for MobPush (com.mob.pushsdk), which the registry does not serve: reads the push
// payload that a tapped stand-in notification (MobPush.deliverNotification) put in the launch
// intent.
package com.mob.pushsdk;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MobPushUtils {
    /** Extra of the launch intent holding the message's extras as a JSON object. */
    public static final String EXTRA_PUSH_DATA = "mobpush_extras";

    private MobPushUtils() {
    }

    /** The payloads carried by the intent, one JSON object each; empty when it carries none. */
    public static JSONArray parseMainPluginPushIntent(Intent intent) {
        JSONArray result = new JSONArray();
        String data = intent == null ? null : intent.getStringExtra(EXTRA_PUSH_DATA);
        if (data != null) {
            try {
                result.put(new JSONObject(data));
            } catch (JSONException ignored) {
            }
        }
        return result;
    }
}
