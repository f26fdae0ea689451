/*
 * A single shared factory for the rewarded video ad. Each create call returns a new
 * CachedRewardedVideoAd for the given activity, with its own empty cache.
 */
package com.fendabex.adiscope.core.adapter;

import android.app.Activity;

import com.fendabex.adiscope.reward.RewardedVideoAd;

public final class RewardedVideoAdFactory {
    private static final RewardedVideoAdFactory INSTANCE = new RewardedVideoAdFactory();

    private RewardedVideoAdFactory() {
    }

    public static RewardedVideoAdFactory getInstance() {
        return INSTANCE;
    }

    public RewardedVideoAd create(Activity activity) {
        return new CachedRewardedVideoAd(activity);
    }
}
