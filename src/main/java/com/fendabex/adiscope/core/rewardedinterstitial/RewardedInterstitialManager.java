/*
 * Mediates rewarded interstitial ads across several ad networks for one activity. Callers ask for
 * units to load; the manager fetches the media settings once, then fetches each unit's settings
 * and tries its network instances one at a time. It tries waterfall instances before bidding
 * instances and stops when a bidder loads, when a waterfall instance loads with no bidder left, or
 * when both queues run out. Unit ids wait in unitQueue and load one after another: every unit
 * outcome (notifyLoaded, notifyLoadFailed, notifyNoFillLoad) either requests the new queue head or
 * clears loadInProgress. Adapters report back through the listener methods this class implements,
 * and loaded instances stay in loadedInstances until the ad closes or a show fails; a show walks
 * through them from showOrder, optionally after an intro dialog. App callbacks and all time-outs
 * run on a main-looper handler, and the lock is taken only when the listener field is replaced.
 */
package com.fendabex.adiscope.core.rewardedinterstitial;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;

import com.fendabex.adiscope.AdiscopeDescription;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.AdiscopeNetworkResult;
import com.fendabex.adiscope.core.AdapterLoader;
import com.fendabex.adiscope.core.AdapterVersionChecker;
import com.fendabex.adiscope.core.CoreManager;
import com.fendabex.adiscope.core.device.Logger;
import com.fendabex.adiscope.core.device.MemoryUtil;
import com.fendabex.adiscope.core.device.NetworkErrorUtil;
import com.fendabex.adiscope.core.intro.IntroScreenDialog;
import com.fendabex.adiscope.core.model.RewardedInterstitialMediaInfo;
import com.fendabex.adiscope.core.model.RewardedInterstitialUnitInfo;
import com.fendabex.adiscope.core.queue.TransactionQueue;
import com.fendabex.adiscope.core.session.AdiscopeSession;
import com.fendabex.adiscope.core.tracker.EventTracker;
import com.fendabex.adiscope.mediation.rewardedinterstitial.IMediationRewardedInterstitialAdAdapter;
import com.fendabex.adiscope.mediation.rewardedinterstitial.IMediationRewardedInterstitialAdListener;
import com.fendabex.adiscope.model.IUnitStatus;
import com.fendabex.adiscope.model.UnitStatus;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.rewardedinterstitial.RewardedInterstitialAd;
import com.fendabex.adiscope.rewardedinterstitial.RewardedInterstitialAdShowListener;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

/**
 * Plays two roles at once: the public ad API that apps call to load, check and show units, and the
 * listener that every network adapter reports to. Adapter callbacks therefore land in the same
 * object whose queues and flags started the request.
 */
public class RewardedInterstitialManager implements RewardedInterstitialAd, IMediationRewardedInterstitialAdListener {

    /**
     * Cached by getInstance, which asks CoreManager for the object for its main activity; the
     * constructor itself does not store into this field.
     */
    private static RewardedInterstitialManager instance;
    /**
     * Media-wide settings, fetched once by fetchMediaInfo and then reused for every later load.
     * They supply the networks map and the unit-wide load time-out in seconds.
     */
    private RewardedInterstitialMediaInfo mediaInfo;
    /**
     * Maps a network name to the media-level settings (time-out, latency) for that network.
     * loadNetwork skips a network that is absent here, and a network whose adapter cannot be
     * loaded is removed, so later units skip it too.
     */
    private Map networks;
    /**
     * Adapters by name, created on first use and reused for every later unit; destroyAdapters
     * empties this map so the next load builds fresh ones.
     */
    private final Map adapters;
    /**
     * Maps a unit id to the latest unit settings from the server. Their expired, loadTimeout,
     * viewed and requireGetUnitInfo flags are what the time-out tasks, showUnit and the latency
     * listener read.
     */
    private Map unitInfos;
    /**
     * True from requestUnitInfo until the current unit ends as loaded, failed or no fill. showUnit
     * refuses a unit that is loading, and network time-outs act only while this is set.
     */
    private boolean unitLoading;
    /**
     * Guards the whole run through unitQueue: it is set when a preload starts and cleared when the
     * queue has drained or a run ends early. A new preload while it is set is refused.
     */
    private boolean loadInProgress;

    /**
     * Set before a show is posted and cleared on close, skip or show failure, so a second show
     * while one is on screen fails at once.
     */
    private boolean showing;
    /**
     * Chosen by show or showWithPopup and read later by showAd on the main thread.
     */
    private ShowMode showMode;
    private Activity activity;
    private Handler handler;
    private LatencyTimeoutListener latencyListener;
    /**
     * Waterfall instances of the unit being loaded, tried head first. The unit info callback fills
     * it, loadNetwork drains it by one per attempt, and it is cleared once the unit has an
     * outcome.
     */
    private final Queue waterfallQueue;
    /**
     * Bidding instances of the current unit, tried only after the waterfall queue is empty or a
     * waterfall instance has loaded.
     */
    private final Queue biddingQueue;
    private RewardedInterstitialUnitInfo shownUnitInfo;
    private RewardedInterstitialAdShowListener listener;
    private RewardedInterstitialAdShowListener defaultListener;
    /**
     * Set once any unit has bidders and not reset to false afterwards; pickNetwork orders
     * waterfall instances by load order only while it is true.
     */
    private boolean hasBidding;
    /**
     * Taken when unit info is requested and copied into the unit's elapsed time, so each loadTime
     * in the tracking bundles counts from the request.
     */
    private long requestStartTime;
    /**
     * The eCPM of the last waterfall instance tried, passed to the next bidder as its priceFloor
     * server parameter; for example 1.5 becomes the string 1.5.
     */
    private double priceFloor;
    /**
     * Index into the sorted loaded instances of the unit being shown. It is reset to 0 when a show
     * starts and raised after each instance is handed to its adapter, so a show failure can move
     * to the next one.
     */
    private int showOrder;
    /**
     * Count of waterfall plus bidding instances of the current unit, reported in the tracking
     * bundles as load_totalInstanceCount.
     */
    private int totalInstanceCount;
    /**
     * Unit ids waiting to load; the head is the unit in progress. The head is polled at the unit's
     * first network attempt or when the unit reaches an outcome.
     */
    private Queue unitQueue;
    /**
     * Maps a unit id to the list of instances loaded for it. A key here is what makes isLoaded
     * true and what showUnit requires; the key is removed on close, on most show failures and when
     * the adapters are destroyed.
     */
    private final Map loadedInstances;
    /**
     * The last unit info that passed the response checks; this class assigns it but never clears
     * it.
     */
    private RewardedInterstitialUnitInfo unitInfo;
    /**
     * Pending unit-wide time-out; it is removed before a new one is posted, so only the latest
     * unit's time-out can fire.
     */
    private Runnable unitTimeoutTask;
    /**
     * Pending per-network time-out, swapped for a new one each time loadNextNetwork starts a
     * network.
     */
    private Runnable networkTimeoutTask;
    /**
     * Held only while the listener field is replaced.
     */
    private final Object lock;
    /**
     * While this countdown runs for a network flagged by isAdmobNetwork, requestUnitInfo holds
     * back the next unit; the latency listener resumes the queue when it finishes.
     */
    private CountDownTimer latencyTimer;
    private boolean latencyTimerFinished;
    private boolean latencyTimerRunning;
    /**
     * Set by a name comparison in loadFromAdapter for each network started, and cleared when the
     * latency timer finishes.
     */
    private boolean isAdmobNetwork;

