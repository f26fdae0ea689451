package com.brareno.ui.internal;

import android.content.pm.ActivityInfo;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;

/**
 * Screen helpers of the facade's activities.
 */
public class UIHelper {
    private static final String SDK_VERSION = "1.8 170111";

    /** The orientation the SDK's screens take, worked out again from the config after a reset. */
    private static Integer screenOrientation;

    /** Forgets the orientation, so the next screen reads it from the current config. */
    public static void resetScreenOrientation() {
        screenOrientation = null;
    }

    public static int getScreenOrientation() {
        if (screenOrientation == null) {
            PPConfig.ScreenOrientation o = PPCore.getInstance().getConfig().optionalConfig.screenOrientation;
            screenOrientation = o == PPConfig.ScreenOrientation.PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : o == PPConfig.ScreenOrientation.SENSOR_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return screenOrientation;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
