/*
 * Receives the result of a request made during rewarded video preloading; whether it fails or
 * succeeds, it updates the shared CachedRewardedVideoAd and ends by scheduling the next preload.
 */
package com.fendabex.adiscope.core.adapter;

import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

class PreloadRetryCallback implements Callback {

    final CachedRewardedVideoAd rewardedVideoAd;

    PreloadRetryCallback(CachedRewardedVideoAd rewardedVideoAd) {
        this.rewardedVideoAd = rewardedVideoAd;
    }

    @Override
    public void onFailure(Executor executor, Throwable throwable) {
        // On failure the preloading flag is cleared and multi-preload is turned off before
        // rescheduling.
        this.rewardedVideoAd.preloading = false;
        this.rewardedVideoAd.multiPreloader.unactiveMultiPreload();
        this.rewardedVideoAd.scheduleNextPreload();
    }

    @Override
    public void onResponse(Executor executor, Response response) {
        // On success the ad's state is reset and its retry timer started before rescheduling.
        this.rewardedVideoAd.resetState();
        this.rewardedVideoAd.retryTimer.start();
        this.rewardedVideoAd.scheduleNextPreload();
    }
}
