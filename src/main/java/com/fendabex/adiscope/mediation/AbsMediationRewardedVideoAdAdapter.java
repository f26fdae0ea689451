/*
 * Base for rewarded-video mediation adapters. It runs each ad network's load and show through a
 * per-placement timeout and passes every result to the listener given at initialize. initialize
 * must run first: it keeps the outer listener, builds the wrapping listener that all paths report
 * through, and reads the timeout. A load goes straight to loadAd, or, when the network SDK is not
 * ready, starts SDK init once and loads from the init callback. timeoutRunnables, keyed by
 * placement id, marks a load as in flight and ends it with a timeout result when no answer arrives
 * in time.
 */
package com.fendabex.adiscope.mediation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fendabex.adiscope.AdiscopeDescription;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.AdiscopeNetworkResult;
import com.fendabex.adiscope.core.device.Logger;
import com.fendabex.adiscope.core.model.MediaInfo;
import com.fendabex.adiscope.core.model.NetworkResponseData;
import com.fendabex.adiscope.core.model.UnitInfo;
import com.fendabex.adiscope.core.model.request.RVLoadRequest;
import com.fendabex.adiscope.core.unit.ExtractorRegistry;
import com.fendabex.adiscope.core.util.AdapterVersionReader;
import com.fendabex.adiscope.mediation.reward.IMediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.IMediationRewardedVideoAdListener;
import com.fendabex.adiscope.reward.RewardItem;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;

/**
 * RV is the subclass's ad object type; here it appears only as the first half of the pairs in
 * mRewardVideoMap.
 */
public abstract class AbsMediationRewardedVideoAdAdapter<RV> implements IMediationRewardedVideoAdAdapter {
    /**
     * Bundle keys for the extras sent to listeners; PARAM_KEY_NETWORK_TIMEOUT is also read from
     * the server fields in initialize.
     */
    public static final String PARAM_KEY_TRACE_ID = "adiscopeTraceId";
    public static final String PARAM_KEY_PLACEMENT_ID = "placement_id";
    public static final String PARAM_KEY_NETWORK = "network";
    public static final String PARAM_KEY_NETWORK_VERSION = "networkVersion";
    public static final String PARAM_KEY_RESULT = "result";
    public static final String PARAM_KEY_DESC = "desc";
    public static final String PARAM_KEY_NETWORK_DESC = "network_desc";
    public static final String PARAM_KEY_NETWORK_ERROR_CODE = "network_error_code";
    public static final String PARAM_KEY_NETWORK_TIMEOUT = "networkTimeout";
    public static final String PARAM_KEY_BID_NETWORK_ERROR_CODE = "bid_network_error_code";
    public static final String PARAM_KEY_BID_NETWORK_ERROR_MESSAGE = "bid_network_error_message";

    /**
     * Delay in milliseconds for every load timer, as Handler.postDelayed takes it; it is 0 until
     * initialize sets it, and 0 also when the server fields lack the key.
     */
    private int mNetworkTimeout;
    protected Activity mActivity;
    protected String mAdiscopeTraceId = "";
    /**
     * Wrapper from createMediationListener; reporting through it is what cancels timers and clears
     * cached ads before events reach adListener.
     */
    protected IMediationRewardedVideoAdListener mMediationRewardedVideoAdListener;
    /**
     * Cached ads keyed by placement id; this base class only reads entries and removes them on
     * load failure, show failure or open.
     */
    public HashMap<String, Pair<RV, IMediationRewardedVideoAdListener>> mRewardVideoMap = new HashMap<>();

    protected Bundle mInitServerParameters;
    /**
     * Outer listener from initialize; the wrapper forwards each event to it only when it is
     * non-null.
     */
    private IMediationRewardedVideoAdListener adListener;
    protected boolean adapterInitialized;
    /**
     * True while an SDK init started by networkSdkInitialize or loadWithSdkInitialize is running,
     * so a second request starts no new init; both init listeners reset it when the result
     * arrives.
     */
    private boolean initializing = false;

