/*
 * Completes one preload step: when the request succeeds, the step's ad item is stored in its
 * rewarded video ad and then reported as loaded.
 */
package com.fendabex.adiscope.core.adapter;

import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

class PreloadStepCallback implements Callback {

    final PreloadStep step;

    PreloadStepCallback(PreloadStep step) {
        this.step = step;
    }

    /**
     * A failed step changes no state and reports nothing.
     */
    @Override
    public void onFailure(Executor executor, Throwable throwable) {
        // do nothing
    }

    @Override
    public void onResponse(Executor executor, Response response) {
        this.step.rewardedVideoAd.storeAd(this.step.adItem);
        this.step.rewardedVideoAd.notifyLoaded(this.step.adItem);
    }
}
