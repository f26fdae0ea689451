/*
 * A mediation network's adapter follows this contract for rewarded interstitials. The adapter is
 * first initialized with a listener; each network meta is then initialized, loaded and shown, and
 * outcomes go back through that listener.
 */
package com.fendabex.adiscope.mediation.rewardedinterstitial;

import android.app.Activity;
import android.os.Bundle;

import com.fendabex.adiscope.core.model.RewardedInterstitialUnitInfo;

/**
 * A network's rewarded-interstitial adapter, found by AdapterLoader.
 */
public interface IMediationRewardedInterstitialAdAdapter {
    boolean isInitializedAdapter();

    void initializeAdapter(Activity activity, IMediationRewardedInterstitialAdListener listener, Bundle bundle);

    String getName();

    String getVersionName();

    boolean isInitializedRewardedInterstitial();

    void initializeRewardedInterstitial(RewardedInterstitialUnitInfo.NetworkMeta networkMeta);

    void loadRewardedInterstitial(RewardedInterstitialUnitInfo.NetworkMeta networkMeta);

    /**
     * Unlike load, show receives the unit id, which matches the listener's show-side callbacks
     * that carry one.
     */
    void showRewardedInterstitial(String unitId, Activity activity, RewardedInterstitialUnitInfo.NetworkMeta networkMeta);

    /**
     * The server-parameter key that holds the network's placement id.
     */
    String getRewardedInterstitialPlacementId();

    void onDestroy();
}