    /**
     * One pending timer per placement id; the presence of a key is how loadAd and
     * loadWithSdkInitialize tell that a load for that placement is already in flight.
     */
    private final ConcurrentHashMap<String, Runnable> timeoutRunnables = new ConcurrentHashMap<>();
    /**
     * Bound to the main looper, so every timeout runs on the main thread whichever thread started
     * it.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    protected abstract void loadPlacement(RVLoadRequest rvRequest, IMediationRewardedVideoAdListener listener);
    protected abstract void showPlacement(String tag, RVLoadRequest rvRequest);


    public void setActivity(Activity activity) {
        Logger.debug("setActivity before="+mActivity + ", after="+activity);
        this.mActivity = activity;
    }

    public String getAdiscopeTraceId() {
        return mAdiscopeTraceId;
    }

    @Override
    public void setAdiscopeTraceId(String traceId) {
        mAdiscopeTraceId = traceId;
    }

    /**
     * Example: package com.x.adapter.foo gives indexOf at ".adapter.foo" and substring(i + 1)
     * returns "adapter.foo"; with no ".adapter." segment and getName() "Foo" the result is
     * "adapter.foo".
     */
    protected String getModuleNameFromPackage() {
        String packageName = getClass().getPackage().getName();
        int i = packageName.indexOf(".adapter.");

        if (i >= 0) {
            return packageName.substring(i + 1);
        }

        return "adapter." + getName().toLowerCase();
    }

    @Override
    public String getVersionName() {
        String moduleName = getModuleNameFromPackage();
        return AdapterVersionReader.INSTANCE.readVersion(moduleName);
    }

    @Override
    public void initialize(Activity activity, String appToken,
                           IMediationRewardedVideoAdListener listener, Bundle serverFields) {
        mActivity = activity;
        adListener = listener;
        // The wrapper is created here, so a load or show before initialize has no listener to
        // report to.
        mMediationRewardedVideoAdListener = createMediationListener();
        mInitServerParameters = serverFields;
        // Bundle.getInt returns 0 for a missing key, which makes every timer fire on the next
        // main-looper pass.
        mNetworkTimeout = serverFields.getInt(PARAM_KEY_NETWORK_TIMEOUT);
        adapterInitialized = true;
    }

    @Override
    public boolean isAdapterInitialized() {
        return adapterInitialized;
    }

    @Override
    public void loadAd(RVLoadRequest request, boolean isRetry) {
            // An empty placement fails at once, before any timer starts, reporting the adapter
            // name and the placement key the network's extractor expects in the server settings.
            if (TextUtils.isEmpty(request.getPlacementId())) {
                Bundle result = new Bundle();
                result.putString("PLACEMENT_EMPTY_ADAPTER_NAME", getName());
                result.putString("PLACEMENT_EMPTY_PLACEMENT_ID", ExtractorRegistry.getExtractor(request.getNetworkName()).getPlacementIdKey());
                result.putString(AbsMediationRewardedVideoAdAdapter.PARAM_KEY_DESC, AdiscopeDescription.NETWORK_LOAD_PLACEMENT_EMPTY);

                loadFail(request, AdiscopeError.SERVER_SETTING_ERROR, result);
                return;
            }

            // isRetry is true only for the call from the init callback, whose timer was already
            // started in loadWithSdkInitialize; skipping this check there keeps that timer's own
            // key from dropping the load, and skipping startTimeout avoids a second timer.
            if (!isRetry && timeoutRunnables.containsKey(request.getPlacementId())) {
                Logger.log("sooyeon", "already loading this placementId " + request.getNetworkName() + "," + request.getPlacementId());
                return;
            }

            if (!isRetry)
                startTimeout(request);

            // An ad that is already loaded is reported as loaded without calling the network; its
            // timer, just started, is canceled first so it cannot also report a timeout.
            if (isLoaded(request.getPlacementId())) {
                cancelTimeout(request.getPlacementId());
                NetworkResponseData networkResponseData = new NetworkResponseData(request.getNetworkName(), request.getPlacementId());

                // Bidding requests also carry the network's bidding info when
                // getBiddingResponseInfo returns some.
                if (request.isBidding()) {
                    Bundle biddingResponseInfo = getBiddingResponseInfo(request.getPlacementId());
                    if (biddingResponseInfo != null)
                        networkResponseData.getBiddingInfo().putAll(biddingResponseInfo);
                }

                mMediationRewardedVideoAdListener.onAdLoaded(networkResponseData);
            } else {
                // Otherwise the subclass loads and reports to the wrapper, whose onAdLoaded or
                // onAdFailedToLoad cancels the timer.
                loadPlacement(request, mMediationRewardedVideoAdListener);
            }
    }

