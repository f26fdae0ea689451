package com.brareno.device.util;

import android.content.res.Resources;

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
}
