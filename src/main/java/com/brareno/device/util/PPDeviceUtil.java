package com.brareno.device.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class PPDeviceUtil {
    private PPDeviceUtil() {}

    /**
     * The device's language setting, read from the system so an app override does not change it.
     */
    public static Locale getAppLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    public static String getAcceptLanguage() {
        return getAppLocale().toLanguageTag();
    }

    /**
     * The country of the SIM (ISO 3166 code, lower case), else of the network, else of the locale.
     */
    public static String getCountryISO(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        if (iso == null || iso.isEmpty()) {
            iso = tm == null ? null : tm.getNetworkCountryIso();
        }
        return iso == null || iso.isEmpty() ? getAppLocale().getCountry().toLowerCase(Locale.US) : iso;
    }

    /**
     * The phone number of the SIM, or null without the phone permission or a number.
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getMyNumber(Context context) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * True when the device can send SMS: it has telephony messaging and a ready SIM.
     */
    public static boolean isAvailableSMS(Activity activity) {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING)) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