    /**
     * Shared failure path for empty placements and timeouts: cancel the timer, report through the
     * wrapper, then drop any cached ad; the wrapper's own cancelTimeout then finds no entry and
     * returns.
     */
    protected void loadFail(RVLoadRequest request, AdiscopeError error, Bundle bundle) {
        cancelTimeout(request.getPlacementId());
        NetworkResponseData networkResponseData = new NetworkResponseData(request.getNetworkName(), request.getPlacementId());
        mMediationRewardedVideoAdListener.onAdFailedToLoad(networkResponseData, error, bundle);
        mRewardVideoMap.remove(request.getPlacementId());
    }

    @Override
    public void showVideo(String tag, UnitInfo.NetworkMeta networkMeta) {
        // A show needs both isLoaded and an entry in mRewardVideoMap; the request passed to
        // showPlacement is rebuilt from the placement id and network name only.
        String placementId = networkMeta.getPlacementId();
        boolean isLoadedPlacement = isLoaded(placementId);

        if (isLoadedPlacement) {
            Pair<RV, IMediationRewardedVideoAdListener> cachedAd = mRewardVideoMap.get(placementId);

            if (cachedAd != null) {
                Logger.log("sooyeon", tag + " showVideo " + networkMeta.getPlacementId() + "," + networkMeta.getNetworkName());
                RVLoadRequest request = new RVLoadRequest.Builder(placementId).withNetworkName(networkMeta.getNetworkName()).build();
                showPlacement(tag, request);
            }
        } else {
            // A placement that is not loaded gets a show failure with MEDIATION_ERROR and
            // NOT_LOADED_ITEM instead of a call to the network.
            Bundle result = new Bundle();
            result.putString(AbsMediationRewardedVideoAdAdapter.PARAM_KEY_DESC, AdiscopeDescription.NOT_LOADED_ITEM);

            showFail(networkMeta, AdiscopeError.MEDIATION_ERROR, result);
        }
    }

    @Override
    public void loadAdCancel(UnitInfo.NetworkMeta networkMeta) {
    }

    /**
     * Init without a load and without a timer: an init already running, from either path, makes
     * this return with no callback, and an SDK already up gets onInitNetworkInitialized at once.
     */
    public void networkSdkInitialize(MediaInfo.NetworkMeta mediaNetworkMeta) {
        if (!isSDKInitialized()) {
            if (initializing)
                return;

            initializing = true;
            sdkInitialize(mediaNetworkMeta, getAutoInitListener(mediaNetworkMeta));
        } else {
            Logger.log("sooyeon", "auto initialize 진입했으나 이미 이닛 완료된 상태 => " + mediaNetworkMeta.getNetworkName());
            // network sdk 초기화 완료
            mMediationRewardedVideoAdListener.onInitNetworkInitialized(mediaNetworkMeta);
        }
    }

