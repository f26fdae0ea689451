package com.fendabex.adiscope.core;

import android.content.Context;

import com.fendabex.adiscope.core.adapter.AdapterClassResolver;

import org.json.JSONObject;

/**
 * The network adapters the app ships, as JSON: network name to the adapter's version (its jar's
 * implementation version, "unknown" where the jar names none).
 */
public final class NetworkVersionUtil {
    private static final String[] NETWORKS = {"admob", "admanager", "chartboost", "pangle", "vungle", "tnkpub", "max"};

    private NetworkVersionUtil() {
    }

    public static String getAllNetworkVersion(Context context) {
        JSONObject versions = new JSONObject();
        for (String network : NETWORKS) {
            try {
                Class<?> adapter = Class.forName(AdapterClassResolver.getAdapterClassName(network), false, context.getClassLoader());
                String version = adapter.getPackage() == null ? null : adapter.getPackage().getImplementationVersion();
                versions.put(network, version == null ? "unknown" : version);
            } catch (Exception ignored) {
                // the app does not ship this network
            }
        }
        return versions.toString();
    }
}
