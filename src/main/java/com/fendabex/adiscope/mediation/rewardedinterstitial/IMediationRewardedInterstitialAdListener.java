/*
 * Callbacks from an adapter to the SDK for rewarded interstitials. Load results carry only the
 * network meta, while show-side events also carry the unit id. Initialization results name the
 * adapter that reported them.
 */
package com.fendabex.adiscope.mediation.rewardedinterstitial;

import android.os.Bundle;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.model.RewardedInterstitialUnitInfo.NetworkMeta;
import com.fendabex.adiscope.reward.RewardItem;

public interface IMediationRewardedInterstitialAdListener {
    void onLoaded(NetworkMeta networkMeta);

    void onFailedToLoad(NetworkMeta networkMeta, AdiscopeError error, Bundle bundle);

    void onAdOpened(String unitId, NetworkMeta networkMeta);

    void onAdClicked(String unitId, NetworkMeta networkMeta);

    void onAdClosed(String unitId, NetworkMeta networkMeta);

    void onAdFailedToShow(String unitId, NetworkMeta networkMeta, AdiscopeError error, Bundle bundle);

    void onRewarded(String unitId, NetworkMeta networkMeta, RewardItem item);

    /**
     * Initialization callbacks pass the adapter itself, so one listener can tell several adapters
     * apart.
     */
    void onInitializationSucceeded(IMediationRewardedInterstitialAdAdapter adapter, NetworkMeta networkMeta);

    void onInitializationFailed(IMediationRewardedInterstitialAdAdapter adapter, AdiscopeError error, NetworkMeta networkMeta);
}