    @Override
    public void loadWithSdkInitialize(RVLoadRequest rvLoadRequest) {
        // A load that arrives while init is already running gets its timer, so it still ends in a
        // result; one for a placement already in flight is dropped as loadAd drops it.
        if (!isSDKInitialized()) {
            if (initializing) {
                if (!timeoutRunnables.containsKey(rvLoadRequest.getPlacementId()))
                    startTimeout(rvLoadRequest);
                return;
            }

            initializing = true;
            // The timer starts before sdkInitialize so a slow init still ends in a timeout result
            // for this request.
            startTimeout(rvLoadRequest);
            sdkInitialize(rvLoadRequest, getInitListener(rvLoadRequest));
        } else {
            // With the SDK up this is a plain first load, so the in-flight check and a new timer
            // apply.
            loadAd(rvLoadRequest, false);
        }
    }

    /**
     * Listener for networkSdkInitialize; it reports only init success or failure, never a load
     * result.
     */
    private MediationEventForwardInterface.onInitListener getAutoInitListener(MediaInfo.NetworkMeta mediaNetworkMeta) {
        return new MediationEventForwardInterface.onInitListener() {
            @Override
            public void onResultInit(boolean isSuccess) {
                // Cleared before reporting so a listener that starts another init from the
                // callback is not turned away.
                initializing = false;

                if (isSuccess) {
                    // network sdk 초기화 완료
                    mMediationRewardedVideoAdListener.onInitNetworkInitialized(mediaNetworkMeta);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(PARAM_KEY_DESC, AdiscopeDescription.NETWORK_INITIALIZATION_FAILED);
                    mMediationRewardedVideoAdListener.onInitNetworkInitializedFail(
                            AdiscopeError.SERVER_SETTING_ERROR, bundle, mediaNetworkMeta);
                }
            }
        };
    }

    private MediationEventForwardInterface.onInitListener getInitListener(RVLoadRequest rvLoadRequest) {
        return new MediationEventForwardInterface.onInitListener() {
            @Override
            public void onResultInit(boolean isSuccess) {
                AbsMediationRewardedVideoAdAdapter<RV> adapter = AbsMediationRewardedVideoAdAdapter.this;
                initializing = false;

                if (isSuccess) {
                    NetworkResponseData networkResponseData = new NetworkResponseData(rvLoadRequest.getNetworkName(), rvLoadRequest.getPlacementId());
                    // network sdk 초기화 완료
                    if (adapter != null)
                        mMediationRewardedVideoAdListener.onInitializationSucceeded(
                                adapter, networkResponseData);

                    // isRetry true reuses the timer started in loadWithSdkInitialize; only this
                    // request is loaded here, and others that arrived during init end through
                    // their own timers.
                    loadAd(rvLoadRequest, true);
                } else {
                    // The failure is reported here, so the timer started before init must not
                    // report it again.
                    cancelTimeout(rvLoadRequest.getPlacementId());
                    Bundle result = new Bundle();
                    result.putString(PARAM_KEY_DESC, AdiscopeDescription.NETWORK_INITIALIZATION_FAILED);

                    NetworkResponseData networkResponseData = new NetworkResponseData(rvLoadRequest.getNetworkName(), rvLoadRequest.getPlacementId());
                    if (adapter != null)
                        mMediationRewardedVideoAdListener.onInitializationFailed(
                                adapter,
                                AdiscopeError.SERVER_SETTING_ERROR,
                                networkResponseData
                        );
                }}
        };
    }

    /**
     * createTimeoutRunnable registers the runnable in timeoutRunnables before it is posted, so the
     * in-flight mark exists from this call on.
     */
    private void startTimeout(RVLoadRequest request) {
        timeoutHandler.postDelayed(createTimeoutRunnable(request), mNetworkTimeout);
    }

    /**
     * Returns quietly when no timer is registered, as on the second cancel for one result, for
     * example loadFail followed by the wrapper's onAdFailedToLoad.
     */
    private void cancelTimeout(String placementId) {
        Runnable runnable = timeoutRunnables.remove(placementId);

        if (runnable == null)
            return;

        timeoutHandler.removeCallbacks(runnable);
        Logger.debug("Timer canceled for: " + getName() + "'s "  + placementId);
    }

