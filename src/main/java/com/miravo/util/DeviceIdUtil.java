/*
 * Returns the device's Android ID from secure settings, passed through ValueFormat.strToStr.
 */
package com.miravo.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdUtil {

    public static String getDeviceId(Context context) {
        return ValueFormat.strToStr(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
