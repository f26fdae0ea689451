package com.fendabex.adiscope.core.device;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the app holds every one of the given runtime permissions.
 */
public final class PermissionChecker {
    private PermissionChecker() {
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