    /**
     * Binds the manager to one activity: that activity's main looper runs every listener callback
     * and time-out. Lifecycle callbacks keep the activity reference current and destroy the
     * adapters when it goes. The listener field starts null, so load and show events before
     * setRewardedInterstitialAdListener reach nobody.
     */
    public RewardedInterstitialManager(Activity activity) {
        unitLoading = false;
        loadInProgress = false;
        showing = false;
        showMode = ShowMode.WITH_POPUP;
        hasBidding = false;
        priceFloor = 0.0;
        networks = new HashMap();
        adapters = new HashMap();
        unitInfos = new HashMap();
        waterfallQueue = new ConcurrentLinkedQueue<>();
        biddingQueue = new ConcurrentLinkedQueue<>();
        unitQueue = new ConcurrentLinkedQueue<>();
        loadedInstances = new HashMap<>();
        lock = new Object();
        latencyTimerRunning = false;
        isAdmobNetwork = false;
        RewardedInterstitialManager.this.activity = activity;
        // Every handler.post and postDelayed in this class runs on the activity's main thread, so
        // adapter loads, the intro dialog and app callbacks all happen there.
        handler = new Handler(activity.getMainLooper());
        // A listener whose methods do nothing, installed by setRewardedInterstitialAdListener when
        // the app passes null.
        defaultListener = new RewardedInterstitialAdShowListener() {
            @Override
            public void onRewardedInterstitialAdLoaded(String unitId) {
            }

            @Override
            public void onRewardedInterstitialAdFailedToLoad(String unitId, AdiscopeError error) {
            }

            @Override
            public void onRewardedInterstitialAdOpened(String unitId) {
            }

            @Override
            public void onRewardedInterstitialAdClosed(String unitId) {
            }

            @Override
            public void onRewardedInterstitialAdFailedToShow(String unitId, AdiscopeError error) {
            }

            @Override
            public void onRewardedInterstitialAdSkipped(String unitId) {
            }

            @Override
            public void onRewardedInterstitialAdRewarded(String unitId, RewardItem rewardItem) {
            }
        };

        // Registered on the application, so it sees every activity; an activity matches when its
        // class name equals the stored activity's class name.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // A new activity of the same class (e.g. after rotation) replaces a destroyed one.
                if (activity != null && activity.getClass().getName().equals(RewardedInterstitialManager.this.activity.getClass().getName()))
                    RewardedInterstitialManager.this.activity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity origin) {
                try {
                    // Only an activity of the stored activity's class triggers adapter teardown;
                    // an exception from an adapter's onDestroy is logged and goes no further.
                    if (origin != null && origin.getClass().getName().equals(RewardedInterstitialManager.this.activity.getClass().getName()))
                        destroyAdapters();
                } catch (Throwable t) {
                    Logger.error("Error occurred when call adapter.onDestroy : " + t);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

        });
    }

    public void reset() {
    }

    /**
     * A null argument installs the no-op listener, so clearing the listener silences callbacks
     * instead of leaving the field null.
     */
    @Override
    public void setRewardedInterstitialAdListener(RewardedInterstitialAdShowListener listener) {
        synchronized (lock) {
            if (listener != null) {
                this.listener = listener;
            } else {
                this.listener = defaultListener;
            }
        }

    }

    /**
     * Asks the server for a unit's status and answers through the callback whenever one is given.
     * Before initialization it returns NOT_INITIALIZED at once. Otherwise it returns the body on
     * success, INVALID_REQUEST for a non-success response and NETWORK_ERROR when the request
     * fails, each error with an empty UnitStatus.
     */
    @Override
    public void getUnitStatus(String unitId, IUnitStatus callback) {
        if (!CoreManager.getInstance().isInitialized()) {
            if (callback != null) {
                callback.onResult(AdiscopeError.NOT_INITIALIZED, new UnitStatus());
            }
            return;
        }

        Executor<UnitStatus> executor = AdiscopeSession.getAdiscopeService().getRewardedInterstitialUnitStatus(unitId, CoreManager.getInstance().getMediaId());
        AdiscopeSession.getInstance().execute(executor, new Callback<UnitStatus>() {
            @Override
            public void onResponse(Executor<UnitStatus> executor, Response<UnitStatus> response) {
                if (response.isSuccessful()) {
                    UnitStatus unitStatus = response.body();
                    if (callback != null) {
                        callback.onResult(null, unitStatus);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(AdiscopeError.INVALID_REQUEST, new UnitStatus());
                    }
                }
            }

            @Override
            public void onFailure(Executor executor, Throwable e) {
                if (callback != null) {
                    callback.onResult(AdiscopeError.NETWORK_ERROR, new UnitStatus());
                }
            }
        });
    }

    /**
     * Lazily takes the object CoreManager hands out for its main activity and casts it; the cast
     * succeeds only when that object is this class.
     */
    public static RewardedInterstitialManager getInstance() {
        if (instance == null) {
            instance = (RewardedInterstitialManager) CoreManager.getInstance().getRewardedInterstitialAd(CoreManager.getInstance().getMainActivity());
        }

        return instance;
    }

    /**
     * Starts a run over every unit in the media settings. A run already in progress is refused
     * with SHOW_CALLED_BEFORE_LOAD and the already-loading description, which notifyLoadFailed
     * tracks as a non-load failure without touching the running load.
     */
    private void loadAll() {
        if (loadInProgress) {
            Bundle bundle = new Bundle();
            bundle.putString("desc", AdiscopeDescription.ALREADY_LOADING);
            notifyLoadFailed(null, AdiscopeError.SHOW_CALLED_BEFORE_LOAD, bundle);
            return;
        }
        loadInProgress = true;
        // When the session carries a result code, the whole request ends at once as no fill for no
        // particular unit, and loadInProgress is cleared again.
        if (AdiscopeSession.getInstance().hasResultCode()) {
            notifyNoFillLoad(null, AdiscopeError.NO_FILL, false);
            return;
        }

        loadNextUnit();
    }

    /**
     * Fetches the media settings if they are missing, then queues every unit id they list in the
     * map's key order and starts the first. A media failure ends the run with NETWORK_ERROR or
     * INTERNAL_ERROR, chosen from the throwable.
     */
    private void loadNextUnit() {
        fetchMediaInfo(new Callback() {
            @Override
            public void onResponse(Executor executor, Response response) {
                unitQueue.addAll(mediaInfo.getUnitInfo().keySet());
                requestUnitInfo((String) unitQueue.peek());
            }

            @Override
            public void onFailure(Executor executor, Throwable e) {
                loadInProgress = false;
                Bundle bundle = new Bundle();
                bundle.putString("desc", AdiscopeDescription.MEDIA_INFO_FAILURE + e.getLocalizedMessage());
                if (NetworkErrorUtil.Companion.isNetworkError(e)) {
                    notifyLoadFailed(null, AdiscopeError.NETWORK_ERROR, bundle);
                } else {
                    notifyLoadFailed(null, AdiscopeError.INTERNAL_ERROR, bundle);
                }
            }
        });
    }

    /**
     * Starts one unit. It returns early for a unit that is already loaded or while the latency
     * timer holds the queue. Otherwise it resets the unit's flags and asks the server for its
     * settings; the answer goes through handleUnitInfoResponse and then the unit info callback.
     */
    private void requestUnitInfo(final String unitId) {
        // An already loaded unit is not fetched again: it leaves the queue and is reported loaded,
        // which also moves the run on to the next queued unit.
        if (hasLoadedInstances(unitId)) {
            Logger.debug("rewarded interstitial item is already loaded : " + unitId);
            Bundle bundle = new Bundle();
            bundle.putString("desc", "rewarded interstitial item is already loaded : " + unitId);
            unitQueue.poll();
            notifyLoaded(unitId, bundle, false);
            return;
        }

        RewardedInterstitialUnitInfo info = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
        // While the latency timer runs for the flagged network, the unit waits: it is marked as
        // needing fresh unit info, and the latency listener requests that info when the timer
        // ends. A unit with no stored info is not marked, and the listener requests info for it
        // anyway.
        if(!latencyTimerFinished && latencyTimerRunning
                && isAdmobNetwork) {
            Logger.debug("admob latency timer is running... : " + unitId);
            if(info != null) {
                info.setRequireGetUnitInfo(true);
                unitInfos.put(unitId, info);
            }
            return;
        }

        // A stored unit starts each attempt clean, so time-out, expiry and viewed marks from an
        // earlier load do not carry over.
        if (info != null) {
            info.setExpired(false);
            info.setLoadTimeout(false);
            info.setViewed(false);
            unitInfos.put(unitId, info);
        }

        // Set before the request goes out, so showUnit already sees the unit as loading while the
        // answer is pending.
        loadInProgress = true;
        unitLoading = true;
        requestStartTime = System.currentTimeMillis();

        String encodedUserId = CoreManager.getInstance().getEncodedFullUserIdWith(unitId);
        Executor<RewardedInterstitialUnitInfo> executor = AdiscopeSession.getAdiscopeService()
                .getRewardedInterstitialUnitInfo(unitId, "NETWORK-V1", CoreManager.getInstance().getChildYN(),
                        encodedUserId, CoreManager.getInstance().getRewardedCheckParam());
        // Built now but invoked only after handleUnitInfoResponse has accepted the answer.
        final Callback callback = createUnitInfoCallback(unitId);
        AdiscopeSession.getInstance().execute(executor, new Callback() {
            // A failed request ends the unit as a network or internal error, chosen from the
            // throwable, and notifyLoadFailed then moves on to the next unit.
            @Override
            public void onFailure(Executor executor, Throwable e) {
                Logger.debug("Fail to query RI Info");
                notifyLoadFailedWithDesc(unitId, NetworkErrorUtil.Companion.isNetworkError(e) ? AdiscopeError.NETWORK_ERROR : AdiscopeError.INTERNAL_ERROR,
                        AdiscopeDescription.UNIT_INFO_FAILURE + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Executor executor, Response response) {
                handleUnitInfoResponse(unitId, callback, executor, response);
            }
        });
    }

    private boolean hasLoadedInstances(String unitId) {
        return loadedInstances.containsKey(unitId);
    }

    /**
     * Covers two cases. Before any unit info has been accepted, the loading unit is the queue
     * head; after that, it is the unit of the last accepted info. Because unitInfo is never
     * cleared, the first case applies only until the first unit info is accepted.
     */
    private boolean isUnitLoading(String unitId) {
        String unit = (String) unitQueue.peek();
        return (unitLoading && unitInfo == null && unit != null && unit.equals(unitId))
                || (unitLoading && unitInfo != null && unitInfo.getAdUnitId().equals(unitId));
    }

    @Override
    public boolean isLoaded(String unitId) {
        // An empty or null id never counts as loaded.
        if (!TextUtils.isEmpty(unitId))
            return hasLoadedInstances(unitId);
        else
            return false;
    }

    @Override
    public void showWithPopup(String unitId) {
        showUnit(unitId, ShowMode.WITH_POPUP);
    }

    @Override
    public void show(String unitId) {
        showUnit(unitId, ShowMode.WITHOUT_POPUP);
    }

    /**
     * Loading one unit is a preload of a one-element array, so it shares preloadUnit's checks and
     * queueing.
     */
    @Override
    public void load(String unitId) {
        preloadUnit(new String[]{unitId});
    }

    /**
     * When not initialized, fails at once on the main thread with a null unit id. Otherwise
     * loadAll is posted to the main thread and deferred until CoreManager is ready. The catch
     * covers only failures while posting, not failures inside the posted work.
     */
    @Override
    public void preloadAll() {
        if (!CoreManager.getInstance()
                .isInitialized()) {
            handler.post(() -> {
                if (listener != null) {
                    listener.onRewardedInterstitialAdFailedToLoad(null, AdiscopeError.NOT_INITIALIZED);
                }
            });
            return;
        }

        try {
            handler.post(() -> CoreManager.getInstance()
                    .runWhenReady(() -> loadAll()));
        } catch (Throwable e) {
            Bundle bundle = new Bundle();
            bundle.putString("desc", AdiscopeDescription.ADISCOPE_LOAD_EXCEPTION + e.getLocalizedMessage());
            notifyLoadFailed(null, AdiscopeError.INTERNAL_ERROR, bundle);
        }

    }

    /**
     * Same flow as preloadAll, but only for the given ids, which loadUnits appends to unitQueue.
     */
    @Override
    public void preloadUnit(final String[] unitIds) {
        if (!CoreManager.getInstance()
                .isInitialized()) {
            handler.post(() -> {
                if (listener != null) {
                    listener.onRewardedInterstitialAdFailedToLoad(null, AdiscopeError.NOT_INITIALIZED);
                }
            });
            return;
        }

        try {
            handler.post(() -> {
                CoreManager.getInstance()
                        .runWhenReady(() -> {
                            loadUnits(unitIds);
                        });
            });
        } catch (Throwable e) {
            Bundle bundle = new Bundle();
            bundle.putString("desc", AdiscopeDescription.ADISCOPE_LOAD_EXCEPTION + e.getLocalizedMessage());
            notifyLoadFailed(null, AdiscopeError.INTERNAL_ERROR, bundle);
        }
    }

    /**
     * Refuses a second run the same way loadAll does. With a session result code, every given unit
     * is reported as no fill without any request. Otherwise the ids are queued once the media
     * settings are available, and the first one starts.
     */
    private void loadUnits(String[] unitIds) {
        if (loadInProgress) {
            Bundle bundle = new Bundle();
            bundle.putString("desc", AdiscopeDescription.ALREADY_LOADING);
            notifyLoadFailed(null, AdiscopeError.SHOW_CALLED_BEFORE_LOAD, bundle);
            return;
        }
        loadInProgress = true;
        if (AdiscopeSession.getInstance().hasResultCode()) {
            loadUnitList(unitIds);
            return;
        }

        fetchMediaInfo(new Callback() {
            @Override
            public void onResponse(Executor executor, Response response) {
                unitQueue.addAll(Arrays.asList(unitIds));
                requestUnitInfo((String) unitQueue.peek());
            }

            @Override
            public void onFailure(Executor executor, Throwable e) {
                loadInProgress = false;
                Bundle bundle = new Bundle();
                bundle.putString("desc", AdiscopeDescription.MEDIA_INFO_FAILURE + e.getLocalizedMessage());
                if (NetworkErrorUtil.Companion.isNetworkError(e)) {
                    notifyLoadFailed(null, AdiscopeError.NETWORK_ERROR, bundle);
                } else {
                    notifyLoadFailed(null, AdiscopeError.INTERNAL_ERROR, bundle);
                }
            }
        });
    }

    /**
     * Checks run in this order: initialization, a show already on screen, free memory, a load
     * still running for the unit, and loaded instances. Only when all pass is the show posted to
     * the main thread.
     */
    private void showUnit(String unitId, ShowMode showMode) {
        if (!CoreManager.getInstance()
                .isInitialized()) {
            handler.post(() -> {
                if (listener != null) {
                    listener.onRewardedInterstitialAdFailedToShow(unitId, AdiscopeError.NOT_INITIALIZED);
                }
            });
            return;
        }

        try {

            Bundle bundle = new Bundle();
            bundle.putString("unitId", unitId);
            bundle.putString("userId", CoreManager.getInstance().getUserIdWithGaid());
            // A show already in progress fails without going through notifyShowFailed, so this
            // unit's loaded instances are kept.
            if (showing) {
                Logger.error("cannot show. because rewarded interstitial is showing now");
                bundle.putString("desc", "cannot show. because rewarded interstitial is showing now");
                EventTracker.getInstance().trackEvent("riShowFail", bundle);

                handler.post(() -> {
                    if (listener != null) {
                        listener.onRewardedInterstitialAdFailedToShow(unitId, AdiscopeError.MEDIATION_ERROR);
                    }
                });
                return;
            }

            // INSUFFICIENT_MEMORY is the only failure for which notifyShowFailed keeps the unit's
            // loaded instances, so the unit stays showable.
            if (!MemoryUtil.hasEnoughMemory(activity.getApplicationContext(), AdiscopeSession.getInstance().getReqMinMemory())) {
                bundle.putString("desc", AdiscopeDescription.INSUFFICIENT_MEMORY);
                notifyShowFailed(unitId, AdiscopeError.INSUFFICIENT_MEMORY, bundle);
                return;
            }

            // Checked before hasLoadedInstances, so a unit whose load is still running fails here even if
            // instances from an earlier load exist.
            if (isUnitLoading(unitId)) {
                Logger.error("cannot show. because rewarded interstitial is loading now");
                bundle.putString("desc", "cannot show. because rewarded interstitial is loading now");
                notifyShowFailed(unitId, AdiscopeError.MEDIATION_ERROR, bundle);
                return;
            }

            // With nothing loaded there are three outcomes. An expired unit fails as
            // MEDIATION_ERROR described as expired. An unknown or viewed unit, or one not in the
            // queue, fails as SHOW_CALLED_BEFORE_LOAD. Any other unit fails as MEDIATION_ERROR
            // with its trace id.
            if (!hasLoadedInstances(unitId)) {
                RewardedInterstitialUnitInfo info = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
                if (info != null && info.isExpired()) {
                    bundle.putInt("errorCode", AdiscopeError.MEDIATION_ERROR.getCode());
                    bundle.putString("desc", "cannot show. expired unit");
                } else {
                    if (info == null || info.isViewed() || !unitQueue.contains(unitId)) {
                        bundle.putString("desc", "cannot show. because rewarded interstitial is not loaded");
                        notifyShowFailed(unitId, AdiscopeError.SHOW_CALLED_BEFORE_LOAD, bundle);
                        return;
                    }
                    bundle.putString("xb3TraceId", info.getXb3TraceId());
                    bundle.putInt("errorCode", AdiscopeError.MEDIATION_ERROR.getCode());
                }
                bundle.putInt("show_requestOrder", showOrder);
                bundle.putInt("show_totalInstanceCount", loadedInstances.get(unitId) != null ?
                        ((ArrayList) loadedInstances.get(unitId)).size() : 0);
                notifyShowFailed(unitId, AdiscopeError.MEDIATION_ERROR, bundle);
                return;
            }

            // Set before posting, so a second show call made before the posted task runs is
            // already refused.
            showing = true;
            handler.post(() -> {
                try {
                    // Each show starts at the first instance in pickNetwork's order.
                    showOrder = 0;
                    RewardedInterstitialManager.this.showMode = showMode;
                    showAd(unitId);
                } catch (Throwable t) {
                    Bundle failure = new Bundle();
                    failure.putString("desc", AdiscopeDescription.ADISCOPE_SHOW_EXCEPTION + t.getLocalizedMessage());
                    notifyShowFailed(unitId, AdiscopeError.MEDIATION_ERROR, failure);
                }
            });
        } catch (Throwable t) {
            // Anything thrown during the checks ends as a show failure, which also clears showing.
            Bundle bundle = new Bundle();
            bundle.putString("desc", AdiscopeDescription.ADISCOPE_SHOW_EXCEPTION + t.getLocalizedMessage());
            notifyShowFailed(unitId, AdiscopeError.MEDIATION_ERROR, bundle);
        }
    }

    /**
     * Starts the next network attempt for a unit. The unit leaves the queue head, the waterfall
     * head is taken before any bidder, and a bidder gets the current price floor. A per-network
     * time-out is armed before the load begins; with both queues empty the unit fails as
     * MEDIATION_ERROR.
     */
    private void loadNextNetwork(String unitId) {
        final String unit = (String) unitQueue.peek();
        // The unit leaves the queue on its first network attempt, so a later notifyLoadFailed
        // finds the next unit at the head and requests it directly.
        if (unit != null && unit.equals(unitId)) {
            unitQueue.poll();
        }

        RewardedInterstitialUnitInfo.NetworkMeta networkMeta = null;

        if (!waterfallQueue.isEmpty()) {
            // Peeked, not removed; loadNetwork polls whichever queue the meta came from, chosen by
            // its bidding flag.
            networkMeta = (RewardedInterstitialUnitInfo.NetworkMeta) waterfallQueue.peek();
        } else if (!biddingQueue.isEmpty()) {
            networkMeta = (RewardedInterstitialUnitInfo.NetworkMeta) biddingQueue.peek();
            if (networkMeta != null) {
                try {
                    networkMeta.getServerParameters().put("priceFloor", Double.toString(priceFloor));
                } catch (Exception e) {

                }
                // Marks the meta so that loadNetwork polls the bidding queue and the tracking
                // bundles report it as a bidder.
                networkMeta.setBidding(true);
            }
        }

        // No instance is left. The failure carries the unit's trace id when unit info is known,
        // and notifyLoadFailed moves the run on.
        if (networkMeta == null) {
            unitLoading = false;
            Bundle bundle = new Bundle();
            bundle.putString("desc", AdiscopeDescription.NO_MORE_ITEM);
            AdiscopeError error = AdiscopeError.MEDIATION_ERROR;
            RewardedInterstitialUnitInfo unitInfo = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
            if (unitInfo != null) {
                error = new AdiscopeError.Builder()
                        .xb3TraceId(unitInfo.getXb3TraceId())
                        .build(AdiscopeError.MEDIATION_ERROR);
            }
            notifyLoadFailed(unitId, error, bundle);
            return;
        }

        RewardedInterstitialMediaInfo.NetworkMeta networkMetaFromMedia = (RewardedInterstitialMediaInfo.NetworkMeta) networks.get(networkMeta.getNetworkName());
        // A network missing from the media settings gets 10000 ms; otherwise its getNetworkTimeout
        // value is used as milliseconds.
        long timeoutMs = 10000L;
        if (networkMetaFromMedia != null) {
            timeoutMs = networkMetaFromMedia.getNetworkTimeout();
        }
        // The previous network is over: its time-out task goes, and the expired mark its failure
        // set must not keep this network's and the unit's time-outs from firing.
        handler.removeCallbacks(networkTimeoutTask);
        setUnitExpired(unitId, false);
        networkTimeoutTask = createNetworkTimeoutTask(networkMeta);
        handler.postDelayed(networkTimeoutTask, timeoutMs);
        // Holds the start time in milliseconds; onLoaded, onFailedToLoad and the time-out task
        // report it as networkTime.
        networkMeta.setElapsedTime(System.currentTimeMillis());
        loadNetwork(unitId, networkMeta);
    }

    /**
     * Prepares one instance for loading. It removes the instance from its queue, skips networks
     * absent from the media settings, and loads and caches the adapter. It initializes the adapter
     * once, then either waits for format initialization or loads straight away.
     */
    private void loadNetwork(String unitId, RewardedInterstitialUnitInfo.NetworkMeta networkMeta) {
        if (networkMeta.isBidding()) {
            biddingQueue.poll();
        } else {
            waterfallQueue.poll();
        }

        RewardedInterstitialMediaInfo.NetworkMeta networkMetaFromMedia = (RewardedInterstitialMediaInfo.NetworkMeta) networks.get(networkMeta.getNetworkName());
        if (networkMetaFromMedia == null) {
            loadNextNetwork(unitId);
            return;
        }

        IMediationRewardedInterstitialAdAdapter adapter = (IMediationRewardedInterstitialAdAdapter) adapters.get(networkMeta.getNetworkName());
        if (adapter == null) {
            try {
                // The adapter class is looked up by network name. On any throwable the network is
                // dropped from both media maps, so every later unit skips it.
                adapter = (IMediationRewardedInterstitialAdAdapter) AdapterLoader.load(this.getClass()
                        .getClassLoader(), networkMeta.getNetworkName());
            } catch (Throwable t) {
                mediaInfo.getNetworks().remove(networkMeta.getNetworkName());
                networks.remove(networkMeta.getNetworkName());

                if (t instanceof ClassCastException) {
                    Logger.warn("Adiscope adapter not found : " + networkMeta.getNetworkName() + ", exception : " + t.getLocalizedMessage());
                } else if (t instanceof AdapterVersionChecker.InvalidVersionException) {
                    Logger.error("Adiscope adapter version invalid : " + networkMeta.getNetworkName() + ", exception : " + t.getLocalizedMessage());
                } else {
                    Logger.warn("Adiscope adapter load failed : " + networkMeta.getNetworkName() + ", Throwable : " + t.getLocalizedMessage());
                }

                Bundle bundle = addMetaToBundle(new Bundle(), networkMeta);
                // The tracking event goes out while the unit is marked expired; loadNextNetwork
                // clears the mark as it starts the next network.
                setUnitExpired(unitId, true);
                bundle.putString("desc", AdiscopeDescription.NETWORK_NOT_FOUND);
                bundle.putInt("result", AdiscopeNetworkResult.RESULT_NOT_FOUND_ADAPTER);
                EventTracker.getInstance().trackEvent("riNetworkLoad", bundle);
                loadNextNetwork(unitId);
                return;
            }
        }

        // Server parameters are copied into a Bundle as strings, together with child_yn, for
        // adapter initialization; they are not used when the adapter is already initialized.
        Bundle networkParams = new Bundle();
        Iterator iterator = networkMeta.getServerParameters().entrySet().iterator();
        Map.Entry entry;
        while (iterator.hasNext()) {
            entry = (Map.Entry) iterator.next();
            networkParams.putString((String) entry.getKey(), (String) entry.getValue());
        }

        networkParams.putString("child_yn", CoreManager.getInstance().getChildYN());
        if (!adapter.isInitializedAdapter()) {
            adapter.initializeAdapter(activity, this, networkParams);
            // Cached under adapter.getName() while lookups use the network name, so reuse depends
            // on the two being equal.
            adapters.put(adapter.getName(), adapter);
        }

        // Only waterfall instances move the price floor, so a bidder tried after a waterfall
        // instance with eCPM 2.0 gets a floor of 2.0.
        if (!networkMeta.isBidding()) {
            priceFloor = networkMeta.getEcpm();
        }
        // Format initialization is asynchronous. The load continues through loadFromAdapter from
        // onInitializationSucceeded, or moves to the next network from onInitializationFailed.
        if (!adapter.isInitializedRewardedInterstitial()) {
            adapter.initializeRewardedInterstitial(networkMeta);
            return;
        }

        loadFromAdapter(unitId, networkMeta, adapter);
    }

    /**
     * Arms the latency timer when the network has a latency and the unit is known, then asks the
     * adapter to load; both steps run on the main thread. The result comes back through onLoaded
     * or onFailedToLoad.
     */
    private void loadFromAdapter(String unitId, RewardedInterstitialUnitInfo.NetworkMeta networkMeta, IMediationRewardedInterstitialAdAdapter adapter) {
        try {
            RewardedInterstitialMediaInfo.NetworkMeta networkMetaFromMedia = (RewardedInterstitialMediaInfo.NetworkMeta) networks.get(networkMeta.getNetworkName());
            // Latency is in seconds: 3 gives a 3000 ms countdown with 1000 ms ticks, and 0 or a
            // missing network setting starts no timer.
            final int networkLatency = networkMetaFromMedia != null ? networkMetaFromMedia.getNetworkLatency() : 0;
            // Recomputed for every network, so it always describes the network started most
            // recently.
            isAdmobNetwork = networkMeta.getNetworkName().equals("admob");
            final RewardedInterstitialUnitInfo info = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The timer is armed before the adapter load, so if the load finishes quickly,
                    // requestUnitInfo already holds back the next unit.
                    if (info != null && networkLatency != 0) {
                        createLatencyListener();
                        latencyTimerFinished = false;
                        latencyTimerRunning = true;
                        latencyTimer = new CountDownTimer(networkLatency * 1000L, 1000L) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                if (latencyListener != null) {
                                    latencyListener.onTimeout();
                                }
                            }
                        };
                        latencyTimer.start();
                    }
                    adapter.loadRewardedInterstitial(networkMeta);
                }
            });
        } catch (Throwable e) {
            loadNextNetwork(unitId);
        }
    }

    /**
     * Fields shared by the intro dialog and the skip event.
     */
    private Bundle createBaseBundle(String unitId, RewardedInterstitialUnitInfo info) {
        Bundle bundle = new Bundle();
        bundle.putString("unitId", unitId);
        bundle.putString("userId", CoreManager.getInstance().getUserIdWithGaid());
        bundle.putString("xb3TraceId", info != null ? info.getXb3TraceId() : "");
        return bundle;
    }

    /**
     * Shows the instance at showOrder. In popup mode an intro dialog runs first and the ad starts
     * when its timer ends; without the popup the adapter shows at once. Missing instances fail the
     * show, and a missing adapter or instance is passed to onAdFailedToShow as NO_FILL.
     */
    private void showAd(String unitId) {
        ArrayList instances = (ArrayList) loadedInstances.get(unitId);
        RewardedInterstitialUnitInfo info = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
        Bundle bundle = new Bundle();
        if (instances == null) {
            bundle.putString("unitId", unitId);
            bundle.putString("userId", CoreManager.getInstance().getUserIdWithGaid());
            bundle.putString("xb3TraceId", info != null ? info.getXb3TraceId() : "");
            bundle.putInt("errorCode", AdiscopeError.MEDIATION_ERROR.getCode());
            bundle.putString("desc", AdiscopeDescription.NOT_LOADED_TO_SHOW);
            bundle.putInt("show_requestOrder", showOrder);
            bundle.putInt("show_totalInstanceCount", loadedInstances.get(unitId) != null ?
                    ((ArrayList) loadedInstances.get(unitId)).size() : 0);
            notifyShowFailed(unitId, AdiscopeError.MEDIATION_ERROR, bundle);
        } else {
            RewardedInterstitialUnitInfo.NetworkMeta networkMeta = pickNetwork(instances);
            String network = networkMeta != null ? networkMeta.getNetworkName() : "";
            IMediationRewardedInterstitialAdAdapter adapter = (IMediationRewardedInterstitialAdAdapter) adapters.get(network);
            if (adapter != null && networkMeta != null) {
                // Raised before the adapter reports, so onAdFailedToShow compares the list size
                // with the index of the next instance. With two instances, the first fails,
                // showOrder is 1, and 2 > 1 tries the second; if that fails too, 2 > 2 is false
                // and the show fails.
                showOrder++;
                if (showMode == ShowMode.WITH_POPUP) {
                    final IntroScreenDialog introDialog = IntroScreenDialog.newInstance(info
                            .getDesc(), info.getTimer(), createBaseBundle(unitId, info));
                    introDialog.setListener(new IntroScreenDialog.IntroScreenListener() {
                        @Override
                        public void onTimeout() {
                            adapter.showRewardedInterstitial(unitId, activity, networkMeta);
                        }

                        @Override
                        public void onSkip() {
                            // Skipping the dialog clears showing but keeps the loaded instances,
                            // so the unit can be shown again.
                            showing = false;
                            notifySkipped(unitId, info);
                        }
                    });
                    introDialog.show(activity.getFragmentManager(), "");
                } else {
                    adapter.showRewardedInterstitial(unitId, activity, networkMeta);
                }
            } else {
                bundle.putString("desc", "no fill");
                bundle.putInt("isRemoveAdapter", adapter == null ? 1 : 0);
                onAdFailedToShow(unitId, networkMeta, AdiscopeError.NO_FILL, bundle);
            }
        }
    }

    /**
     * Sorts the unit's loaded list in place, so loadedInstances keeps the new order, and returns
     * the entry at showOrder; callers keep showOrder below the list size. The chosen instance gets
     * the current volume flag from CoreManager.
     */
    private RewardedInterstitialUnitInfo.NetworkMeta pickNetwork(ArrayList<RewardedInterstitialUnitInfo.NetworkMeta> instances) {
        if (instances.isEmpty()) {
            return null;
        } else {
            // bidding instances first, then waterfall instances by descending load order
            Collections.sort(instances, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareMeta((RewardedInterstitialUnitInfo.NetworkMeta) o1, (RewardedInterstitialUnitInfo.NetworkMeta) o2);
                }

                private int compareMeta(RewardedInterstitialUnitInfo.NetworkMeta o1, RewardedInterstitialUnitInfo.NetworkMeta o2) {
                    if (o1.isBidding()) {
                        return -1;
                    }

                    if (o2.isBidding()) {
                        return 1;
                    }

                    if (hasBidding) {
                        return (o1.getLoadOrder() > o2.getLoadOrder()) ? -1 : 1;
                    }

                    // Equal waterfall entries keep their list order, since Collections.sort is
                    // stable.
                    return 0;
                }
            });
            RewardedInterstitialUnitInfo.NetworkMeta winner = instances.get(showOrder);
            winner.setIsVolumeOff(CoreManager.getInstance().getEnabledFlag());
            return winner;
        }
    }

    /**
     * Resumes the queue when the latency timer finishes. The head unit gets a unit info request if
     * it has no stored info or requestUnitInfo held it back; otherwise it goes on to its next
     * network.
     */
    private void createLatencyListener() {
        latencyListener = new LatencyTimeoutListener() {
            @Override
            public void onTimeout() {
                latencyTimerFinished = true;
                latencyTimerRunning = false;
                isAdmobNetwork = false;
                if (!unitQueue.isEmpty()) {
                    String unitId = (String) unitQueue.peek();
                    RewardedInterstitialUnitInfo unitInfo = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
                    if (unitInfo == null) {
                        requestUnitInfo(unitId);
                        return;
                    }

                    if (unitId != null) {
                        if (unitInfo.isRequireGetUnitInfo()) {
                            requestUnitInfo(unitId);
                            return;
                        }

                        loadNextNetwork(unitId);
                    }
                }
            }
        };
    }

    /**
     * The reward type and amount come from the stored unit info; a unit with none gives an empty
     * type and 0.
     */
    private RewardItem createRewardItem(String unitId) {
        RewardedInterstitialUnitInfo info = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
        final String rewardUnit = info != null ? info.getRewardUnit() : "";
        final long rewardAmount = info != null ? info.getRewardAmount() : 0;
        return new RewardItem() {
            @Override
            public String getType() {
                return rewardUnit;
            }

            @Override
            public long getAmount() {
                return rewardAmount;
            }
        };
    }

    /**
     * Ends a show. Loaded instances are dropped except after INSUFFICIENT_MEMORY, showing is
     * cleared, the failure is tracked, and the app is told on the main thread.
     */
    private void notifyShowFailed(String unitId, AdiscopeError error, Bundle bundle) {
        if (error.getCode() != AdiscopeError.INSUFFICIENT_MEMORY.getCode()) {
            loadedInstances.remove(unitId);
        }

        showing = false;
        EventTracker.getInstance().trackEvent("riShowFail", bundle);
        handler.post(() -> {
            if (listener != null) {
                listener.onRewardedInterstitialAdFailedToShow(unitId, error);
            }
        });
    }

    /**
     * A skip in the intro dialog is tracked as riDismiss with the unit's trace id.
     */
    private void notifySkipped(String unitId, RewardedInterstitialUnitInfo info) {
        EventTracker.getInstance().trackEvent("riDismiss", createBaseBundle(unitId, info));
        handler.post(() -> {
            if (listener != null) {
                listener.onRewardedInterstitialAdSkipped(unitId);
            }
        });
    }

    /**
     * A no-fill result found in unit info continues with the next queued unit.
     */
    private void notifyNoFill(String unitId, AdiscopeError error) {
        notifyNoFillLoad(unitId, error, true);
    }

    //IMediationRewardedInterstitialAdListener Start
    @Override
    public void onRewarded(String unitId, RewardedInterstitialUnitInfo.NetworkMeta networkMeta, RewardItem item) {
        // Tracks the reward together with the load and show positions and any bidding details, and
        // tells the app on the main thread. It asks the server to credit the reward when the
        // instance uses client rewards, and sends a view statistic in every case.
        RewardItem rewardItem = createRewardItem(unitId);
        Bundle bundle = addMetaToBundle(new Bundle(), networkMeta);
        bundle.putInt("load_requestOrder", networkMeta.getLoadOrder());
        bundle.putInt("load_totalInstanceCount", totalInstanceCount);
        bundle.putInt("show_requestOrder", showOrder);
        bundle.putInt("show_totalInstanceCount", loadedInstances.get(unitId) != null ?
                ((ArrayList) loadedInstances.get(unitId)).size() : 0);
        bundle.putString("rewardUnit", rewardItem.getType());
        bundle.putLong("rewardAmount", rewardItem.getAmount());
        // Each bidding info entry is copied as a string except bid_network_revenue, which is put
        // as a double; that cast requires the stored value to be a Double.
        if (networkMeta.isBidding() && networkMeta.getBiddingInfo() != null) {
            String biddingPriceFloor = (String) networkMeta.getServerParameters().get("priceFloor");
            if (biddingPriceFloor != null) {
                bundle.putDouble("priceFloor", Double.parseDouble(biddingPriceFloor));
            }
            Map biddingInfo = networkMeta.getBiddingInfo();
            Iterator iterator = biddingInfo.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (entry.getKey().equals("bid_network_revenue")) {
                    bundle.putDouble((String) entry.getKey(), (double) entry.getValue());
                } else {
                    bundle.putString((String) entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        EventTracker.getInstance().trackEvent("riRewarded", bundle);
        handler.post(() -> {
            if (listener != null) {
                listener.onRewardedInterstitialAdRewarded(unitId, rewardItem);
            }
        });

        RewardedInterstitialUnitInfo unitInfo = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
        if (networkMeta.isClientReward() && unitInfo != null) {
            // The argument passed in the userId position is the instance's adiscopeTraceId.
            sendClientSideReward(unitId, networkMeta.getNetworkName(), unitInfo.getToken(), networkMeta.getAdiscopeTraceId(), networkMeta.getInstanceName());
        }
        sendStatsView(unitId, networkMeta);
    }

    /**
     * Posts the reward claim; a non-success response or a failed request hands the same five
     * values to TransactionQueue under requestRewardedInterstitialReward.
     */
    private void sendClientSideReward(String unitId, String network, String videoToken, String userId, String instanceName) {
        Executor<Void> executor = AdiscopeSession.getAdiscopeService().postRequestRewardedInterstitialReward(unitId, network, instanceName, videoToken, userId);
        AdiscopeSession.getInstance().execute(executor, new Callback<Void>() {
            @Override
            public void onResponse(Executor<Void> executor, Response<Void> response) {
                if (!response.isSuccessful()) {
                    Logger.debug("Failed to sendClientSideReward. code = " + response.code());
                    logRewardRequest(unitId, network, videoToken, userId, instanceName);
                }
            }

            @Override
            public void onFailure(Executor<Void> executor, Throwable t) {
                Logger.debug("Failed to sendClientSideReward. Throwable = " + t);
                logRewardRequest(unitId, network, videoToken, userId, instanceName);
            }
        });
    }

    private void logRewardRequest(String unitId, String network, String videoToken, String userId, String instanceName) {
        Bundle bundle = new Bundle();
        bundle.putString("unitId", unitId);
        bundle.putString("network", network);
        bundle.putString("instanceName", instanceName);
        bundle.putString("videoToken", videoToken);
        bundle.putString("userId", userId);
        TransactionQueue.getInstance().queueEvent("requestRewardedInterstitialReward", bundle);
    }

    /**
     * Reports the view. The response is not examined, and a NullPointerException while building
     * the request is logged.
     */
    private void sendStatsView(String unitId, RewardedInterstitialUnitInfo.NetworkMeta networkMeta) {
        try {
            String encodedUserId = CoreManager.getInstance().getEncodedFullUserIdWith(unitId);
            Executor<Void> executor = AdiscopeSession.getAdiscopeService().postRewardedInterstitialStatsView(
                    unitId,
                    networkMeta.getNetworkName(),
                    networkMeta.getInstanceName(), encodedUserId,
                    networkMeta.getAdiscopeTraceId());
            AdiscopeSession.getInstance().execute(executor, new Callback<Void>() {
                @Override
                public void onResponse(Executor<Void> executor, Response<Void> response) {

                }

                @Override
                public void onFailure(Executor<Void> executor, Throwable t) {

                }
            });
        } catch (NullPointerException npe) {
            Logger.error("postRewardedInterstitialStatsView params not found exception : " + npe);
        }
    }

    /**
     * Records a loaded instance and decides the next step. A loaded bidder ends the unit. A loaded
     * waterfall instance also ends it, unless a bidder is queued; then the rest of the waterfall
     * is dropped and the bidder is tried with this instance's eCPM as its floor.
     */
    @Override
    public void onLoaded(RewardedInterstitialUnitInfo.NetworkMeta networkMeta) {
        // If the load comes from the flagged network after the latency timer has finished and the
        // unit has timed out, and it belongs to a different unit than the last accepted info, this
        // branch only clears unitLoading and does not store the load.
        if (isAdmobLatencyPending(networkMeta) && !unitInfo.getAdUnitId().equals(networkMeta.getUnitId())) {
            unitLoading = false;
        } else {
            ArrayList oldInstances = (ArrayList) loadedInstances.get(networkMeta.getUnitId());
            ArrayList instances;
            if (oldInstances == null) {
                instances = new ArrayList();
            } else {
                instances = oldInstances;
            }

            // Read before anything changes. A unit whose load already timed out still gets this
            // instance stored, but notifyLoaded holds back the app callback and does not start the
            // next unit.
            boolean timeout = isLoadTimeout(networkMeta.getUnitId());
            // Cleared so that the unit-wide time-out can still fire while a bidder is being tried
            // after this instance.
            setUnitExpired(networkMeta.getUnitId(), false);

            instances.add(networkMeta);
            loadedInstances.put(networkMeta.getUnitId(), instances);
            Bundle bundle = addMetaToBundle(null, networkMeta);
            RewardedInterstitialUnitInfo unitInfo = (RewardedInterstitialUnitInfo) unitInfos.get(networkMeta.getUnitId());
            if (unitInfo != null) {
                bundle.putLong("loadTime", System.currentTimeMillis() - unitInfo.getElapsedTime());
                if (unitInfo.isLoadTimeout()) {
                    bundle.putBoolean("isTimeOut", true);
                }
            }

            bundle.putLong("networkTime", networkMeta.getElapsedTime());
            bundle.putInt("load_requestOrder", networkMeta.getLoadOrder());
            bundle.putInt("load_totalInstanceCount", totalInstanceCount);
            if (networkMeta.isBidding()) {
                String biddingPriceFloor = (String) networkMeta.getServerParameters().get("priceFloor");
                if (biddingPriceFloor != null) {
                    bundle.putDouble("priceFloor", Double.parseDouble(biddingPriceFloor));
                }

                if (networkMeta.getBiddingInfo() != null) {
                    Map biddingInfo = networkMeta.getBiddingInfo();
                    Iterator iterator = biddingInfo.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        if (entry.getKey().equals("bid_network_revenue")) {
                            bundle.putDouble((String) entry.getKey(), (double) entry.getValue());
                        } else {
                            bundle.putString((String) entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                }
            }

            if (networkMeta.isBidding()) {
                waterfallQueue.clear();
                biddingQueue.clear();
                notifyLoaded(networkMeta.getUnitId(), bundle, timeout);
            } else {
                if (!biddingQueue.isEmpty()) {
                    waterfallQueue.clear();
                    RewardedInterstitialUnitInfo.NetworkMeta biddingNetworkMeta = (RewardedInterstitialUnitInfo.NetworkMeta) biddingQueue.peek();
                    if (biddingNetworkMeta != null) {
                        biddingNetworkMeta.setUnitId(biddingNetworkMeta.getUnitId());
                        // The bidder's load order becomes one past this instance's; with 3
                        // instances every meta starts at 3, so the bidder reports 4.
                        biddingNetworkMeta.setLoadOrder(networkMeta.getLoadOrder() + 1);
                        loadNextNetwork(networkMeta.getUnitId());
                    }
                } else {
                    waterfallQueue.clear();
                    biddingQueue.clear();
                    notifyLoaded(networkMeta.getUnitId(), bundle, timeout);
                }
            }
        }
    }

    /**
     * True for a load from the network the latency timer serves, once the timer has finished and
     * the unit has timed out.
     */
    private boolean isAdmobLatencyPending(RewardedInterstitialUnitInfo.NetworkMeta networkMeta) {
        RewardedInterstitialUnitInfo unitInfo = (RewardedInterstitialUnitInfo) unitInfos.get(networkMeta.getUnitId());
        return unitInfo != null && unitInfo.isLoadTimeout()
                && latencyTimerFinished
                && networkMeta.getNetworkName().equals("admob");
    }

    /**
     * Reports a unit as loaded and moves the run on. With a null bundle the first loaded instance
     * describes the event, so callers pass null only when instances exist. The show list holds
     * instance names in load order: instances A and B give showListCount 2 and a showList of A
     * then B.
     */
    private void notifyLoaded(String unitId, Bundle bundle, boolean timeout) {
        unitLoading = false;
        ArrayList instances = (ArrayList) loadedInstances.get(unitId);
        if (instances != null) {
            if (bundle == null) {
                bundle = addMetaToBundle(new Bundle(), (RewardedInterstitialUnitInfo.NetworkMeta) instances.get(0));
            }

            JSONArray showList = new JSONArray();

            for (int i = 0; i < instances.size(); ++i) {
                RewardedInterstitialUnitInfo.NetworkMeta networkMeta = (RewardedInterstitialUnitInfo.NetworkMeta) instances.get(i);
                showList.put(networkMeta.getInstanceName());
            }

            bundle.putInt("showListCount", instances.size());
            bundle.putString("showList", showList.toString());
        }

        bundle.putInt("result", AdiscopeNetworkResult.RESULT_SUCCESS);
        EventTracker.getInstance().trackEvent("riNetworkLoad", bundle);
        handler.post(() -> {
            if (listener != null && !timeout) {
                listener.onRewardedInterstitialAdLoaded(unitId);
            }
        });
        // After a time-out the run does not request the next unit; it only ends the run when the
        // queue is empty.
        if (timeout) {
            if (unitQueue.isEmpty()) {
                loadInProgress = false;
            }
        } else {
            if (unitQueue.isEmpty()) {
                loadInProgress = false;
            } else {
                requestUnitInfo((String) unitQueue.peek());
            }
        }
    }

    /**
     * Tracks a network failure and moves the unit on. A meta without an adiscopeTraceId is only
     * logged. Otherwise the failure is tracked with its load position, network time and any
     * bidding details.
     */
    @Override
    public void onFailedToLoad(RewardedInterstitialUnitInfo.NetworkMeta networkMeta, AdiscopeError error, Bundle bundle) {
        if (networkMeta.getAdiscopeTraceId() == null) {
            Logger.error("onFailedToLoad: adiscopeTraceId is empty");
        } else {
            bundle = addMetaToBundle(bundle, networkMeta);
            bundle.putInt("load_requestOrder", networkMeta.getLoadOrder());
            bundle.putInt("load_totalInstanceCount", totalInstanceCount);
            bundle.putLong("networkTime", networkMeta.getElapsedTime());
            if (networkMeta.isBidding()) {
                if (networkMeta.getBiddingInfo() != null) {
                    Map biddingInfo = networkMeta.getBiddingInfo();
                    Iterator iterator = biddingInfo.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        if (entry.getKey().equals("bid_network_revenue")) {
                            bundle.putDouble((String) entry.getKey(), (double) entry.getValue());
                        } else {
                            bundle.putString((String) entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                }

                if (networkMeta.getServerParameters() != null) {
                    String biddingPriceFloor = (String) networkMeta.getServerParameters().get("priceFloor");
                    if (biddingPriceFloor != null) {
                        bundle.putDouble("priceFloor", Double.parseDouble(biddingPriceFloor));
                    }
                }
            }

            EventTracker.getInstance().trackEvent("riNetworkLoad", bundle);

            boolean timeout = isLoadTimeout(networkMeta.getUnitId());
            RewardedInterstitialUnitInfo unitInfo = (RewardedInterstitialUnitInfo) unitInfos.get(networkMeta.getUnitId());

            // A failure whose xb3 trace id differs from the stored unit info belongs to an earlier
            // request for the unit, so it stops after tracking.
            if (unitInfo != null && !networkMeta.getXb3TraceId().equals(unitInfo.getXb3TraceId())) {
                return;
            }

            // The expired mark stops the pending network and unit time-outs from acting on this
            // unit until loadNextNetwork clears it. It also makes showUnit report an expired unit
            // if nothing loads.
            setUnitExpired(networkMeta.getUnitId(), true);
            // A time-out result marks the meta, so addMetaToBundle reports isTimeOut for it from
            // then on.
            if (bundle.getInt("result") == AdiscopeNetworkResult.RESULT_TIME_OUT) {
                networkMeta.setTimeout(true);
            }

            // A failed bidder leaves a unit filled by its waterfall loaded, described by that fill;
            // a unit with nothing loaded goes on to the next bidder or fails.
            if (networkMeta.isBidding()) {
                if (loadedInstances.get(networkMeta.getUnitId()) == null) {
                    loadNextNetwork(networkMeta.getUnitId());
                } else {
                    waterfallQueue.clear();
                    biddingQueue.clear();
                    notifyLoaded(networkMeta.getUnitId(), null, timeout);
                }
            } else {
                loadNextNetwork(networkMeta.getUnitId());
            }
        }
    }

    /**
     * Tracks riView with the time since the unit info request and tells the app on the main
     * thread.
     */
    @Override
    public void onAdOpened(String unitId, RewardedInterstitialUnitInfo.NetworkMeta networkMeta) {
        IMediationRewardedInterstitialAdAdapter adapter = (IMediationRewardedInterstitialAdAdapter) adapters.get(networkMeta.getNetworkName());
        if (adapter != null) {
            Logger.debug("onAdOpened: " + unitId + ", " + adapter.getName());
        }

        Bundle bundle = addMetaToBundle(new Bundle(), networkMeta);

        final RewardedInterstitialUnitInfo info = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
        if (info != null) {
            shownUnitInfo = info;
            // showUnit reads the viewed flag to tell a consumed unit from one still loading.
            info.setViewed(true);
            unitInfos.put(unitId, info);
            bundle.putLong("loadTime", System.currentTimeMillis() - info.getElapsedTime());
        }

        bundle.putInt("load_requestOrder", networkMeta.getLoadOrder());
        bundle.putInt("load_totalInstanceCount", totalInstanceCount);
        bundle.putInt("show_requestOrder", showOrder);
        bundle.putInt("show_totalInstanceCount", loadedInstances.get(unitId) != null ?
                ((ArrayList) loadedInstances.get(unitId)).size() : 0);
        EventTracker.getInstance().trackEvent("riView", bundle);

        handler.post(() -> {
            if (listener != null) {
                listener.onRewardedInterstitialAdOpened(unitId);
            }
        });
    }

    /**
     * Only logs and tracks the click; no load or show state changes.
     */
    @Override
    public void onAdClicked(String unitId, RewardedInterstitialUnitInfo.NetworkMeta networkMeta) {
        IMediationRewardedInterstitialAdAdapter adapter = (IMediationRewardedInterstitialAdAdapter) adapters.get(networkMeta.getNetworkName());
        if (adapter != null) {
            Logger.debug("onClicked: " + unitId + ", " + adapter.getName());
        }

        Bundle bundle = addMetaToBundle(new Bundle(), networkMeta);
        bundle.putInt("load_requestOrder", networkMeta.getLoadOrder());
        bundle.putInt("load_totalInstanceCount", totalInstanceCount);
        EventTracker.getInstance().trackEvent("riClicked", bundle);
    }

    /**
     * All loaded instances of the unit are dropped on close, so isLoaded turns false and the unit
     * has to be loaded again before the next show.
     */
    @Override
    public void onAdClosed(String unitId, RewardedInterstitialUnitInfo.NetworkMeta networkMeta) {
        showing = false;
        shownUnitInfo = null;
        loadedInstances.remove(unitId);
        IMediationRewardedInterstitialAdAdapter adapter = (IMediationRewardedInterstitialAdAdapter) adapters.get(networkMeta.getNetworkName());
        if (adapter != null) {
            Logger.debug("onAdClosed: " + unitId + ", " + adapter.getName());
        }

        handler.post(() -> {
            if (listener != null) {
                listener.onRewardedInterstitialAdClosed(unitId);
            }
        });
    }

    /**
     * Falls through to the next loaded instance while one is left beyond showOrder; otherwise the
     * show fails through notifyShowFailed.
     */
    @Override
    public void onAdFailedToShow(String unitId, RewardedInterstitialUnitInfo.NetworkMeta networkMeta, AdiscopeError error, Bundle bundle) {
        if (networkMeta != null) {
            bundle.putInt("show_requestOrder", showOrder);
            bundle.putInt("show_totalInstanceCount", loadedInstances.get(unitId) != null ?
                    ((ArrayList) loadedInstances.get(unitId)).size() : 0);
            bundle.putBoolean("isBidding", networkMeta.isBidding());
            if (networkMeta.isBidding() && networkMeta.getBiddingInfo() != null) {
                String biddingPriceFloor = (String) networkMeta.getServerParameters().get("priceFloor");
                if (biddingPriceFloor != null) {
                    bundle.putDouble("priceFloor", Double.parseDouble(biddingPriceFloor));
                }
                Map biddingInfo = networkMeta.getBiddingInfo();

                Iterator iterator = biddingInfo.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if (entry.getKey().equals("bid_network_revenue")) {
                        bundle.putDouble((String) entry.getKey(), (double) entry.getValue());
                    } else {
                        bundle.putString((String) entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
        }

        ArrayList instances = (ArrayList) loadedInstances.get(unitId);
        if (instances != null && instances.size() > showOrder) {
            showAd(unitId);
        } else {
            notifyShowFailed(unitId, error, addMetaToBundle(bundle, networkMeta));
        }
    }

    /**
     * Tracks the initialization and continues the load that loadNetwork paused for it.
     */
    @Override
    public void onInitializationSucceeded(IMediationRewardedInterstitialAdAdapter adapter, RewardedInterstitialUnitInfo.NetworkMeta networkMeta) {
        Bundle bundle = addMetaToBundle(new Bundle(), networkMeta);
        bundle.putLong("initializedTime", networkMeta.getElapsedTime());
        bundle.putInt("result", AdiscopeNetworkResult.RESULT_SUCCESS);
        bundle.putInt("load_totalInstanceCount", totalInstanceCount);
        bundle.putInt("load_requestOrder", networkMeta.getLoadOrder());
        EventTracker.getInstance().trackEvent("riNetworkInitialized", bundle);
        loadFromAdapter(networkMeta.getUnitId(), networkMeta, adapter);
    }

    /**
     * Marks the unit expired, tracks the failure and tries the next network, whose start clears
     * the mark again.
     */
    @Override
    public void onInitializationFailed(IMediationRewardedInterstitialAdAdapter adapter, AdiscopeError error, RewardedInterstitialUnitInfo.NetworkMeta networkMeta) {
        Bundle bundle = addMetaToBundle(new Bundle(), networkMeta);
        bundle.putLong("initializedTime", networkMeta.getElapsedTime());
        bundle.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL);
        setUnitExpired(networkMeta.getUnitId(), true);
        bundle.putInt("load_totalInstanceCount", totalInstanceCount);
        bundle.putInt("load_requestOrder", networkMeta.getLoadOrder());
        EventTracker.getInstance().trackEvent("riNetworkInitialized", bundle);

        loadNextNetwork(networkMeta.getUnitId());
    }
    //IMediationRewardedInterstitialAdListener End

    private void fetchMediaInfo(final Callback callback) {
        // Calls back at once when the media settings are cached; otherwise it fetches them and
        // caches only a successful, non-empty, live answer before calling back. Every other answer
        // reports a load failure itself without calling the callback, while a failed request goes
        // to the callback's onFailure. The callback's arguments are null.
        if (mediaInfo == null) {
            Executor<RewardedInterstitialMediaInfo> executor = AdiscopeSession.getAdiscopeService().getRewardedInterstitialMediaInfo();
            AdiscopeSession.getInstance().execute(executor, new Callback<RewardedInterstitialMediaInfo>() {
                @Override
                public void onResponse(Executor<RewardedInterstitialMediaInfo> executor, Response<RewardedInterstitialMediaInfo> response) {
                    Bundle bundle = new Bundle();
                    if (response.code() == 401) {
                        Logger.debug("Initialize failed.");
                        bundle.putString("desc", AdiscopeDescription.MEDIA_INFO_CLIENT_ERROR);
                        notifyLoadFailed(null, AdiscopeError.INTERNAL_ERROR, bundle);
                        return;
                    } else if (!response.isSuccessful()) {
                        Logger.debug("Server response failed.");
                        bundle.putString("desc", AdiscopeDescription.MEDIA_INFO_SERVER_ERROR);
                        notifyLoadFailed(null, AdiscopeError.INTERNAL_ERROR, bundle);
                        return;
                    } else if (response.body() == null) {
                        Logger.debug("Response body is empty");
                        bundle.putString("desc", AdiscopeDescription.MEDIA_INFO_BODY_EMPTY);
                        notifyLoadFailed(null, AdiscopeError.INTERNAL_ERROR, bundle);
                        return;
                    } else if (!response.body().isLive()) {
                        bundle.putString("desc", AdiscopeDescription.MEDIA_INFO_FAILURE);
                        notifyLoadFailed(null, AdiscopeError.SERVER_SETTING_ERROR, bundle);
                        return;
                    } else {
                        // Kept for the life of this object; later loads do not fetch the media
                        // settings again.
                        mediaInfo = response.body();
                        networks = mediaInfo.getNetworks();
                        callback.onResponse(null, null);
                    }
                }

                @Override
                public void onFailure(Executor<RewardedInterstitialMediaInfo> executor, Throwable e) {
                    callback.onFailure(executor, e);
                }
            });
        } else {
            callback.onResponse(null, null);
        }
    }

    /**
     * Used when the session carries a result code. The queue is emptied, and each given unit, or a
     * single null unit when none are given, is reported as no fill without any request.
     */
    private void loadUnitList(String[] unitIds) {
        unitQueue.clear();
        if (unitIds == null || unitIds.length == 0) {
            notifyNoFillLoad(null, AdiscopeError.NO_FILL, false);
            return;
        }

        for (String unitId : unitIds) {
            notifyNoFillLoad(unitId, AdiscopeError.NO_FILL, false);
        }

    }

    /**
     * Called when the latency countdown finishes.
     */
    interface LatencyTimeoutListener {

        void onTimeout();
    }

    /**
     * WITH_POPUP shows the intro dialog before the ad; WITHOUT_POPUP hands the ad to the adapter
     * at once.
     */
    private enum ShowMode {
        WITH_POPUP,
        WITHOUT_POPUP
    }

    /**
     * Fires riLoadTimeoutSecond after unit info arrived, and acts only when the unit is known, not
     * expired and still loading. The unit then leaves the queue head if it is there, and a
     * TIME_OUT failure with its trace id is reported, which marks the unit as timed out.
     */
    private Runnable createTimeoutTask(String unitId) {
        return new Runnable() {
            @Override
            public void run() {
                final RewardedInterstitialUnitInfo unitInfo = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
                if ((unitInfo == null || !unitInfo.isExpired()) && isUnitLoading(unitId) && unitInfo != null) {
                    if (unitQueue.peek() != null) {
                        String unit = (String) unitQueue.peek();
                        if (unit != null && unit.equals(unitId)) {
                            unitQueue.poll();
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("desc", AdiscopeDescription.getTimeOutDescription(mediaInfo.getRiLoadTimeoutSecond()));
                    AdiscopeError error = new AdiscopeError.Builder()
                            .xb3TraceId(unitInfo.getXb3TraceId())
                            .build(AdiscopeError.TIME_OUT);
                    // notifyLoadFailed reads the time-out mark before setting it. This first
                    // failure therefore still reaches the app and moves the run on, while later
                    // results for the unit stay silent.
                    notifyLoadFailed(unitId, error, bundle);
                }
            }
        };
    }

    private Callback createUnitInfoCallback(final String unitId) {
        return new Callback() {
            @Override
            public void onResponse(Executor executor, Response response) {
                // The unit-wide timeout starts when the unit info arrives, not when the request
                // was sent. A riLoadTimeoutSecond of 10 gives 10000 ms. The previous load's
                // timeout goes, so it cannot fire during this one.
                handler.removeCallbacks(unitTimeoutTask);
                unitTimeoutTask = createTimeoutTask(unitId);
                handler.postDelayed(unitTimeoutTask, mediaInfo.getRiLoadTimeoutSecond() * 1000L);
                // unitInfo is the field that handleUnitInfoResponse assigned just before calling
                // this; with 3 waterfall and 2 bidding instances the count is 5.
                totalInstanceCount = unitInfo.getWaterfallInstances().size() + unitInfo.getBiddingInstances().size();
                if (!unitInfo.getBiddingInstances().isEmpty()) {
                    for (RewardedInterstitialUnitInfo.NetworkMeta meta : unitInfo.getBiddingInstances()) {
                        // Every instance gets the same load order, the total count. Each also gets
                        // the unit id and trace id that callbacks use to find their unit and to
                        // drop stale answers.
                        meta.setLoadOrder(totalInstanceCount);
                        meta.setUnitId(unitId);
                        meta.setXb3TraceId(unitInfo.getXb3TraceId());
                    }
                    hasBidding = true;
                }

                if (!unitInfo.getWaterfallInstances().isEmpty()) {
                    for (RewardedInterstitialUnitInfo.NetworkMeta meta : unitInfo.getWaterfallInstances()) {
                        meta.setLoadOrder(totalInstanceCount);
                        meta.setUnitId(unitId);
                        meta.setXb3TraceId(unitInfo.getXb3TraceId());
                    }
                }

                waterfallQueue.addAll(unitInfo.getWaterfallInstances());
                biddingQueue.addAll(unitInfo.getBiddingInstances());
                loadNextNetwork(unitId);
            }

            @Override
            public void onFailure(Executor executor, Throwable e) {
            }
        };
    }

    /**
     * Does nothing for a unit with no stored info.
     */
    private void setUnitExpired(String unitId, boolean expired) {
        RewardedInterstitialUnitInfo unitInfo = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
        if (unitInfo != null) {
            unitInfo.setExpired(expired);
            unitInfos.put(unitId, unitInfo);
        }
    }

    /**
     * Fills the shared tracking fields for an instance, creating the bundle when it is null.
     * Adapter version and placement id stay empty unless the adapter is cached and has a version;
     * the placement id is the server parameter under the adapter's placement key.
     */
    private Bundle addMetaToBundle(Bundle bundle, RewardedInterstitialUnitInfo.NetworkMeta networkMeta) {
        IMediationRewardedInterstitialAdAdapter adapter = (IMediationRewardedInterstitialAdAdapter) adapters.get(networkMeta.getNetworkName());
        String adapterVersion = "";
        String placementId = "";
        if (adapter != null && adapter.getVersionName() != null) {
            adapterVersion = adapter.getVersionName();
            placementId = (String) networkMeta.getServerParameters().get(adapter.getRewardedInterstitialPlacementId());
        }

        RewardedInterstitialUnitInfo unitInfo = (RewardedInterstitialUnitInfo) unitInfos.get(networkMeta.getUnitId());
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putBoolean("isBidding", networkMeta.isBidding());
        bundle.putString("xb3TraceId", networkMeta.getXb3TraceId());
        bundle.putString("network", networkMeta.getNetworkName());
        bundle.putString("adiscopeTraceId", networkMeta.getAdiscopeTraceId());
        bundle.putString("networkVersion", adapterVersion);
        bundle.putDouble("ecpm", networkMeta.getEcpm());
        bundle.putString("placement_id", placementId);
        bundle.putString("unitId", networkMeta.getUnitId());
        bundle.putString("instanceName", networkMeta.getInstanceName());
        bundle.putString("userId", CoreManager.getInstance().getUserIdWithGaid());
        // isTimeOut is true when the instance itself timed out or when the whole unit load did.
        bundle.putBoolean("isTimeOut", networkMeta.isTimeout() || (unitInfo != null && unitInfo.isLoadTimeout()));
        return bundle;
    }

    /**
     * False for a unit with no stored info.
     */
    private boolean isLoadTimeout(String unitId) {
        RewardedInterstitialUnitInfo info = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
        return info != null && info.isLoadTimeout();
    }

    /**
     * Checks in order: 401, other non-success, empty body, inactive, not live, time limited, no
     * instances; only an answer that passes all of them reaches the unit info callback. Non-empty
     * bodies are stored before the active and live checks, so even a rejected unit keeps its trace
     * id for the failure report.
     */
    private void handleUnitInfoResponse(String unitId, Callback callback, Executor executor, Response response) {
        if (response.code() == 401) {
            Logger.debug("Initialize failed.");
            notifyLoadFailedWithDesc(unitId, AdiscopeError.INTERNAL_ERROR, AdiscopeDescription.UNIT_INFO_CLIENT_ERROR);
        } else if (!response.isSuccessful()) {
            Logger.debug("Server response failed.");
            notifyLoadFailedWithDesc(unitId, AdiscopeError.INTERNAL_ERROR, AdiscopeDescription.UNIT_INFO_SERVER_ERROR);
        } else {
            RewardedInterstitialUnitInfo info = (RewardedInterstitialUnitInfo) response.body();
            if (info == null) {
                Logger.debug("Response body is empty");
                notifyLoadFailedWithDesc(unitId, AdiscopeError.INTERNAL_ERROR, AdiscopeDescription.UNIT_INFO_CLIENT_ERROR);
            } else {
                // The elapsed time is the moment the request left, not when the answer arrived.
                info.setElapsedTime(requestStartTime);
                unitInfo = info;
                unitInfos.put(unitId, info);
                if (!info.isActive()) {
                    notifyLoadFailedWithDesc(unitId, AdiscopeError.SERVER_SETTING_ERROR, AdiscopeDescription.UNIT_INFO_INACTIVE);
                } else if (!info.isLive()) {
                    notifyLoadFailedWithDesc(unitId, AdiscopeError.SERVER_SETTING_ERROR, AdiscopeDescription.UNIT_INFO_IS_NOT_LIVE);
                } else if (info.isTimeLimited()) {
                    notifyLoadFailedWithDesc(unitId, AdiscopeError.TIME_LIMIT, AdiscopeDescription.TIME_LIMIT);
                } else if (info.getWaterfallInstances().isEmpty() && info.getBiddingInstances().isEmpty()) {
                    // A unit with no instances is reported as no fill, and the run continues with
                    // the next unit.
                    notifyNoFill(unitId, AdiscopeError.NO_FILL);
                } else {
                    callback.onResponse(executor, response);
                }
            }
        }
    }

    /**
     * Clears unitLoading first so showUnit no longer treats the unit as loading.
     */
    private void notifyLoadFailedWithDesc(String unitId, AdiscopeError error, String desc) {
        unitLoading = false;
        Bundle bundle = new Bundle();
        bundle.putString("desc", desc);
        notifyLoadFailed(unitId, error, bundle);
    }

    /**
     * Reports a failed load and usually moves the run on. SHOW_CALLED_BEFORE_LOAD and
     * NETWORK_ERROR are tracked as riNonLoadFail and everything else as riLoadFail. The unit id is
     * upper-cased only in the tracking bundle, and a description already in the bundle wins over
     * the error's own.
     */
    private void notifyLoadFailed(String unitId, AdiscopeError error, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        RewardedInterstitialUnitInfo unitInfo = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
        bundle.putLong("loadTime", unitInfo != null ? System.currentTimeMillis() - unitInfo.getElapsedTime() : 0);
        bundle.putString("xb3TraceId", unitInfo != null ? unitInfo.getXb3TraceId() : "");
        bundle.putString("unitId", unitId != null ? unitId.toUpperCase() : "");
        bundle.putString("userId", CoreManager.getInstance().getUserIdWithGaid());
        bundle.putInt("errorCode", error.getCode());
        bundle.putString("desc", bundle.getString("desc") != null ? bundle.getString("desc") : error.getDescription());
        if (error.getCode() == AdiscopeError.SHOW_CALLED_BEFORE_LOAD.getCode()
                || error.getCode() == AdiscopeError.NETWORK_ERROR.getCode()) {
            EventTracker.getInstance().trackEvent("riNonLoadFail", bundle);
        } else {
            EventTracker.getInstance().trackEvent("riLoadFail", bundle);
        }

        // SHOW_CALLED_BEFORE_LOAD stops after tracking: no app callback and no change to the
        // queues, so the load already running goes on.
        if (error.getCode() != AdiscopeError.SHOW_CALLED_BEFORE_LOAD.getCode()) {
            // Read before the TIME_OUT mark is set below, so a unit's first time-out still reaches
            // the app.
            boolean timeout = isLoadTimeout(unitId);
            handler.post(() -> {
                if (listener != null && !timeout) {
                    listener.onRewardedInterstitialAdFailedToLoad(unitId, error);
                }
            });
            if (error.getCode() == AdiscopeError.TIME_OUT.getCode()
                    && unitInfo != null) {
                unitInfo.setLoadTimeout(true);
                unitInfos.put(unitId, unitInfo);
            }

            // With queue A, B and A failing, A is polled if it is still at the head, and B is
            // requested. If loadNextNetwork already removed A, B is at the head and is requested
            // directly.
            if (!timeout) {
                waterfallQueue.clear();
                biddingQueue.clear();
                if (unitQueue.isEmpty()) {
                    loadInProgress = false;
                    return;
                }

                String unit = (String) unitQueue.peek();
                if (unit != null && unit.equals(unitId)) {
                    unitQueue.poll();
                    if (unitQueue.isEmpty()) {
                        loadInProgress = false;
                        return;
                    }
                }

                requestUnitInfo((String) unitQueue.peek());
            } else {
                // A unit that had already timed out leaves the queues as they are and only ends
                // the run once the queue is empty.
                if (unitQueue.isEmpty()) {
                    loadInProgress = false;
                }
            }
        }
    }

    /**
     * Tracks riNoFill with the session result code and tells the app. The queue head is polled in
     * every case; nextLoad decides between starting the next unit and ending the run at once.
     */
    private void notifyNoFillLoad(String unitId, AdiscopeError error, boolean nextLoad) {
        unitLoading = false;
        RewardedInterstitialUnitInfo info = (RewardedInterstitialUnitInfo) unitInfos.get(unitId);
        Bundle bundle = new Bundle();
        bundle.putLong("loadTime", info != null ? System.currentTimeMillis() - info.getElapsedTime() : 0);
        bundle.putString("unitId", unitId);
        bundle.putString("userId", CoreManager.getInstance().getUserIdWithGaid());
        bundle.putInt("errorCode", error.getCode());
        bundle.putString("desc", error.getDescription());
        bundle.putInt("resultCode", AdiscopeSession.getInstance().getResultCode());
        EventTracker.getInstance().trackEvent("riNoFill", bundle);
        handler.post(() -> {
            if (listener != null) {
                listener.onRewardedInterstitialAdFailedToLoad(unitId, error);
            }
        });

        unitQueue.poll();
        if (nextLoad) {
            if (unitQueue.isEmpty()) {
                loadInProgress = false;
            } else {
                requestUnitInfo((String) unitQueue.peek());
            }
        } else {
            loadInProgress = false;
        }
    }

    /**
     * Its one caller always sets RESULT_TIME_OUT, so the unit is marked expired and the meta timed
     * out before the event is tracked and the next network starts.
     */
    private void handleNetworkTimeout(RewardedInterstitialUnitInfo.NetworkMeta networkMeta, Bundle bundle) {
        if (bundle.getInt("result") == AdiscopeNetworkResult.RESULT_TIME_OUT) {
            setUnitExpired(networkMeta.getUnitId(), true);
            networkMeta.setTimeout(true);
        }

        EventTracker.getInstance().trackEvent("riNetworkLoad", bundle);
        loadNextNetwork(networkMeta.getUnitId());
    }

    private Runnable createNetworkTimeoutTask(final RewardedInterstitialUnitInfo.NetworkMeta networkMeta) {
        return new Runnable() {
            @Override
            public void run() {
                // A task stays on the handler after its network answers, until the next network
                // starts, so this guard is what keeps a late one from acting: it only fires while
                // a load is still running, the unit is not expired and nothing is loaded for it yet.
                if (unitLoading && loadInProgress) {
                    RewardedInterstitialUnitInfo info = (RewardedInterstitialUnitInfo) unitInfos.get(networkMeta.getUnitId());
                    if ((info == null || !info.isExpired()) && !hasLoadedInstances(networkMeta.getUnitId())) {
                        // The time-out is tracked as a failed network load with MEDIATION_ERROR,
                        // and then the unit moves on just as it would after a failure.
                        Bundle bundle = addMetaToBundle(new Bundle(), networkMeta);
                        bundle.putLong("networkTime", networkMeta.getElapsedTime());
                        bundle.putInt("load_totalInstanceCount", totalInstanceCount);
                        bundle.putInt("load_requestOrder", networkMeta.getLoadOrder());
                        bundle.putInt("result", AdiscopeNetworkResult.RESULT_TIME_OUT);
                        bundle.putString("desc", AdiscopeDescription.NETWORK_TIME_OUT);
                        bundle.putInt("errorCode", AdiscopeError.MEDIATION_ERROR.getCode());
                        handleNetworkTimeout(networkMeta, bundle);
                    }
                }
            }
        };
    }

    /**
     * The latency timer is cancelled too, so its onTimeout cannot restart loading after the
     * adapters are destroyed. Destroyed adapters and the ads they loaded are dropped, so later
     * loads make new adapters.
     */
    private void destroyAdapters() {
        Iterator iterator = adapters.values().iterator();
        while (iterator.hasNext()) {
            IMediationRewardedInterstitialAdAdapter adapter = (IMediationRewardedInterstitialAdAdapter) iterator.next();
            // Called from onActivityDestroyed, whose catch logs anything thrown here.
            adapter.onDestroy();
        }
        adapters.clear();
        loadedInstances.clear();
        if (latencyTimer != null) {
            latencyTimer.cancel();
            latencyTimer = null;
        }
    }
}
