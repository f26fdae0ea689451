/*
 * The app loads or preloads units, checks isLoaded, then shows a unit with or without a popup.
 * Status queries answer through IUnitStatus and events go to the set listener.
 */
package com.fendabex.adiscope.rewardedinterstitial;

import com.fendabex.adiscope.model.IUnitStatus;

public interface RewardedInterstitialAd {
    void setRewardedInterstitialAdListener(RewardedInterstitialAdShowListener listener);

    void getUnitStatus(String unitId, IUnitStatus callback);

    boolean isLoaded(String unitId);

    void showWithPopup(String unitId);

    void show(String unitId);

    void load(String unitId);

    void preloadAll();

    void preloadUnit(String[] unitIds);
}
