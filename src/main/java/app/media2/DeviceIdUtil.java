/*
 * Returns the telephony device identifier for the activity. It returns an empty string when no
 * TelephonyManager is available or when the call throws.
 */
package app.media2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceIdUtil {
    @SuppressLint("MissingPermission")
    public static String getDeviceId(Activity act)
    {
        String deviceId= "";
        TelephonyManager telephonyManager = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            try{
                deviceId = telephonyManager.getDeviceId();
            } catch(Exception ignored){}
        }
        return deviceId;
    }
}
