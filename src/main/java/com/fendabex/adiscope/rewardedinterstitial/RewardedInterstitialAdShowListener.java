/*
 * Sends a rewarded interstitial's events to the app, each keyed by unit id: the load outcome, the
 * show lifecycle including a skip, and the reward with the granted RewardItem.
 */
package com.fendabex.adiscope.rewardedinterstitial;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.reward.RewardItem;

public interface RewardedInterstitialAdShowListener {
    void onRewardedInterstitialAdLoaded(String unitId);

    void onRewardedInterstitialAdFailedToLoad(String unitId, AdiscopeError error);

    void onRewardedInterstitialAdOpened(String unitId);

    void onRewardedInterstitialAdClosed(String unitId);

    void onRewardedInterstitialAdFailedToShow(String unitId, AdiscopeError error);

    void onRewardedInterstitialAdSkipped(String unitId);

    void onRewardedInterstitialAdRewarded(String unitId, RewardItem rewardItem);
}
