package com.fendabex.adiscope.core.interstitial;

import android.app.Activity;

import com.fendabex.adiscope.interstitial.InterstitialAd;

/**
 * The interstitial ad with its cache of loaded units (empty: no interstitial network adapter
 * ships with the app); reset() drops it when the audience changes.
 */
public class InterstitialAdImpl implements InterstitialAd {
    private final Activity activity;
    private final java.util.Map<String, Object> loadedUnits = new java.util.HashMap<>();

    public InterstitialAdImpl(Activity activity) {
        this.activity = activity;
    }

    public synchronized void reset() {
        loadedUnits.clear();
    }
}
