package com.fendabex.adiscope.core.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's udid: a random id made once per install and kept in the SDK's preferences.
 */
public final class DeviceTokenUtil {
    private DeviceTokenUtil() {
    }

    public static synchronized String getDeviceToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("adiscope_device", Context.MODE_PRIVATE);
        String token = prefs.getString("udid", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("udid", token).apply();
        }
        return token;
    }
}
