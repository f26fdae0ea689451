/*
 * Finds resource ids by name and type within the context's own package, without generated R
 * references.
 */
package com.fendabex.adiscope.util;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package.
 */
public final class ResId {
    private ResId() {
    }

    public static int getLayoutId(Context context, String name) {
        // getIdentifier returns 0 when no resource of that name exists, so callers must check for
        // 0.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