    private Runnable createTimeoutRunnable(RVLoadRequest rvRequest) {
        Runnable runnable = () -> {
            // Removing its own entry first clears the in-flight mark, so a new load for this
            // placement is accepted, and a late network callback finds no timer to cancel.
            cancelTimeout(rvRequest.getPlacementId());
            onTimeout(rvRequest);
        };

        timeoutRunnables.put(rvRequest.getPlacementId(), runnable);
        return runnable;
    }

    /**
     * When the timer fires, the SDK state and isLoaded choose the outcome: SDK up and ad loaded
     * reports success, SDK up without an ad reports a timeout failure, and SDK still down reports
     * both init failure and load failure.
     */
    private void onTimeout(RVLoadRequest rvRequest) {
        if (isSDKInitialized()) {
            if (!isLoaded(rvRequest.getPlacementId())) {
                Bundle bundle = new Bundle();
                bundle.putInt(AbsMediationRewardedVideoAdAdapter.PARAM_KEY_NETWORK_TIMEOUT, mNetworkTimeout);
                bundle.putString(AbsMediationRewardedVideoAdAdapter.PARAM_KEY_DESC, AdiscopeDescription.NETWORK_TIME_OUT);
                bundle.putInt(AbsMediationRewardedVideoAdAdapter.PARAM_KEY_RESULT, AdiscopeNetworkResult.RESULT_TIME_OUT);

                loadFail(rvRequest, AdiscopeError.MEDIATION_ERROR, bundle);
            } else {
                NetworkResponseData networkResponseData = new NetworkResponseData(rvRequest.getNetworkName(), rvRequest.getPlacementId());

                if (rvRequest.isBidding()) {
                    Bundle biddingResponseInfo = getBiddingResponseInfo(rvRequest.getPlacementId());
                    if (biddingResponseInfo != null)
                        networkResponseData.getBiddingInfo().putAll(biddingResponseInfo);
                }

                mMediationRewardedVideoAdListener.onAdLoaded(networkResponseData);
            }
        } else {
            // Init never finished inside the timeout, so the listener receives
            // onInitializationFailed and then onAdFailedToLoad with the timeout extras, two
            // callbacks for one request.
            NetworkResponseData networkResponseData = new NetworkResponseData(rvRequest.getNetworkName(), rvRequest.getPlacementId());
            mMediationRewardedVideoAdListener.onInitializationFailed(
                    AbsMediationRewardedVideoAdAdapter.this,
                    AdiscopeError.SERVER_SETTING_ERROR, networkResponseData);


            Bundle bundle = new Bundle();
            bundle.putInt(AbsMediationRewardedVideoAdAdapter.PARAM_KEY_NETWORK_TIMEOUT, mNetworkTimeout);
            bundle.putString(AbsMediationRewardedVideoAdAdapter.PARAM_KEY_DESC, AdiscopeDescription.NETWORK_TIME_OUT);
            bundle.putInt(AbsMediationRewardedVideoAdAdapter.PARAM_KEY_RESULT, AdiscopeNetworkResult.RESULT_TIME_OUT);
            loadFail(rvRequest, AdiscopeError.MEDIATION_ERROR, bundle);
        }
    }

    private void showFail(UnitInfo.NetworkMeta networkMeta, AdiscopeError error, Bundle bundle) {
        // Adds adapter version, adapter name, trace id and placement id to the caller's bundle in
        // place before reporting.
        bundle.putString(PARAM_KEY_NETWORK_VERSION, getVersionName());
        bundle.putString(PARAM_KEY_NETWORK, getName());
        bundle.putString(PARAM_KEY_TRACE_ID, networkMeta.getAdiscopeTraceId());
        bundle.putString(PARAM_KEY_PLACEMENT_ID, networkMeta.getPlacementId());

        mMediationRewardedVideoAdListener.onAdFailedToShow(new NetworkResponseData(networkMeta.getNetworkName(), networkMeta.getPlacementId()), error, bundle);
    }

