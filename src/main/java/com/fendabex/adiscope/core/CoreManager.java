/*
 * Holds the SDK's shared runtime state as one lazily created instance: whether it is initialized,
 * the user identity strings, references to the host app's activities, and lazily built objects for
 * each ad format. Initialization runs from the initialize overloads through initializeFromManifest
 * into initializeWithMedia. That method records state under LOCK, registers activity lifecycle
 * callbacks, starts the trackers and hands a ready callback to AdiscopeSession. The callback sets
 * the initialized flag, delivers the caller's listener, runs PostInitTask and clears pending
 * analytics flags. Lifecycle callbacks keep the main activity reference usable and record
 * recreation and destruction, which getInitFailInfo reports.
 */
package com.fendabex.adiscope.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.adapter.CachedRewardedVideoAd;
import com.fendabex.adiscope.core.adapter.RewardedVideoAdFactory;
import com.fendabex.adiscope.core.analytics.AnalyticsHelper;
import com.fendabex.adiscope.core.device.AdCheck;
import com.fendabex.adiscope.core.device.ExceptionReporter;
import com.fendabex.adiscope.core.device.Logger;
import com.fendabex.adiscope.core.device.WebViewVersionUtil;
import com.fendabex.adiscope.core.interstitial.InterstitialAdImpl;
import com.fendabex.adiscope.core.offerwall.OfferwallAdImpl;
import com.fendabex.adiscope.core.queue.TransactionQueue;
import com.fendabex.adiscope.core.rewardedinterstitial.RewardedInterstitialManager;
import com.fendabex.adiscope.core.session.AdiscopeSession;
import com.fendabex.adiscope.core.session.InitCallback;
import com.fendabex.adiscope.core.tracker.EventTracker;
import com.fendabex.adiscope.core.tracker.SessionTracker;
import com.fendabex.adiscope.core.util.DevUtils;
import com.fendabex.adiscope.interstitial.InterstitialAd;
import com.fendabex.adiscope.listener.AdiscopeInitializeListener;
import com.fendabex.adiscope.model.AdiscopeUserType;
import com.fendabex.adiscope.model.IUnitStatus;
import com.fendabex.adiscope.model.UnitStatus;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.reward.RewardedVideoAd;
import com.fendabex.adiscope.rewardedinterstitial.RewardedInterstitialAd;
import com.fendabex.adiscope.util.OpenLogger;
import com.fendabex.adiscope.util.Utils;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class CoreManager {

    // session
    private boolean sessionInitFailed;

    // activity reference
    private Activity mainActivity;
    /**
     * Set only by sendCurrentActivity. Together with the three fields below, it appears only in
     * the diagnostic string built by getInitFailInfo.
     */
    private Activity currentActivity;
    private Context appContext;
    /**
     * Makes registerLifecycleCallbacks run once per instance. Each call to
     * registerActivityLifecycleCallbacks adds another listener, so without this guard every event
     * would be handled once per initialize call.
     */
    private boolean lifecycleRegistered;

    /**
     * The empty name and the -1 values mean no main activity has been recorded yet.
     * getInitFailInfo uses the empty name to report that initialize() was never called.
     */
    private String mainActivityClassName = "";
    private int mainActivityHash = -1;
    private int mainActivityTaskId = -1;
    /**
     * Set when a new instance of the main activity's class is created before initialization has
     * finished. Nothing in this class clears it.
     */
    private boolean mainActivityRecreated;
    private boolean mainActivityDestroyed;

    /**
     * Identity of the last activity passed to sendCurrentActivity. It uses the same empty and -1
     * defaults as the main activity fields.
     */
    private String currentActivityClassName = "";
    private int currentActivityHash = -1;
    private int currentActivityTaskId = -1;

    // initialization
    private boolean enabledFlag;

    /**
     * initialized becomes true only through the ready callback in initializeWithMedia.
     * initializing is true from the start of an attempt until that callback or resetInitState
     * runs. Both are changed under LOCK.
     */
    private boolean initialized;
    private boolean initializing;
    /**
     * Listener and activity for the initialization in progress. A later initialize call replaces
     * them, and onActivityResumed may replace the activity. Each is handed out once and cleared by
     * the ready callback or by resetInitState.
     */
    private AdiscopeInitializeListener initListener;
    private Activity initActivity;
    /**
     * Holds the media id as the caller passed it. A dev-server override inside initializeWithMedia
     * does not change this field.
     */
    private String mediaId = "";

    // user info
    private String userId = "";
    private String returnInfo = "";

    /**
     * Advertising id set by setGaid, setGaidForSession or fetchGaid. It forms the second
     * "|"-separated field of the full user id strings.
     */
    private String gaid = "";
    /**
     * setChildYN stores this uppercased, but initializeWithMedia stores its argument unchanged.
     * fetchGaid compares it against "NO".
     */
    private String childYN = "";
    private String adId;
    /**
     * Callback tag from initialize. getFullUserId appends it only when it is non-empty.
     */
    private String extraInfo = "";
    private String rewardedCheckParam = "";

    /**
     * initializeFromManifest overwrites this from meta-data before it validates the other keys. If
     * the key is missing, it becomes null.
     */
    private String subDomain = "";

    // rewarded
    private RewardedVideoAd rewardedVideoAd;

    // interstitial
    private InterstitialAdImpl interstitialAd;

    // offerwall
    private OfferwallAdImpl offerwallAd;

    // rewarded interstitial
    private RewardedInterstitialAd rewardedInterstitialAd;

    //miscAd
    private MiscAd miscAd;
    /**
     * error
     */
    private boolean secretKeyFailed;

    /**
     * Listens on the whole Application, so it receives events for every activity, not just the one
     * passed in. Events are matched to the main activity by class name and hashCode.
     */
    private void registerLifecycleCallbacks(Activity activity) {
        if (activity == null || lifecycleRegistered) {
            return;
        }
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // A created activity with the main activity's class but a different hashCode is a
                // new instance of it. This is only tracked before initialization succeeds.
                if (!isInitialized() && mainActivityClassName.equals(activity.getClass().getName()) && mainActivityHash != activity.hashCode()) {
                    mainActivityRecreated = true;
                    Logger.debug("onActivityCreated " + activity + ", " + activity.hashCode() + ", " + activity.getTaskId());
                }

                if (!isInitialized() && mainActivity == null && mainActivityClassName.equals(activity.getClass().getName())) {
                    ExceptionReporter.wrap(Thread.getDefaultUncaughtExceptionHandler())
                            .report(Thread.currentThread(), new Exception("change activity reference in not initialize state => " + activity));
                    updateMainActivity(activity);
                    appContext = activity.getApplicationContext();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // While initializing, the resumed activity replaces initActivity only if the
                // stored one is null, destroyed or finishing. The ready callback then makes
                // initActivity the main activity. The early return keeps mainActivity untouched
                // during an attempt.
                synchronized (LOCK) {
                    if (initializing) {
                        if (initActivity == null || initActivity.isDestroyed() || initActivity.isFinishing()) {
                            initActivity = activity;
                        }
                        return;
                    }
                }
                // After initialization, the first resumed activity takes over as main activity
                // once the old one is gone or finishing. A main activity that is still live is
                // kept.
                if (isInitialized() && (mainActivity == null || mainActivity.isDestroyed() || mainActivity.isFinishing())) {
                    updateMainActivity(activity);
                    Logger.debug("mainActivity updated on resume: " + activity.getClass().getSimpleName());
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                if (mainActivityClassName.equals(activity.getClass().getName())) {
                    Logger.debug("onActivitySaveInstanceState " + activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the exact recorded instance, matched by hashCode, sets the destroyed flag.
                // Older instances of the same class are only logged. Nothing here clears the flag
                // once it is set.
                if (mainActivityClassName.equals(activity.getClass().getName())) {
                    if (mainActivityHash == activity.hashCode()) {
                        mainActivityDestroyed = true;
                    }
                    Logger.debug("onActivityDestroyed adiscope mainActivity => " + activity + ", " + activity.hashCode() + ", " + activity.getTaskId());
                }
            }
        });
        lifecycleRegistered = true;
    }

    /**
     * Singleton
     */
    private static final Object LOCK = new Object();
    private static CoreManager instance;

    /**
     * Creates the instance on first call under LOCK, so concurrent first calls share one object.
     */
    public static CoreManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new CoreManager();
            }
            return instance;
        }
    }

    /**
     * Ends a failed attempt. It clears the pending listener and activity under LOCK, then calls
     * the listener with false after the lock is released. initialized is not changed, so a later
     * initialize call can start a fresh attempt.
     */
    private void resetInitState() {
        AdiscopeInitializeListener listener;
        synchronized (CoreManager.LOCK) {
            initializing = false;
            listener = initListener;
            initListener = null;
            initActivity = null;
        }
        if (listener != null) {
            listener.onInitialized(false);
        }
    }

    /**
     * initialize
     */
    public void initialize(Activity activity, AdiscopeInitializeListener initListener) {
        // Credentials come from manifest meta-data; there is no callback tag or child flag.
        initializeFromManifest(activity, initListener, null,null);
    }

    // end initialize

    /**
     * enable / disable flag
     */
    public void setEnabledFlag(Boolean flag) {
        // The value is only stored; nothing in this class reads it except getEnabledFlag.
        this.enabledFlag = flag;
    }

    public Boolean getEnabledFlag() {
        return enabledFlag;
    }

    // end enable / disable flag
    public RewardedVideoAd getRewardedVideoAd(Activity activity) {
        synchronized (LOCK) {
            if (rewardedVideoAd == null) {
                if (activity == null) {
                    Logger.error("activity is null");
                    ExceptionReporter.wrap(Thread.getDefaultUncaughtExceptionHandler())
                            .report(Thread.currentThread(), new Exception("AdiscopeCore.getRewardedVideoAdInstance : activity is null"));
                    return null;
                }
                rewardedVideoAd = RewardedVideoAdFactory.getInstance().create(activity);
            }
            return rewardedVideoAd;
        }
    }

    /**
     * Same lazy pattern as getRewardedVideoAd. setUserId and setChildYN reset the object when it
     * is a RewardedInterstitialManager.
     */
    public RewardedInterstitialAd getRewardedInterstitialAd(Activity activity) {
        synchronized (LOCK) {
            if (rewardedInterstitialAd == null) {
                if (activity == null) {
                    Logger.error("activity is null");
                    ExceptionReporter.wrap(Thread.getDefaultUncaughtExceptionHandler())
                            .report(Thread.currentThread(), new Exception("AdiscopeCore.getRewardedInterstitialAdInstance : activity is null"));
                    return null;
                }
                rewardedInterstitialAd = new RewardedInterstitialManager(activity);
            }
            return rewardedInterstitialAd;
        }
    }

    /**
     * Same lazy pattern. setChildYN resets this instance, but setUserId does not.
     */
    public InterstitialAd getInterstitialAd(Activity activity) {
        synchronized (LOCK) {
            if (interstitialAd == null) {
                if (activity == null) {
                    Logger.error("activity is null");
                    ExceptionReporter.wrap(Thread.getDefaultUncaughtExceptionHandler())
                            .report(Thread.currentThread(), new Exception("AdiscopeCore.getInterstitialAdInstance : activity is null"));
                    return null;
                }
                interstitialAd = new InterstitialAdImpl(activity);
            }
            return interstitialAd;
        }
    }


    /**
     * Same lazy pattern. This object is never reset by setUserId or setChildYN.
     */
    public OfferwallAd getOfferwallAd(Activity activity) {
        synchronized (LOCK) {
            if (offerwallAd == null) {
                if (activity == null) {
                    Logger.error("activity is null");
                    ExceptionReporter.wrap(Thread.getDefaultUncaughtExceptionHandler())
                            .report(Thread.currentThread(), new Exception("AdiscopeCore.getOfferWallAdInstance : activity is null"));
                    return null;
                }
                offerwallAd = new OfferwallAdImpl(activity);
            }
            return offerwallAd;
        }
    }

    /**
     * The activity argument is not used; the object is created without one.
     */
    public MiscAd getMiscAd(Activity activity) {
        synchronized (LOCK) {
            if (miscAd == null) {
                miscAd = new MiscAd();
            }
            return miscAd;
        }
    }

    /**
     * Besides storing the id, it is forwarded to the session as the offerwall GUID.
     */
    public void setAdId(String adId) {
        this.adId = adId;
        AdiscopeSession.getInstance().setOfferwallGuid(adId);
    }

    /**
     * The comparison is against the stored id. Only when it differs are the cached rewarded video
     * and rewarded interstitial objects reset, and then the new id is stored. The method always
     * returns true.
     */
    public boolean setUserId(String userId) {
        Logger.info("input.setUserId userId:" + userId);
        if (!this.userId.equals(userId)) {
            if (this.rewardedVideoAd != null && this.rewardedVideoAd instanceof CachedRewardedVideoAd) {
                ((CachedRewardedVideoAd) this.rewardedVideoAd).reset();
            }
            if (rewardedInterstitialAd instanceof RewardedInterstitialManager) {
                ((RewardedInterstitialManager) rewardedInterstitialAd).reset();
            }
            this.userId = userId;
        }
        return true;
    }


    /**
     * The child flag is applied before the user id. A change to either one resets the ad objects
     * that its setter handles.
     */
    public boolean setUserType(String userId, AdiscopeUserType adiscopeUserType) {
        return setUserTypeInternal(userId, adiscopeUserType.getChildYN());
    }

    private boolean setUserTypeInternal(String userId, String childYN) {
        setChildYN(childYN);
        return setUserId(userId);
    }

    /**
     * get initialized media id
     *
     * @return media id
     */
    public String getMediaId() {
        return mediaId;
    }

    public String getAdId() {
        return adId;
    }

    /**
     * get UserId
     */
    public String getUserId() {
        return userId;
    }

    public String getRewardedCheckParam() {
        return rewardedCheckParam;
    }

    public void setRewardedCheckParam(String rewardedCheckParam) {
        this.rewardedCheckParam = rewardedCheckParam;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    /**
     * Runs the task now if the SDK is initialized, otherwise once an initialize succeeds.
     */
    public void runWhenReady(Runnable task) {
        // PostInitTask.run is called from the ready callback whatever value isInit has. How queued
        // tasks are treated after a failed attempt is decided inside PostInitTask.
        if (isInitialized()) {
            task.run();
        } else {
            PostInitTask.add(task);
        }
    }

    public String getReturnInfo() {
        return returnInfo;
    }

    /**
     * UTF-8 is always available, so the fallback that returns the raw value is not reached in
     * practice. Example: "a b&c" encodes to "a+b%26c".
     */
    public String getEncodedRewardedCheckParam() {
        try {
            return URLEncoder.encode(rewardedCheckParam, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error("getEncodedRewardedCheckParam error : " + e);
        }
        return rewardedCheckParam;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }

    /**
     * Unlike setGaid, this also sends the id to the session as the ad-id header.
     */
    public void setGaidForSession(String gaid) {
        this.gaid = gaid;
        AdiscopeSession.getInstance().setAdidHeader(this.gaid);
    }

    /**
     * The bytes come from the platform default charset. NO_WRAP drops the trailing newline and
     * NO_PADDING drops "=". Example: "user1" becomes "dXNlcjE" instead of "dXNlcjE=".
     */
    public String getEncodedUserId() {
        return Base64.encodeToString(userId.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public String getGaid() {
        return gaid;
    }

    /**
     * Only the extraInfo parameter is used. Unlike getFullUserId, the stored callback tag is not
     * appended.
     */
    public String getEncodedFullUserId(String extraInfo) {
        // The first field is Base64 of userId (see getEncodedUserId), then gaid and extraInfo,
        // joined by "|". With userId "ab", gaid "g" and extraInfo "x" this gives "YWI|g|x", since
        // NO_PADDING drops the "=" of "YWI=".
        StringBuilder builder = new StringBuilder(getEncodedUserId());
        builder.append("|").append(gaid).append("|").append(extraInfo);

        return builder.toString();
    }

    /**
     * Example: with the full id "YWI|g|x", each "|" becomes %7C, giving "YWI%7Cg%7Cx".
     */
    public String getEncodedFullUserIdWith(String extraInfo) {
        try {
            return URLEncoder.encode(getFullUserId(extraInfo), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error("getEncodedFullUserId error : " + e);
            return getFullUserId(extraInfo);
        }
    }

    /**
     * Same layout as getEncodedFullUserId, plus the stored callback tag when it is non-empty.
     * Example: userId "ab", gaid "g", argument "x" and tag "t" give "YWI|g|x|t". A null argument
     * is appended as "null".
     */
    public String getFullUserId(String extraInfo) {
        StringBuffer sb = new StringBuffer(getEncodedUserId())
                .append("|")
                .append(gaid)
                .append("|")
                .append(extraInfo);
        if (!TextUtils.isEmpty(this.extraInfo)) {
            sb.append("|").append(this.extraInfo);
        }
        return sb.toString();
    }

    /**
     * A null argument keeps the previous reference and identity. This method does not clear the
     * recreated or destroyed flags.
     */
    private void updateMainActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        mainActivity = activity;
        mainActivityClassName = mainActivity.getClass().getName();
        mainActivityHash = mainActivity.hashCode();
        mainActivityTaskId = mainActivity.getTaskId();
    }

    public boolean hasMainActivity() {
        return mainActivity != null;
    }

    public boolean isUserIdEmpty() {
        return TextUtils.isEmpty(userId);
    }

    public boolean isInitialized() {
        synchronized (LOCK) {
            return initialized;
        }
    }

    /**
     * Written under LOCK by setSessionInitFailed but read here without it.
     */
    public boolean isSessionInitFailed() {
        return sessionInitFailed;
    }

    /**
     * initialize
     */

    public void initializeWithTag(Activity activity, AdiscopeInitializeListener initListener, String callbackTag) {

        // Manifest credentials plus a callback tag; the child flag stays as it is.
        initializeFromManifest(activity, initListener, callbackTag,null);
    }


    /**
     * Needs meta-data with an integer adiscope_media_id above 0 and a non-null
     * adiscope_media_secret. Otherwise secretKeyFailed is set and the listener gets false.
     * Bundle.getInt returns the default 0 for a missing key or a value of another type. Missing
     * meta-data makes bundle null, and the resulting exception takes the catch path with the same
     * outcome.
     */
    public void initializeFromManifest(Activity activity, AdiscopeInitializeListener initListener, String callbackTag
            , String childYN) {


        try {
            Bundle bundle = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            int mediaId = bundle.getInt("adiscope_media_id", 0);
            String secretKey = bundle.getString("adiscope_media_secret");
            subDomain = bundle.getString("adiscope_sub_domain");
            if (secretKey != null && mediaId > 0) {
                initializeWithMedia(activity, String.valueOf(mediaId), secretKey, callbackTag,childYN, initListener);
            } else {
                secretKeyFailed = true;
                if (initListener != null) {
                    initListener.onInitialized(false);
                }
            }

        } catch (Exception e) {

            secretKeyFailed = true;
            if (initListener != null) {
                initListener.onInitialized(false);
            }

            Logger.error("Failed to initialize", e);

        }


    }

    /**
     * Explicit credentials with no child flag, so the stored childYN is kept.
     */
    public void initialize(Activity activity, String mediaId, String secretKey, String callbackTag, AdiscopeInitializeListener initListener) {
        initializeWithMedia(activity, mediaId, secretKey, callbackTag,null, initListener);

    }

    /**
     * The callback tag defaults to the empty string, so getFullUserId appends no tag.
     */
    public void initialize(Activity activity, String mediaId, String secretKey,
                     AdiscopeInitializeListener initListener) {
        initialize(activity, mediaId, secretKey, "", initListener);

    }


    /**
     * Main entry for initialization. The outcome reaches the listener synchronously for the
     * already-initialized, null-activity, queued or thrown cases. Otherwise it arrives later
     * through the ready callback given to AdiscopeSession.
     */
    public void initializeWithMedia(Activity activity, String mediaId, String secretKey, String callbackTag, String childYN, AdiscopeInitializeListener initListener) {

        Logger.info("input.initialize mediaId:" + mediaId + ", callbackTag:" + callbackTag);

        // Once initialized, a repeat call neither re-initializes nor applies new credentials. It
        // only replaces an unusable main activity and reports true.
        if (initialized) {
            if (mainActivity == null || mainActivity.isDestroyed() || mainActivity.isFinishing()) {
                if (activity != null) {
                    updateMainActivity(activity);
                }
            }

            if (initListener != null) {
                initListener.onInitialized(true);
            }
            return;
        }

        // A null activity is rejected before any state changes, so a running attempt is left
        // alone.
        if (activity == null) {
            Logger.error("activity is null");
            if (initListener != null) {
                initListener.onInitialized(false);
            }
            return;
        }
        // If initialization is already in progress, replace the pending listener and activity
        // so that the latest request gets the callback when it finishes.
        synchronized (LOCK) {
            if (initializing) {
                Logger.info("initialize() called while initializing. Listener replaced.");
                this.initListener = initListener;
                initActivity = activity;
                return;
            }
            // Marking the attempt inside the same lock as the check means a concurrent caller sees
            // initializing and takes the replace-listener path.
            initializing = true;
            this.initListener = initListener;
            initActivity = activity;
        }

        try {
            // Clears a failure left by an earlier manifest read, so getInitFailInfo stops
            // reporting "Secret Key Fail" during this attempt.
            if (secretKeyFailed) {
                secretKeyFailed = false;
            }

            synchronized (LOCK) {
                Thread.setDefaultUncaughtExceptionHandler(ExceptionReporter.wrap(Thread.getDefaultUncaughtExceptionHandler()));


                // The main activity's identity is recorded before the lifecycle callbacks are
                // registered, so those callbacks match events against this activity's class from
                // the first event.
                updateMainActivity(activity);

                registerLifecycleCallbacks(activity);

                appContext = activity.getApplicationContext();
                Logger.init(appContext);

                this.mediaId = mediaId;
                this.extraInfo = callbackTag;
                // A null childYN keeps the earlier value. A non-null one is stored as given,
                // without the uppercasing that setChildYN applies.
                if (childYN != null) {
                    this.childYN = childYN;
                }

                //DEV 설정 확인하고 SecretKey 가져오기
                DevUtils.initDevMode(appContext);

                // The dev override replaces only the local mediaId and secretKey passed to the
                // trackers and the session. The mediaId field keeps the caller's value.
                if (DevUtils.checkDevServerInitSetting(appContext)) {
                    mediaId = DevUtils.getMedia();
                    secretKey = DevUtils.getSecretKey();
                }
            }

            // If tracker setup fails, for example with a non-numeric mediaId in Integer.parseInt,
            // the error is reported and initialization continues.
            try {

                EventTracker.getInstance().initialize(appContext, Integer.parseInt(mediaId));
                SessionTracker.getInstance().initialize(appContext, Integer.parseInt(mediaId));
                TransactionQueue.getInstance().initialize(appContext);

            } catch (Exception e) {
                if (appContext == null) {
                    Logger.error("context is null\n" + e.getLocalizedMessage());
                }

                ExceptionReporter.wrap(Thread.getDefaultUncaughtExceptionHandler()).report(Thread.currentThread(), e);
            }


            Logger.debug("sdk version: " + Utils.getSdkVersion());
            // Called with the session result. Under LOCK it stores the result, promotes
            // initActivity to main activity (a null one is ignored), and takes the pending
            // listener, clearing it so no later event delivers it again. The listener is called
            // outside the lock.
            AdiscopeInitializeListener readyListener = isInit ->
            {
                AdiscopeInitializeListener localListener;
                synchronized (LOCK) {
                    initialized = isInit;
                    initializing = false;
                    updateMainActivity(initActivity);
                    localListener = this.initListener;
                    this.initListener = null;
                    initActivity = null;
                }
                if (localListener != null) {
                    // When video is used, delivery goes through initMediaInfo, which passes the
                    // listener to the rewarded video object. Its fallback paths report true only
                    // when isInitialized() holds.
                    if (AdiscopeSession.getInstance().isUseVideo()) {
                        initMediaInfo(localListener);
                    } else {
                        localListener.onInitialized(isInit);
                    }
                }
                // Runs after the listener has been handled, whatever the result. Pending
                // device-state flags are then cleared.
                PostInitTask.run();
                applyDeviceStateFlags(appContext);
            };
            WebViewVersionUtil.collectOnce(appContext);
            // The ready callback goes to the session, which decides when it runs.
            AdiscopeSession.getInstance().initialize(appContext, mediaId, secretKey, readyListener);
        } catch (Throwable e) {
            Logger.error("initialize failed\n" + e.getLocalizedMessage());
            ExceptionReporter.wrap(Thread.getDefaultUncaughtExceptionHandler()).report(Thread.currentThread(), e);
            resetInitState();
        }
    }

    /**
     * Returns the application {@link android.content.Context}
     *
     * @return The application {@link Context}
     */
    public Context getAppContext() {
        return appContext;
    }

    /**
     * end initialize
     */

    public Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * A null activity clears the reference but leaves the last recorded class name, hash and task
     * id in place.
     */
    public void sendCurrentActivity(Activity activity) {
        Logger.debug("sendCurrentActivity " + activity);
        currentActivity = activity;

        if (currentActivity != null) {
            currentActivityClassName = activity.getClass().getName();
            currentActivityHash = currentActivity.hashCode();
            currentActivityTaskId = currentActivity.getTaskId();
        }
    }

    /**
     * Checked in order: success, manifest key failure, session failure, never called. Otherwise it
     * returns an identity dump, such as "inititialize fail info : MainActivity - 1234/7(true),
     * return info :  - -1/-1, lifecycle: false/false".
     */
    public String getInitFailInfo() {
        if (isInitialized()) {
            return "success";
        }

        if (secretKeyFailed) {
            return "Secret Key Fail";
        }

        if (sessionInitFailed) {
            return "Session Init Fail";
        }

        if (TextUtils.isEmpty(mainActivityClassName)) {
            return "initialize() is not called yet";
        }

        return String.format(Locale.getDefault(), "inititialize fail info : %s - %d/%d(%s), return info : %s - %d/%d"
                        + ", lifecycle: %s/%s",
                mainActivityClassName, mainActivityHash, mainActivityTaskId, (mainActivity != null),
                currentActivityClassName, currentActivityHash, currentActivityTaskId,
                mainActivityRecreated, mainActivityDestroyed);
    }

    public void setReturnInfo(String returnInfo) {
        this.returnInfo = returnInfo;
    }

    /**
     * Equals the first two fields of getEncodedFullUserId. Example: userId "ab" and gaid "g" give
     * "YWI|g".
     */
    public String getUserIdWithGaid() {
        return new StringBuilder().append(Base64.encodeToString(userId.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP)).append("|").append(gaid).toString();
    }

    /**
     * Session Related
     */
    public void setSessionInitFailed(boolean isFail) {
        synchronized (LOCK) {
            sessionInitFailed = isFail;
        }
    }

    /**
     * Passes the flag to the session, which uses it to choose its CDN base URL.
     */
    public void setCloudFrontProxy(boolean use) {
        Logger.info("input.setUseCloudFrontProxy : " + use);
        AdiscopeSession.getInstance().setCdnBaseUrl(use);
    }


    /**
     * Null is ignored. The comparison uses the raw argument against the stored uppercased value.
     * For example, with "NO" stored, passing "no" still resets the interstitial, rewarded video
     * and rewarded interstitial objects before "NO" is stored again.
     */
    public void setChildYN(String childYN) {
        Logger.info("input.setChildYN:" + childYN);
        if (childYN != null) {
            if (!this.childYN.equals(childYN)) {
                if (interstitialAd != null) {
                    interstitialAd.reset();
                }
                if (this.rewardedVideoAd != null && this.rewardedVideoAd instanceof CachedRewardedVideoAd) {
                    ((CachedRewardedVideoAd) this.rewardedVideoAd).reset();
                }
                if (rewardedInterstitialAd instanceof RewardedInterstitialManager) {
                    ((RewardedInterstitialManager) rewardedInterstitialAd).reset();
                }
            }
            this.childYN = childYN.toUpperCase();
        }
    }

    public String getChildYN() {
        return childYN;
    }
    /**
     * Clears each pending analytics flag that is set. saveFlags runs only when at least one flag
     * changed. Any exception, including one caused by a null context, is reported and not
     * rethrown.
     */
    private void applyDeviceStateFlags(Context ctx) {


        try {
            AnalyticsHelper.getInstance();

            boolean dirty = false;

            if (AnalyticsHelper.isInstallPending(ctx)) {
                AnalyticsHelper.setInstallPending(ctx, false);
                dirty = true;
            }
            if (AnalyticsHelper.isUpdatePending(ctx)) {
                AnalyticsHelper.setUpdatePending(ctx, false);
                dirty = true;
            }
            if (AnalyticsHelper.isFirstLaunchPending(ctx)) {
                AnalyticsHelper.setFirstLaunchPending(ctx, false);
                dirty = true;
            }
            if (AnalyticsHelper.isConsentChangePending(ctx)) {
                AnalyticsHelper.setConsentChangePending(ctx, false);
                dirty = true;
            }
            if (AnalyticsHelper.isLocaleChangePending(ctx)) {
                AnalyticsHelper.setLocaleChangePending(ctx, false);
                dirty = true;
            }
            if (AnalyticsHelper.isAdIdChangePending(ctx)) {
                AnalyticsHelper.setAdIdChangePending(ctx, false);
                dirty = true;
            }
            if (AnalyticsHelper.isUserChangePending(ctx)) {
                AnalyticsHelper.setUserChangePending(ctx, false);
                dirty = true;
            }
            if (AnalyticsHelper.isNetworkChangePending(ctx)) {
                AnalyticsHelper.setNetworkChangePending(ctx, false);
                dirty = true;
            }
            if (dirty) {
                AnalyticsHelper.saveFlags(ctx);
            }
        } catch (Exception e) {
            if (ctx == null) {
                Logger.error("context is null");
            }
            ExceptionReporter.wrap(Thread.getDefaultUncaughtExceptionHandler())
                    .report(Thread.currentThread(), e);
        }
    }
    /**
     * If the main activity is missing, destroyed or finishing, or the rewarded object cannot be
     * obtained as a CachedRewardedVideoAd, the listener gets true only when isInitialized() holds.
     * A cast failure or null result throws and takes the catch path. On the normal path, the
     * rewarded video object receives the listener.
     */
    private void initMediaInfo(AdiscopeInitializeListener initListener) {
        Activity mainActivity = getMainActivity();

        if (mainActivity == null) {
            OpenLogger.loge("activity is null");
            ExceptionReporter.wrap(Thread.getDefaultUncaughtExceptionHandler())
                    .report(Thread.currentThread(), new Exception("AdiscopeCore.initMediaInfo : activity is null"));

            if (isInitialized() && initListener != null) {
                initListener.onInitialized(true);
            }
            return;
        }

        if (mainActivity.isDestroyed() || mainActivity.isFinishing()) {
            OpenLogger.loge("activity is destroyed or finishing");
            if (isInitialized() && initListener != null) {
                initListener.onInitialized(true);
            }
            return;
        }

        try {
            CachedRewardedVideoAd rewardedVideoAd = (CachedRewardedVideoAd) getRewardedVideoAd(mainActivity);
            rewardedVideoAd.initMediaInfo(initListener);
        } catch (Exception e) {
            if (isInitialized() && initListener != null) {
                initListener.onInitialized(true);
            }
        }
    }

    /**
     *gaid 수집
     */
    public void fetchGaid(final InitCallback callback) {
        // When the session is already initialized and the child flag is anything but exactly "NO",
        // the id is set to AdCheck.ZERO_ID without a lookup, and the callback completes
        // synchronously.
        if (AdiscopeSession.getInstance().isInitialized() && !"NO".equals(childYN)) {
            gaid = AdCheck.ZERO_ID;
            AdiscopeSession.getInstance().setAdidHeader(gaid);
            callback.onComplete();
            return;
        }

        // The Handler is bound to the calling thread's Looper, so this path needs a thread that
        // has one. The callback runs on that thread when the lookup posts its result.
        AdCheck.requestAdvertisingId(mainActivity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                gaid = (String) message.obj;
                AdiscopeSession.getInstance().setAdidHeader(gaid);
                callback.onComplete();
                return true;
            }
        }));
        // Runs right after the request is sent, so the header first carries the previous gaid. The
        // handler updates it when the lookup result arrives.
        AdiscopeSession.getInstance().setAdidHeader(gaid);
    }
    /**
     * Does nothing before initialization, and the callback is never invoked. Otherwise it queries
     * the video unit status first and falls back to the offerwall unit status. Failures pass an
     * error with an empty UnitStatus; success passes a null error.
     */
    public void getUnitStatus(final String unitId, final IUnitStatus callback) {

        Logger.info("input.getUnitStatus : " + unitId);
        if (!isInitialized()) return;

        Executor<UnitStatus> caller = AdiscopeSession.getAdiscopeService().getVideoUnitStatus(unitId, mediaId);

        AdiscopeSession.getInstance().execute(caller, new Callback<UnitStatus>() {
            @Override
            public void onResponse(Executor<UnitStatus> call, Response<UnitStatus> response) {
                if (response.isSuccessful()) {
                    UnitStatus status = response.body();
                    Logger.info("output.getUnitStatus : " + unitId + ", unitStatus : " + status);
                    callback.onResult(null, status);
                    return;
                }

                // Any unsuccessful video response, not only a not-found one, leads to this
                // offerwall query. Only a failure here yields INVALID_REQUEST.
                Executor<UnitStatus> caller = AdiscopeSession.getAdiscopeService().getOfferwallUnitStatus(unitId, mediaId);

                AdiscopeSession.getInstance().execute(caller, new Callback<UnitStatus>() {
                    @Override
                    public void onResponse(Executor<UnitStatus> call, Response<UnitStatus> response) {
                        if (response.isSuccessful()) {
                            UnitStatus status = response.body();
                            Logger.info("output.getUnitStatus : " + unitId + ", unitStatus : " + status);
                            callback.onResult(null, status);
                        } else {
                            Logger.error("getUnitStatus onResponse fail : " + response.errorBody());
                            Logger.info("output.getUnitStatus : " + unitId + ", " + AdiscopeError.INVALID_REQUEST);
                            callback.onResult(AdiscopeError.INVALID_REQUEST, new UnitStatus());
                        }
                    }

                    @Override
                    public void onFailure(Executor<UnitStatus> call, Throwable t) {
                        Logger.error("getUnitStatus onFailure : " + t);
                        Logger.info("output.getUnitStatus : " + unitId + ", " + AdiscopeError.NETWORK_ERROR);
                        callback.onResult(AdiscopeError.NETWORK_ERROR, new UnitStatus());
                    }
                });

            }

            @Override
            public void onFailure(Executor<UnitStatus> call, Throwable t) {
                Logger.error("getUnitStatus onFailure : " + t);
                Logger.info("output.getUnitStatus : " + unitId + ", " + AdiscopeError.NETWORK_ERROR);
                callback.onResult(AdiscopeError.NETWORK_ERROR, new UnitStatus());
            }
        });
    }
}
