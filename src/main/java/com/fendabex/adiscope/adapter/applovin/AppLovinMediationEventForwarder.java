/*
 * Turns the four AppLovin callback interfaces into the mediation base class's init, load, show and
 * reward events. Each getter creates its listener once and caches it in the inherited field, so
 * every load and show reuses the same instance. The reward listener and the playback listener
 * share three fields. Verification sets the flag and the reward data, and the end of playback
 * reads them to decide whether to report a reward before the close. The flag is cleared when a
 * load result arrives and when a reward is rejected.
 */
package com.fendabex.adiscope.adapter.applovin;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.AdiscopeNetworkResult;
import com.fendabex.adiscope.mediation.AbsMediationEventForwarder;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.util.Utils;

import java.util.Map;

public class AppLovinMediationEventForwarder extends AbsMediationEventForwarder<AppLovinSdk.SdkInitializationListener, AppLovinAdLoadListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener>  {

    /**
     * True only between a verified-reward callback and the next load result or rejection; it gates
     * reward delivery when playback ends.
     */
    private boolean isRewardVerified = false;

    /**
     * Amount and currency copied from the verification map and read later by the reward item's
     * getters.
     */
    private long mRewardedAmount;
    private String mRewardedUnit;

    public AppLovinMediationEventForwarder(Activity activity) {
        super(activity);
    }

    @Override
    public AppLovinSdk.SdkInitializationListener getNetworkInitListener() {
        if(networkInitListener == null)  {
            networkInitListener = new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                    if(initAdapterListener != null) {
                        // Passes the SDK instance's isInitialized value rather than a fixed true.
                        initAdapterListener.onResultInit(AppLovinSdk.getInstance(mActivity).isInitialized());
                    }
                }
            };
        }

        return networkInitListener;
    }

    @Override
    public AppLovinAdLoadListener getNetworkLoadListener() {
        if(networkLoadListener == null)  {
            networkLoadListener = new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    // A new load clears any reward flag left over from an earlier ad.
                    isRewardVerified = false;
                    if(loadAdapterListener != null) {
                        loadAdapterListener.onSuccessLoad();
                    }
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    isRewardVerified = false;
                    if(loadAdapterListener != null) {
                        // The extras carry the raw network code and a mapped result, both reported
                        // as MEDIATION_ERROR. For example, errorCode -1 gives RESULT_COMMON_FAIL,
                        // while 204 gives RESULT_NO_FILL.
                        Bundle extras = new Bundle();
                        extras.putInt("network_error_code", errorCode);

                        if(errorCode == 204) { // no fill
                            extras.putInt("result", AdiscopeNetworkResult.RESULT_NO_FILL);
                        } else { // 기타 에러
                            extras.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL);
                        }

                        loadAdapterListener.onFailedLoad(AdiscopeError.MEDIATION_ERROR, extras);
                    }
                }
            };
        }

        return networkLoadListener;
    }

    @Override
    public AppLovinAdVideoPlaybackListener getNetworkShowListener() {
        if(networkShowListener == null) {
            // 보여주기 리스너 처리
            // 보여주기 이벤트 리스너
            networkShowListener = new AppLovinAdVideoPlaybackListener() {
                @Override
                public void videoPlaybackBegan(AppLovinAd ad) {
                    // 노출함
                    if(showAdapterListener != null) {
                        showAdapterListener.onAdOpened();
                    }
                }

                @Override
                public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {

                    // 노출 종료
                    // Reward 검증 내역이 있을경우 보상 전달함. 만료처리 함.
                    if(showAdapterListener != null) {
                        // A reward is sent only when verification arrived before playback ended
                        // and the video was fully watched; a partial view or an unverified play
                        // still closes without a reward.
                        if(isRewardVerified) {
                            if(fullyWatched)  {
                                showAdapterListener.onRewarded(new RewardItem() {
                                    // The item reads mRewardedUnit and mRewardedAmount when its
                                    // getters are called, not when it is created, so a later
                                    // verification would change what it reports.
                                    @Override
                                    public String getType() {
                                        return mRewardedUnit;
                                    }

                                    @Override
                                    public long getAmount() {
                                        return mRewardedAmount;
                                    }
                                });
                            }
                        }
                        // Close is reported in every case once a show listener exists, and always
                        // after any reward.
                        showAdapterListener.onAdClosed();
                    }
                }
            };
        }

        return networkShowListener;
    }

    @Override
    public AppLovinAdRewardListener getNetworkRewardListener() {
        // Reward 검증 이벤트 리스너
        if(networkRewardListener == null) {
            networkRewardListener = new AppLovinAdRewardListener() {
                @Override
                public void userRewardVerified(AppLovinAd ad, Map<String, String> map) {
                    // 리워드 검증 성공시 특정 로직이 없어도 이럴경우 리워드 보상 전달함
                    isRewardVerified = true;
                    // The amount string is converted to int and widened to long; the currency
                    // string is stored as given, and is null when the key is absent from the map.
                    mRewardedAmount = Utils.convertStringToInt(map.get(AppLovinAdapter.APPLOVIN_AMOUNT));
                    mRewardedUnit = map.get(AppLovinAdapter.APPLOVIN_CURRENCY);
                }

                // Over-quota, failed validation and declined views leave the flag and the reward
                // data unchanged.
                @Override
                public void userOverQuota(AppLovinAd ad, Map<String, String> map) {
                }

                @Override
                public void userRewardRejected(AppLovinAd ad, Map<String, String> map) {
                    // 리워드 검증 거부시 특정 로직 있으면 삽입하면 됨
                    isRewardVerified = false;
                }

                @Override
                public void validationRequestFailed(AppLovinAd ad, int responseCode) {

                }

                public void userDeclinedToViewAd(AppLovinAd ad) {

                }
            };
        }


        return networkRewardListener;
    }
}
