/*
 * Wraps the AppLovin incentivized-interstitial SDK as a rewarded-video network for the mediation
 * base class. initialize starts the SDK with the forwarder's init listener. loadPlacement builds
 * and preloads one ad object per placement id and keeps it in mRewardVideoMap. isLoaded and
 * showPlacement later look that object up under the same server-parameter key. Load, playback and
 * reward events pass through AppLovinMediationEventForwarder, while clicks go straight to the
 * mediation listener.
 */
package com.fendabex.adiscope.adapter.applovin;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinSdk;
import com.fendabex.adiscope.core.model.UnitInfo;
import com.fendabex.adiscope.mediation.AbsMediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.IMediationRewardedVideoAdListener;

public class AppLovinAdapter extends AbsMediationRewardedVideoAdAdapter<AppLovinMediationEventForwarder, AppLovinIncentivizedInterstitial> {

    private static final String NETWORK_NAME     = "applovin";

    /**
     * Key under which the server parameters carry the placement id; getPlacementIdKey also returns
     * it, so loading and isLoaded read the same entry.
     */
    private static final String PLACEMENT_ID = "placement_id";


    /* Reward Item */
    static final String APPLOVIN_AMOUNT = "amount";
    /**
     * The forwarder uses these two keys to read amount and currency from the reward-verification
     * map when it builds the reward item.
     */
    static final String APPLOVIN_CURRENCY = "currency";

    @Override
    protected AppLovinMediationEventForwarder getMediationEventForwarder() {
        // Each call builds a new forwarder bound to the current activity.
        return new AppLovinMediationEventForwarder(mActivity);
    }

    @Override
    public void initialize(Activity activity, String appid, IMediationRewardedVideoAdListener mediationListener, Bundle serverExtras) {
        super.initialize(activity, appid, mediationListener, serverExtras);
        AppLovinSdk.initializeSdk(mActivity,mForwarder.getNetworkInitListener());
    }

    @Override
    protected void loadPlacement(UnitInfo.NetworkMeta networkMeta) {
        // 로드 처리
        String placementId = (String)networkMeta.getServerParameters().get(PLACEMENT_ID);

        // Each load builds a fresh ad object, and the put below replaces any earlier one for the
        // same placement, so isLoaded and show always see the latest load.
        AppLovinIncentivizedInterstitial adView = new AppLovinIncentivizedInterstitial(placementId, AppLovinSdk.getInstance(mActivity));
        adView.preload(mForwarder.getNetworkLoadListener());
        mRewardVideoMap.put(placementId, adView);

        // 로드 이벤트 대기 처리
        startLoadEventWaiter(networkMeta);
    }

    @Override
    protected void showPlacement(AppLovinIncentivizedInterstitial adView, String placementId, UnitInfo.NetworkMeta networkMeta) {
        // 보여주기 처리

        // 매 노출시 마다 트레이스 아이디를 설정함
        adView.setUserIdentifier(mAdiscopeTraceId);

        // The ad is shown with the forwarder's reward and playback listeners and no display
        // listener; clicks bypass the forwarder and reach the mediation listener with this
        // placement and meta.
        adView.show(mActivity,  mForwarder.getNetworkRewardListener(), mForwarder.getNetworkShowListener(), null, new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                mMediationRewardedVideoAdListener.onClicked(placementId, networkMeta);
            }
        });
    }

    @Override
    public void onDestroy() {
    }


    @Override
    public String getName() {
        return NETWORK_NAME;
    }

    @Override
    public boolean isInitialized() {
        // Returns false until an activity is set; after that it reports the SDK instance's own
        // initialized flag.
        if (mActivity != null) {
            AppLovinSdk sdk = AppLovinSdk.getInstance(mActivity);
            if (sdk != null) {
                return sdk.isInitialized();
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded(UnitInfo.NetworkMeta networkMeta) {
        boolean result = false;
        // 로드 여부 반환 처리
        String key = (String)networkMeta.getServerParameters().get(getPlacementIdKey());
        // A placement that was never loaded has no entry and gives false, as does an ad that is
        // not yet ready to display.
        AppLovinIncentivizedInterstitial adView = mRewardVideoMap.get(key);
        if(adView != null) {
            result = adView.isAdReadyToDisplay();
        }
        return result;
    }

    @Override
    public String getPlacementIdKey() {
        return PLACEMENT_ID;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public String getVersionName() {
        return "10.3.5.0";
    }

    /*
    * 권한
    * */
    @Override
    public String[] getRequiredPermissions () {
        // The network asks for no extra runtime permissions.
        return new String[]{};
    }

}
