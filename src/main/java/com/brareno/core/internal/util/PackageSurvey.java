/*
 * Lists the package names of installed apps without the system flag as one comma-separated string.
 */
package com.brareno.core.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The apps the user installed (not system apps).
 */
public final class PackageSurvey {
    private PackageSurvey() {
    }

    /** Their package names, comma-separated. */
    public static String getAllNonSystemPackages(Context ctx) {
        StringBuilder sb = new StringBuilder();
        for (ApplicationInfo info : ctx.getPackageManager().getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // A comma goes only before the second and later names; with no such app the result
                // is empty.
                sb.append(sb.length() == 0 ? "" : ",").append(info.packageName);
            }
        }
        return sb.toString();
    }
}
