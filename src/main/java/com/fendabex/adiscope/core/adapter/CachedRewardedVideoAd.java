package com.fendabex.adiscope.core.adapter;

import android.app.Activity;

import com.fendabex.adiscope.core.CoreManager;
import com.fendabex.adiscope.listener.AdiscopeInitializeListener;
import com.fendabex.adiscope.reward.RewardedVideoAd;

/**
 * The rewarded video ad with its cache of loaded units. No video network adapter ships with the
 * app, so the cache stays empty; reset() drops it when the user changes.
 */
public class CachedRewardedVideoAd implements RewardedVideoAd {
    private final Activity activity;
    private final java.util.Map<String, Object> loadedUnits = new java.util.HashMap<>();

    CachedRewardedVideoAd(Activity activity) {
        this.activity = activity;
    }

    public synchronized void reset() {
        loadedUnits.clear();
    }

    /**
     * Called at the end of initialize when the server enabled video v2: there is no media info of
     * video networks to fetch, so the listener gets the initialize result.
     */
    public void initMediaInfo(AdiscopeInitializeListener listener) {
        listener.onInitialized(CoreManager.getInstance().isInitialized());
    }
}