    /**
     * Wrapper that subclasses report to: the load callbacks cancel the placement's timer,
     * show-side callbacks clear the cache, and everything then goes to adListener when it is set.
     */
    private IMediationRewardedVideoAdListener createMediationListener() {
        return new IMediationRewardedVideoAdListener() {
            @Override
            public void onAdLoaded(Bundle extras) {
                if (adListener != null)
                    adListener.onAdLoaded(extras);
            }

            @Override
            public void onAdLoaded(NetworkResponseData extras) {
                // Canceled before the isLoaded check so neither outcome below can be followed by a
                // timeout for the same load.
                cancelTimeout(extras.getPlacementId());

                // A load callback for an ad that isLoaded does not confirm becomes a load failure
                // with LOAD_FAILED and RESULT_COMMON_FAIL.
                boolean isLoaded = isLoaded(extras.getPlacementId());

                if (isLoaded) {
                    if (adListener != null)
                        adListener.onAdLoaded(extras);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(PARAM_KEY_DESC, AdiscopeDescription.LOAD_FAILED);
                    bundle.putInt(PARAM_KEY_RESULT, AdiscopeNetworkResult.RESULT_COMMON_FAIL);

                    if (adListener != null)
                        adListener.onAdFailedToLoad(extras, AdiscopeError.MEDIATION_ERROR, bundle);
                }
            }

            @Override
            public void onAdFailedToLoad(NetworkResponseData extra, AdiscopeError error, Bundle extras) {
                cancelTimeout(extra.getPlacementId());

                if (adListener != null)
                    adListener.onAdFailedToLoad(extra, error, extras);
            }

            @Override
            public void onAdFailedToShow(NetworkResponseData extra, AdiscopeError error, Bundle extras) {
                // A failed show drops the cached ad, so the next showVideo for this placement
                // fails until a new load fills the cache.
                mRewardVideoMap.remove(extra.getPlacementId());

                if (adListener != null)
                    adListener.onAdFailedToShow(extra, error, extras);
            }

            @Override
            public void onAdOpened(NetworkResponseData extra) {
                // An opened ad is removed from the cache; later rewards and close events still
                // reach adListener, since they do not touch the cache.
                mRewardVideoMap.remove(extra.getPlacementId());

                if (adListener != null)
                    adListener.onAdOpened(extra);
            }

            @Override
            public void onRewarded(NetworkResponseData extra, RewardItem rewardItem) {
                if (adListener != null)
                    adListener.onRewarded(extra, rewardItem);
            }

            @Override
            public void onAdClosed(NetworkResponseData extra) {
                if (adListener != null)
                    adListener.onAdClosed(extra);
            }

            @Override
            public void onInitializationSucceeded(AbsMediationRewardedVideoAdAdapter adAdapter, NetworkResponseData extra) {
                if (adListener != null)
                    adListener.onInitializationSucceeded(adAdapter, extra);
            }

            @Override
            public void onInitNetworkInitialized(MediaInfo.NetworkMeta networkMetaInfo) {
                if (adListener != null)
                    adListener.onInitNetworkInitialized(networkMetaInfo);
            }

            @Override
            public void onInitNetworkInitializedFail(AdiscopeError error, Bundle extras, MediaInfo.NetworkMeta networkMeta) {
                if (adListener != null)
                    adListener.onInitNetworkInitializedFail(error, extras, networkMeta);
            }

            @Override
            public void onInitializationFailed(AbsMediationRewardedVideoAdAdapter adAdapter, AdiscopeError error, NetworkResponseData extra) {
                if (adListener != null)
                    adListener.onInitializationFailed(adAdapter, error, extra);
            }

            @Override
            public void onClicked(NetworkResponseData extra) {
                if (adListener != null)
                    adListener.onClicked(extra);
            }
        };
    }

}
