/*
 * Maps a short ad network name to the fully qualified class name of its adapter, so callers can
 * find the adapter class by name; any name not listed yields an empty string, not null.
 */
package com.fendabex.adiscope.core.adapter;

public abstract class AdapterClassResolver {

    public static String getAdapterClassName(String network) {
        // The network must be non-null, since switching on a null String throws
        // NullPointerException.
        switch (network) {
            case "admob":
                return "com.fendabex.adiscope.adapter.admob.AdMobAdapter";
            case "admanager":
                return "com.fendabex.adiscope.adapter.admob.AdmanagerAdapter";
            case "chartboost":
                return "com.fendabex.adiscope.adapter.chartboost.ChartboostAdapter";
            case "pangle":
                return "com.fendabex.adiscope.adapter.pangle.PangleAdapter";
            case "vungle":
                return "com.fendabex.adiscope.adapter.vungle.VungleAdapter";
            case "tnkpub":
                return "com.fendabex.adiscope.adapter.tnkpub.TnkPubAdapter";
            case "max":
                return "com.fendabex.adiscope.adapter.max.MaxAdapter";
            default:
                return "";
        }
    }

}
