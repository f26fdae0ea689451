/*
 * Implements the public PP interface as a single facade over the SDK's modules. The static
 * initialize method builds the instance, whose constructor calls PPCore.init with a default
 * configuration; that is the only place in this class where PPCore.init runs, so initialize has to
 * come before the other calls that go through PPCore.getInstance(). setProperties parses a JSON
 * string into a map, and setPropertiesToCore merges that map into PPCore's configuration, picks
 * the network API server and registers the referrer. Most other methods forward to a module
 * factory such as PPMember, PPEula, PPBanner, PPGlobal or PPExtern, and some first check a runtime
 * permission or the login state. Shared state is the static instance, the delegate,
 * purchaseInitMap and the static enableCameraGalleryProfile flag.
 */
package com.brareno.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brareno.app.PPApp;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.banner.PPBanner;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPInitException;
import com.brareno.base.exception.PPPermissionException;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPImageUtil;
import com.brareno.base.util.PPJsonUtil;
import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.PPCore;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.core.internal.model.ProfileAll;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.api.model.YN;
import com.brareno.customercenter.PPCustomerCenter;
import com.brareno.device.PPDevice;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.eula.PPEula;
import com.brareno.extern.PPExtern;
import com.brareno.global.PPGlobal;
import com.brareno.google.android.gcm.GCMRegistrar;
import com.brareno.member.PPMember;
import com.brareno.member.model.PPAccount;
import com.brareno.network.PPNetwork;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.model.PPApiServer;
import com.brareno.purchase.PPPurchaseConfig;
import com.brareno.push.PPPushFcm;
import com.brareno.push.PPPushLocal;
import com.brareno.referrer.PPReferrer;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.internal.GoogleplayUtil;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PMang+ public API을 구현한 실제 구현 부분.
 *
 */
public final class PPImpl implements PP {
    
    public static final int RESULT_OK_ALREADY_PURCHASED = 1123899;

    /**
     * Replaced on every call to initialize and read by getInstanceIfValid; it stays null until the
     * first initialize call.
     */
    private static PP instance;

    /**
     * Set only by setMainDelegate, which also hands it to PPCore as the status listener.
     * openDashboard reads it through getDelegate to report login or logout.
     */
    private PPDelegate delegate;

    /**
     * Starts as an empty map. initializePurchase replaces the whole reference, and
     * setPropertiesToCore puts the T store id into whatever map is current at that moment. If
     * initializePurchase runs after setProperties, the earlier T store entry is no longer in the
     * map.
     */
    private Map<String, Object> purchaseInitMap = new HashMap<String, Object>();

    /**
     * Static, so it is shared process-wide rather than per instance; it defaults to true and only
     * the enable_camera_gallery_profile property changes it.
     */
    public static boolean enableCameraGalleryProfile = true;

    /**
     * Synchronized on the class, the same lock that initialize holds, so a caller never sees the
     * field while initialize is assigning it; it returns null before the first initialize.
     */
    public static synchronized PP getInstanceIfValid() {
        return instance;
    }
    
    public String generateTransactionID() {
        // Concatenates the decimal nanoTime with a random int from 0 to 999 and no separator, so
        // the length varies. For example, nanoTime 123456789 and Math.random() 0.4217 give
        // (int)421.7 = 421, and the result is "123456789421".
        return "" + System.nanoTime() + (int)(Math.random()*1000);
    }
    
    public boolean isLogin() {
        return PPCore.getInstance().isLoggedIn();
    }
    
    public PPDelegate getDelegate() {
        return delegate;
    }

    private PPImpl(Context ctx, Handler handler) {
        // Runs once per initialize call, before the default configuration is built.
        Log.i("pplus_ui", String.format("PP-Ui initialize, Version : %s", "1.8 170111"));

        // Only posts work to the main looper, so the class load it performs happens later and on
        // the main thread, even when the constructor runs on another thread.
        errorHandlingForUnity();

        PPConfig.OptionalConfig opConfig = new PPConfig.OptionalConfig();
        // Default configuration with app id 1, fixed key and secret strings, and the QA server.
        // setPropertiesToCore later starts from this config and overrides only the keys it is
        // given.
        PPConfig defaultConfig = new PPConfig(1l,
                "test_app_key",  // appKey
                "test_app_secret",  // appSecret
                PPConfig.ApiServer.QA,  // apiServer
                opConfig);

        // The delegate field is still null here, because setMainDelegate can only run on the
        // instance this constructor returns; setMainDelegate hands it to PPCore.
        PPCore.init(ctx, defaultConfig, handler, delegate);
        // Receives the same context that was passed to PPCore.init.
        PPImageUtil.initialize(ctx);
    }
    
    public void initializePurchase(Map<String, Object> map) {
        // Replaces the map reference instead of merging, so any entries added earlier, including
        // android_tstore_application_id, are dropped.
        purchaseInitMap = map;
    }

    public Map<String,Object> getPurchaseInitMap() {
        return purchaseInitMap;
    }
    
    public static synchronized PP initialize(Context ctx, Handler handler) {
        
        // Resets the orientation before construction, and setProperties resets it again after new
        // options may have changed the screen orientation.
        UIHelper.resetScreenOrientation();
        
        // Each call builds a new instance and calls PPCore.init again. The new instance's delegate
        // is null until setMainDelegate is called on it.
        instance = new PPImpl(ctx, handler);
        
        return instance;
    }

    private void errorHandlingForUnity() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // Only below API 16 (JELLY_BEAN) does this force the AsyncTask class to load.
                // Class.forName also initializes the class, so its static setup runs on the main
                // thread that the enclosing Runnable was posted to.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    try {
                        Class.forName("android.os.AsyncTask");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**{@inheritDoc} */
    @Override
    public void setMainDelegate(PPDelegate delegate) {
        // Both steps are needed: getDelegate() serves openDashboard, while PPCore receives status
        // events through its own listener reference.
        this.delegate = delegate;
        PPCore.getInstance().setStatusListener(delegate);
    }

    /**{@inheritDoc} */
    @Override
    public void setProperties(String jsonString) {
        // A typical input is a flat JSON object such as {"app_id":1,"target_server":"QA"}; each
        // top-level key becomes one map entry.
        PPLog.d("pplus", "setProperties");

        Map<String, Object> map = new HashMap<String, Object>();
        try {
            // If the string is not valid JSON, the constructor throws, the catch below logs it,
            // and the map stays empty. setPropertiesToCore then rebuilds the config from the old
            // values unchanged, reselects the server and registers the referrer anyway.
            JSONObject jobj = new JSONObject(jsonString);
            Iterator<String> iterKey = jobj.keys();

            while (iterKey.hasNext()) {
                String key = iterKey.next();  //키 값 추출
                Object value = jobj.get(key);  //벨류 값 추출
                // setPropertiesToCore casts several values to enum types (ApiServer, LogLevel,
                // ScreenOrientation, PG, PlatformCode). This is the only step that changes a raw
                // JSON value, so it has to produce those types for the casts to succeed.
                value = Utility.checkEnumProperties(key, value);
                map.put(key, value);
            }
        } catch (JSONException e) {
            PPLog.e("setProperties exception : ", e);
        }

        // Must run before the delayed crack check below, because that check reads checkCrackTools
        // from the config set here.
        setPropertiesToCore(map);

        UIHelper.resetScreenOrientation();

        // 크랙 앱 확인
        PPCore.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PPCore.getInstance().getConfig().optionalConfig.checkCrackTools) {
                    PPApp.checkCrackApp(PPCore.getInstance().getCtx());
                }
            }
        }, 300);
    }



    /**
     * Merges the map into the current configuration: each known key that is present overrides one
     * field, and absent keys keep their old values. Values must already have the types that the
     * casts below expect; a wrong type throws ClassCastException partway through, after some
     * fields have already changed. It ends by installing a new PPConfig, mirroring id, key and
     * secret into PPApp, choosing the PPNetwork server and registering the referrer.
     */
    public void setPropertiesToCore(Map<String, Object> map) {
        // 이전 설정을 가져옴
        PPConfig oldConfig = PPCore.getInstance().getConfig();
        long appId = oldConfig.appId;
        String appKey = oldConfig.appKey;
        String appSecret = oldConfig.appSecret;
        PPConfig.ApiServer targetServer = oldConfig.targetServer;

        // 넘어온 설정을 update함.
        if (map.containsKey("app_id")) {
            // Expects an Integer in the map, which is then widened to the long appId.
            appId = ((Integer)map.get("app_id")).intValue();
        }
        if (map.containsKey("app_key")) {
            appKey = (String)map.get("app_key");
        }
        if (map.containsKey("app_secret")) {
            appSecret = (String)map.get("app_secret");
        }
        if (map.containsKey("target_server")) {
            // Must already be a PPConfig.ApiServer value; the server selection below relies on it.
            targetServer = (PPConfig.ApiServer)map.get("target_server");
        }

        // 옵션 설정도 동일하게 update;
        PPConfig.OptionalConfig opConfig = oldConfig.optionalConfig;
        if (map.containsKey("log_level")) {
            opConfig.logLevel = (LogLevel)map.get("log_level");
            // Applied to the logger immediately, in addition to being stored in the config.
            PPLoggerManager.setLogLevel(opConfig.logLevel.logLevel);
        }

        // The downgrade below also affects the csboard orientation when that one is copied from
        // this value.
        if (map.containsKey("android_screen_orientation")) {
            opConfig.screenOrientation = (PPConfig.ScreenOrientation)map.get("android_screen_orientation");
            boolean supportsSensorLandscape = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);    //API 9 미만의 버전은 SENSOR_LANDSCAPE를 지원하지 않음

            if (opConfig.screenOrientation == PPConfig.ScreenOrientation.SENSOR_LANDSCAPE
                    && !supportsSensorLandscape) {
                opConfig.screenOrientation = PPConfig.ScreenOrientation.LANDSCAPE;
            }
        }
        if (map.containsKey("allow_vm")) {
            opConfig.allowVm = (Boolean)map.get("allow_vm");
        }

        if (map.containsKey("use_marketing_night")) {
            opConfig.useMarketingNight = (Boolean)map.get("use_marketing_night");
        }

        if (map.containsKey("share_udid")) {
            opConfig.shareUdid = (Boolean)map.get("share_udid");
        }

        if (map.containsKey("use_analytics")) {
            opConfig.useAnalytics = (Boolean)map.get("use_analytics");
        }

        if (map.containsKey("use_imei")) {
            opConfig.useImei = (Boolean)map.get("use_imei");
        }

        // When the csboard orientation is given, it gets the same SENSOR_LANDSCAPE-to-LANDSCAPE
        // downgrade as the screen orientation.
        if (map.containsKey("android_csboard_orientation")) {
            opConfig.csboardOrientation = (PPConfig.ScreenOrientation)map.get("android_csboard_orientation");
            boolean supportsSensorLandscape = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);    //API 9 미만의 버전은 SENSOR_LANDSCAPE를 지원하지 않음

            if (opConfig.csboardOrientation == PPConfig.ScreenOrientation.SENSOR_LANDSCAPE
                    && !supportsSensorLandscape) {
                opConfig.csboardOrientation = PPConfig.ScreenOrientation.LANDSCAPE;
            }
        } else if(map.containsKey("android_screen_orientation")) {
            opConfig.csboardOrientation = opConfig.screenOrientation;
        }

        if (map.containsKey("android_gcm_sender_id")) {
            opConfig.gcmSenderId = (String) map.get("android_gcm_sender_id");
        }

        if (map.containsKey("android_target_market")) {
            opConfig.pg = (PPConfig.PG)map.get("android_target_market");
        }

        if (map.containsKey("android_tstore_application_id")) {
            // Stored in purchaseInitMap rather than in PPConfig, so the purchase flow reads it
            // from there.
            purchaseInitMap.put("android_tstore_application_id", map.get("android_tstore_application_id"));
        }

        // 외부 세션 아이디 지정
        if (map.containsKey("external_platform_session_id")) {
            // The external platform values in this group go straight to PPCore setters. They are
            // not part of the rebuilt PPConfig.
            PPCore.getInstance().setExternalSessionId((String)map.get("external_platform_session_id"));
        }
        // 외부 플랫폼 체크
        if (map.containsKey("external_platform_code")) {
            PPCore.getInstance().setExternalPlatformCode((PlatformCode)map.get("external_platform_code"));
        }
        // 외부 엑세스 토큰
        if (map.containsKey("external_access_token")) {
            PPCore.getInstance().setExternalAccessToken((String)map.get("external_access_token"));
        }
        // 외부 닉네임
        if (map.containsKey("external_nickname")) {
            PPCore.getInstance().setExternalNickName((String)map.get("external_nickname"));
        }
        // 외부 프로파일 이미지 url
        if (map.containsKey("external_profile_img_url")) {
            PPCore.getInstance().setExternalProfileImgUrl((String)map.get("external_profile_img_url"));
        }

        if (map.containsKey("request_timeout")) {
            // A static setting on PPCore that expects an Integer; it applies globally, not through
            // the config object.
            PPCore.setRequestTimeout((Integer)(map.get("request_timeout")));
        }

        if (map.containsKey("android_check_crack_tools")) {
            opConfig.checkCrackTools = (Boolean)map.get("android_check_crack_tools");
        }

        if (map.containsKey("use_retry_unfinished_purchase_onlogin")) {
            opConfig.useRetryUnfinishedPurchaseOnlogin = (Boolean)map.get("use_retry_unfinished_purchase_onlogin"); 
            // Kept in the config and also written to PPDataCacheManager under
            // PPPurchaseConfig.RETRY_UNFINISHED_PURCHASE_ON_LOGIN.
            PPDataCacheManager.putBoolean(PPPurchaseConfig.RETRY_UNFINISHED_PURCHASE_ON_LOGIN, opConfig.useRetryUnfinishedPurchaseOnlogin);
        }
        
        if (map.containsKey("enable_camera_gallery_profile")) {
            // Writes this class's static flag, not the config, so it affects every instance.
            enableCameraGalleryProfile = (Boolean)map.get("enable_camera_gallery_profile");
        }

        //개발환경
        if (map.containsKey("develop_env_server_host")) {
            // The three develop_env values are used only when targetServer is DEV, when they build
            // the DEV address below.
            opConfig.developEnvServerHost = (String)map.get("develop_env_server_host");
        }

        if (map.containsKey("develop_env_server_port")) {
            opConfig.developEnvServerPort = (Integer)map.get("develop_env_server_port");
        }

        if (map.containsKey("develop_env_server_urlprefix")) {
            opConfig.developEnvUrlPrefix = (String)map.get("develop_env_server_urlprefix");
        }
        
        // Configuration 객체에 반영
        PPConfig newConfig = new PPConfig(appId, //appId
                appKey,  //appKey
                appSecret,  // appSecret
                targetServer,  // apiServer
                opConfig);
        PPCore.getInstance().setConfig(newConfig);
        // PPApp gets the same three identifiers as the new config, so both places agree after
        // every call.
        PPApp.setAppId(newConfig.appId);
        PPApp.setAppKey(newConfig.appKey);
        PPApp.setAppSecret(newConfig.appSecret);


        if (newConfig.targetServer == PPConfig.ApiServer.DEV) {
            PPApiServer.DEV.setAddress(opConfig.developEnvServerHost + ":" + opConfig.developEnvServerPort);
            PPApiServer.DEV.setPrefix(opConfig.developEnvUrlPrefix);
            PPApiServer.DEV.setStaticAddress("qa.static.brareno.com");
            PPNetwork.setApiServer(PPApiServer.DEV);
        } else if (newConfig.targetServer == PPConfig.ApiServer.QA) {
            PPNetwork.setApiServer(PPApiServer.QA);
        } else if (newConfig.targetServer == PPConfig.ApiServer.TQ) {
            PPNetwork.setApiServer(PPApiServer.TQ);
        } else if (newConfig.targetServer == PPConfig.ApiServer.REAL) {
            PPNetwork.setApiServer(PPApiServer.REAL);
        } else {
            // Any server value not matched above (REAL_GLOBAL) selects the REAL API server.
            PPNetwork.setApiServer(PPApiServer.REAL);
        }
        
        // A final copy so the anonymous Runnable can capture the server value.
        final PPConfig.ApiServer targetServerTemp = targetServer; 
        PPCore.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //디버그 토스트 출력
                if (targetServerTemp != PPConfig.ApiServer.REAL && targetServerTemp != PPConfig.ApiServer.REAL_GLOBAL) {
                    // Shown only for servers other than REAL and REAL_GLOBAL, 300 ms later on
                    // PPCore's handler, using the enum's string form in the text.
                    Toast.makeText(PPCore.getInstance().getCtx(), "pplus " + targetServerTemp + " environment", Toast.LENGTH_LONG).show();
                }
                
            }
        }, 300);

        // Builds one marker line from the SDK version with spaces and dots removed, the server
        // name and the log level. For a version string "1.8 170111" and server QA, it begins
        // "135A18170111QA", then comes the log level's string form, then "ED".
        Log.d("pplus", "135A"
                +  UIHelper.getSDKVersion().replace(" ", "").replace(".", "")
                + targetServer.name() + opConfig.logLevel
                + "ED");
        
        // referer를 등록
        PPReferrer.registerReferrer(PPCore.getInstance().getCtx());
    }
    
    
    /**{@inheritDoc} */
    @Override
    public void autoLoginWithPmang(Activity activity, PPCallback<LoginResult> callback) {
        PPMember.Factory.getInstance().autoLogin(activity, callback);
    }

    /**
     * When GET_ACCOUNTS is missing, the method fails through the callback and never requests the
     * permission itself. grantPermission is the method in this class that asks for permissions.
     */
    @Override
    public void login(Activity activity, PPCallback<LoginResult> callback) {
        //퍼미션 체크
        if (!PPPermissionManager.hasPermission(activity, "android.permission.GET_ACCOUNTS")) {
            callback.onFail(new PPPermissionException(new String[]{"android.permission.GET_ACCOUNTS"}));
            return;
        }

        //가상 단말 체크
        if (PPCore.getInstance().getConfig().optionalConfig.allowVm == false) {
            // This check runs only when allowVm is false. In the VM case the callback is never
            // invoked: confirming the dialog kills the app's own process.
            if (Util.isVM()) {
                PPDialogUtil.makeConfirmDialog(activity, "[비정상 접속 안내]\n정상적인 접근 경로로 접속하세요.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

                return;
            }
        }

        //로그인 호출
        PPMember.Factory.getInstance().login(activity, callback);
    }

    /**
     * The callback receives API_ERR_CONDITION in both refusal cases. For a member who is already
     * non-anonymous, the failure is delivered only after the user confirms the dialog.
     */
    @Override
    public void openMergeToPmangID(Activity activity, final PPCallback<LoginResult> callback) {
        // merge 가능한 상태인지 체크한다. 로그인하지 않았으면 실패를 반환하고, 이미 일반 유저로 로그인한 경우 문구를 노출한 뒤 실패를 반환한다.
        if (!PPAuth.Factory.getInstance().isLogin()) {
            callback.onFail(new PPApiException(ErrorCode.API_ERR_CONDITION.code, ErrorCode.API_ERR_CONDITION.name()));
            return;
        }
        if (PPAuth.Factory.getInstance().getLoginMember().getAnonymousYn() == YN.N) {
            PPDialogUtil.makeConfirmDialog(activity, activity.getString(R.string.pp_merge_error_already_pmang_loggedin),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFail(new PPApiException(ErrorCode.API_ERR_CONDITION.code, ErrorCode.API_ERR_CONDITION.name()));
                    }
                } 
            );
            return;
        }
        // Only onSuccess is overridden here. It turns the merged PPAccount into its LoginResult so
        // the caller gets the same result type as from login.
        PPMember.Factory.getInstance().merge(activity, new PPCallbackWrapped<LoginResult, PPAccount>(callback) {
            @Override
            public void onSuccess(PPAccount account) {
                mOriginal.onSuccess(account.getLoginResult());
            }
        });
    }


    /**{@inheritDoc} */
    @Override
    public void logout(Activity activity, PPCallback<Boolean> callback) {
        PPMember.Factory.getInstance().logout(activity, callback);
    }
       
    /**{@inheritDoc} */
    @Override
    public void unregisterAnonymousUser(Activity activity, PPCallback<Boolean> callback) {
        PPMember.Factory.getInstance().unregisterAnonymous(activity, callback);
    }

    /**{@inheritDoc} */
    @Override
    public void checkPublisherPolicy(Activity activity, PPCallback<Void> callback) {
        PPEula.Factory.getInstance().checkPublisherPolicy(activity, callback);
    }
    
    /**{@inheritDoc} */
    @Override
    public void setPublisherPolicy(boolean agree) {
        PPEula.Factory.getInstance().setAgreeAllPolicy(agree);
    }

    /**{@inheritDoc} */
    @Override
    public void setAdvertisePolicy(boolean adTermsAgree, boolean adNightAgree) {
        PPEula.Factory.getInstance().registerAgreeAdvertise(adTermsAgree, adNightAgree);
    }

    /**{@inheritDoc} */
    @Override
    public boolean isAdvertiseTerm() {
        return PPEula.Factory.getInstance().isAdvertiseTerm();
    }

    /**{@inheritDoc} */
    @Override
    public boolean isAdvertiseNightTerm() {
        return PPEula.Factory.getInstance().isAdvertiseNightTerm();
    }

    /**{@inheritDoc} */
    @Override
    public void openTermsAndPolicy(Activity activity, PPCallback<Void> callback) {
        PPEula.Factory.getInstance().openTermsAndPolicy(activity, callback);
    }
    
  /**
   * Casts the factory result to PPAuthImpl, so it depends on the factory returning that class. It
   * passes the fixed type "custom", a null argument and false, and only the event code comes from
   * the caller.
   */
  @Override
  public void openPersonCert(Activity act, String eventCode, PPCallback<Void> callback) {
      ((PPAuthImpl) PPAuth.Factory.getInstance()).openPersonCert(act, "custom", null, eventCode, false, callback);
  }

    /**
     * Forwards to the banner module unchanged.
     */
    @Override
    public void checkMaintenanceBanner(Activity activity, PPCallback<Void> callback) {
        PPBanner.Factory.getInstance().checkMaintenanceBanner(activity, callback);
    }

    /**{@inheritDoc} */
    @Override
    public void openPromotionBanner(Activity activity, String payload, PPCallback<Void> callback) {
        PPBanner.Factory.getInstance().openPromotionBanner(activity, payload, callback);
    }

    /**{@inheritDoc} */
    @Override
    public void openCustomerCenter(Activity activity, PPCallback<Void> callback) {
        PPCustomerCenter.Factory.getInstance().openCustomerCenter(activity, callback);
    }

    /**{@inheritDoc} */
    @Override
    public void openDashboard(Activity activity, PPCallback<Void> callback) {
        // Unwraps the dashboard's string result for the caller.
        PPMember.Factory.getInstance().openDashboard(activity, new PPCallbackWrapped<Void, String>(callback) {
            @Override
            public void onSuccess(String result) {
                // The caller's callback always receives null first. The delegate is then told
                // about a "login" or "logout" result, compared case-insensitively; any other
                // string gives only the success call.
                mOriginal.onSuccess(null);
                if ("login".equalsIgnoreCase(result)) {
                    // This dereferences getDelegate(), so setMainDelegate must have been called
                    // before the dashboard can return login or logout.
                    getDelegate().onLogin(PPAuth.Factory.getInstance().getLoginResult());
                } else  if ("logout".equalsIgnoreCase(result)) {
                    getDelegate().onLogout(true);
                }
            }
        });
    }

    /**{@inheritDoc} */
    @Override
    public void openProfile(Context ctx, String profileType, final PPCallback<Map<String,String>> callback) {
        // PPMember returns false for an unrecognized profileType. The method then throws
        // synchronously instead of reporting through the callback.
        if (!PPMember.Factory.getInstance().openProfile(ctx, profileType, callback)) {
            throw new PPInitException("invalid profileType.");
        }
    }

    /**{@inheritDoc} */
    @Override
    public void openProfileImage(Context ctx, boolean isPermissionAllow, String noPermissionMessage, PPCallback<String> callback) {
        PPMember.Factory.getInstance().openProfileImage(ctx, isPermissionAllow, noPermissionMessage, callback);
    }

    /**{@inheritDoc} */
    @Override
    public void getProfileAll(final PPCallback<ProfileAll> callback) {
        // Uses the one-argument getProfile overload, which returns every profile field at once.
        PPMember.Factory.getInstance().getProfile(callback);
    }

    /**{@inheritDoc} */
    @Override
    public void getProfile(String profileType, PPCallback<Map<String,String>> callback) {
        // Same rule as openProfile: an unknown profileType makes the method throw instead of
        // reporting through the callback.
        if (!PPMember.Factory.getInstance().getProfile(profileType, callback)) {
            throw new PPInitException("invalid profileType.");
        }
    }

    @Override
    public void openFriendBlock(Context context, PPCallback<Void> callback) {
        // Forwards to PPMember.blockFriend with the same context and callback.
        PPMember.Factory.getInstance().blockFriend(context, callback);
    }

    //region push

    public void registerDeviceTokenToPushServer(String regiId, ApiCallback<RegisterTokenResult> callback) {
        //디바이스 토큰 등록
        if (callback == null) {
            // A default callback used when the caller passes none. Errors are ignored, and a
            // success stores the server's push-allow flag through PPPushFcm.savePushAllow.
            callback = new ApiCallbackAdapter<RegisterTokenResult>() {
                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onSuccess(RegisterTokenResult result) {
                    //푸쉬를 받을 것인지 YN를 저장한다.
                    PPPushFcm.savePushAllow(result.isC2dmNotificationYn());

                }
            };
        }

        PPCore.getInstance().registerGCM(regiId, true, callback);
    }

    /**
     * Logs and does nothing when no sender id is configured. Otherwise it calls doGCMService,
     * which checks again so it can also be called directly.
     */
    public void startGCMService(final Context context) {
        if (TextUtils.isEmpty(PPCore.getInstance().getConfig().optionalConfig.gcmSenderId)) {
            Log.v("pplus", "GCM: senderID is null");
        } else {
            doGCMService(context);
        }
    }

    public void doGCMService(final Context context) {
        // setting Sender id is empty
        if (TextUtils.isEmpty(PPCore.getInstance().getConfig().optionalConfig.gcmSenderId)) {
            Log.v("pplus", "GCM: if you want use GCM, set Sender ID");
        } else {
            try {
                // checkDevice and checkManifest can throw; the catches below turn each failure
                // into a log line, so nothing reaches the caller.
                GCMRegistrar.checkDevice(context);
                GCMRegistrar.checkManifest(context);

                String regId = GCMRegistrar.getRegistrationId(context);

                PPLog.d("pplus", "reg ID." + regId);

                // An empty id means the device has no stored registration yet, so it registers
                // with the configured sender id. This branch does not contact the push server;
                // only the already-registered branch below sends the token.
                if (regId.equals("")) {
                    // set senderID
                    String senderID = PPCore.getInstance().getConfig().optionalConfig.gcmSenderId;
                    GCMRegistrar.register(context, senderID);
                } else {
                    Log.v("pplus", "GCM: Already registered : " + regId);
                    // Reads the registration id again from GCMRegistrar instead of reusing regId,
                    // then stores the push-allow flag from the server's reply.
                    registerDeviceTokenToPushServer(GCMRegistrar.getRegistrationId(context),
                            new ApiCallbackAdapter<RegisterTokenResult>() {

                                @Override
                                public void onError(Throwable e) {
                                }

                                @Override
                                public void onSuccess(RegisterTokenResult result) {
                                    PPLog.d("register token : " + result.toString());
                                    //푸쉬를 받을 것인지 YN를 저장한다.
                                    PPPushFcm.savePushAllow(result.isC2dmNotificationYn());
                                }

                            });
                }
            } catch (UnsupportedOperationException e) {
                // UnsupportedOperationException is attributed to the device check and
                // IllegalStateException to the manifest check. Every other exception is reported
                // as a missing-library hint.
                Log.v("pplus", "GCM: Check Device");
            } catch (IllegalStateException e) {
                Log.v("pplus", "GCM: Check Manifest");
            } catch (Exception e) {
                Log.v("pplus", "GCM: do you include GCM jar to the project classpath?");
            }
        }
    }

    /**
     * 서버푸시에 대해 사용자 설정을 저장한다.
     * @param allow
     */
    @Override
    public void setPushAllow(boolean allow) {
        PPLog.d("setPushAllow " + Boolean.toString(allow));
        // The user's choice goes through updatePushAllow, while the registration callbacks above
        // use savePushAllow with the server's value.
        PPPushFcm.updatePushAllow(allow);
    }

    /**
     * 사용유저의 서버푸시에 대한 설정값을 리턴한다.
     * @return
     */
    @Override
    public boolean isPushAllow() {
        return PPPushFcm.isPushAllow();
    }

    /**
     * 로컬푸시에 대해 사용자 설정을 저장한다.
     * @param allow
     */
    @Override
    public void setLocalPushAllow(boolean allow) {
        PPLog.d("setLocalPushAllow " + Boolean.toString(allow));
        // Local push has its own setting in PPPushLocal, separate from the server-push flag above.
        PPPushLocal.Factory.getInstance().setPushAllow(allow);
    }

    /**
     * 사용유저의 로컬푸시에 대한 설정값을 리턴한다.
     * @return
     */
    @Override
    public boolean isLocalPushAllow() {
        return PPPushLocal.Factory.getInstance().isPushAllow();
    }

    /**
     * Alarm 등록을 한다
     * 
     * @param alarmId alarm id
     * @param intervalTime 알람 인터벌.
     * @param jsonMessage json형식의 메시지.
     */
    @Override
    public void registerAlarm(int alarmId, long intervalTime, 
            String jsonMessage) {

        PPCore core = PPCore.getInstance();
        // If PPCore.getInstance() returns null, no alarm is registered and the caller gets no
        // signal; cancelAlarm below does not use PPCore at all.
        if (core != null) {
            Utility.registerAlarm(core.getCtx(), alarmId,
                    intervalTime, jsonMessage);
        }  
    }
    
    /**
     * Alarm 등록을 취소한다.
     * 
     * @param alarmId alarm id
     */
    @Override
    public void cancelAlarm(int alarmId) {
        Utility.cancelAlarm(alarmId);
    }
    //endregion

    //region purchase

    /**
     * 결제를 진행한다.
     * @param act 결제창을 띄울 액티비티
     * @param storeInAppId 상품명
     * @return true if success.
     */
    @Override
    public boolean purchase(Activity act, String storeInAppId) {
        // Same as the three-argument form with isFirstPay false.
        return purchase(act, storeInAppId, false);
    }

    /**
     * 결제를 진행한다. 로그인하지 않은 상태이면 결제창을 띄우지 않고 false를 리턴한다.
     *     
     * @param act 결제창을 띄울 액티비티
     * @param storeInAppId 상품명
     * @param isFirstPay 이 결제 상품에 대해 첫 결제인지를 나타내는 값
     * @return true if success.
     */
    @Override
    public boolean purchase(Activity act, String storeInAppId, boolean isFirstPay) {
        
        // True means only that PPPurchaseActivity was started; the purchase outcome is handled in
        // that activity. Without a login nothing is shown and the method returns false.
        if (!PPCore.getInstance().isLoggedIn()) {
            PPLog.e("pplus", "you should log in brareno first, to call PP api"); 
            return false;
        }

        Intent i = new Intent(act, PPPurchaseActivity.class);
        // These extra keys must match what PPPurchaseActivity reads; the CI variant below adds two
        // lowercase keys.
        i.putExtra("INAPP_ID", storeInAppId);
        i.putExtra("FIRST_PAY_YN", isFirstPay);
        act.startActivity(i);
        
        return true;
    }
    
    /**
     * 결제를 진행한다.
     * @param act 결제창을 띄울 액티비티
     * @param storeInAppId 상품명
     * @param userPayload (optional) 게임사에서 결제에 붙여 보낼 값.
     * @return true if success.
     */
    @Override
    public boolean purchase(Activity act, String storeInAppId, String userPayload) {
        if (!PPCore.getInstance().isLoggedIn()) {
            PPLog.e("pplus", "you should log in brareno first, to call PP api");
            return false;
        }

        Intent i = new Intent(act, PPPurchaseActivity.class);
        i.putExtra("INAPP_ID", storeInAppId);
        // This overload always marks the purchase as not a first payment.
        i.putExtra("FIRST_PAY_YN", false);

        i.putExtra("USER_PAYLOAD", userPayload);
        act.startActivity(i);

        return true;
    }    
    

    /**
     * 결제를 진행한다. 로그인하지 않은 상태이면 결제창을 띄우지 않고 false를 리턴한다.
     *
     * @param act 결제창을 띄울 액티비티
     * @param storeInAppId 상품명
     * @param isFirstPay 이 결제 상품에 대해 첫 결제인지를 나타내는 값
     * @param userPayload (optional) 게임사에서 결제에 붙여 보낼 값.
     * @param ci (optional) CI 인증 값
     * @param ciIssueDate (optional) CI 인증 받았던 일시
     * @return true if success.
     */
    @Override
    public boolean purchase(Activity act, String storeInAppId, boolean isFirstPay, String userPayload, String ci, String ciIssueDate) {
        
        if (!PPCore.getInstance().isLoggedIn()) {
            PPLog.e("pplus", "you should log in brareno first, to call PP api"); 
            return false;
        }

        Intent i = new Intent(act, PPPurchaseActivity.class);
        i.putExtra("INAPP_ID", storeInAppId);
        i.putExtra("FIRST_PAY_YN", isFirstPay);
        i.putExtra("USER_PAYLOAD", userPayload);
        // ci and ci_issue_date are passed as given and may be null, since the Javadoc marks them
        // optional.
        i.putExtra("ci", ci);
        i.putExtra("ci_issue_date", ciIssueDate);

        act.startActivity(i);
        
        return true;
    }
    
    @Override
    public void retryUnfinishedPurchase(com.brareno.core.PPCallback callback) {
        // A null callback selects the no-argument overload of checkUnfinishedTransaction instead
        // of passing null through. This parameter is com.brareno.core.PPCallback, not the imported
        // PPCallback type.
        if (callback == null) {
            Utility.checkUnfinishedTransaction();
        } else {
            Utility.checkUnfinishedTransaction(callback);
        }
    }
    
    /**{@inheritDoc} */
    @Deprecated
    @Override
    public void finishPurchase(String purchaseId) {
        // Treats the single id as a transaction id and sends no payId.
        finishPurchase(purchaseId, null);
    }
    
    /**{@inheritDoc} */
    @Override
    public void finishPurchase(String transactionId, String payId) {
        PPLog.w("pplus", "called finishPurchase transaction_id: " + transactionId + ", pay_id:" + payId);
        // Throws only when both ids are empty: ("", "p1") passes, while (null, "") throws.
        if (TextUtils.isEmpty(transactionId) && TextUtils.isEmpty(payId)) {
            throw new IllegalArgumentException("Transaction id or payId must required.");
        }
        
        PPCore core = PPCore.getInstance();
        // A missing core is logged and ignored without an exception, unlike the missing-id case
        // above.
        if (core == null) {
            PPLog.w("pplus", "PPCore is null");    
            return;
        }
        
        // The store chosen by android_target_market decides the cleanup. Google Play receives both
        // ids, T store and olleh market remove the transaction by transactionId only, and any
        // other store does nothing.
        switch (core.getConfig().optionalConfig.pg) {
            case GOOGLEPLAY:
                GoogleplayUtil.finishPurchase(transactionId, payId);
                break;
            case TSTORE:
            case OLLEHMARKET:
                Utility.removeTransaction(transactionId);
                break;
            default:
        }
        
    }
    
    /**
     * PMang+ Request
     * 
     * @param path reqeust path
     * @param jsonParam json string
     * @param method GET or POST
     * @param requireAccessToken true (using PMang+ access token for request) or false
     * @param extraInfo not used
     * @param callback PPCallback callback
     */
    @Override
    public void request(String path, String jsonParam, String method,
            boolean requireAccessToken, String extraInfo,
            PPCallback<String> callback) {
        
        // The JSON parameter string becomes a map before it goes to PPAuth. path, method,
        // requireAccessToken and the callback pass through unchanged.
        Map<String, Object> paramMap = PPJsonUtil.convertJSONString(jsonParam);
        PPAuth.Factory.getInstance().request(path, method, paramMap, requireAccessToken, callback);
    }

    //endregion
    
    //region friend
    
    @Override
    public void exportContacts(Context context, final PPCallback<Long> callback) {
        // Forwards to PPMember with the caller's context and callback.
        PPMember.Factory.getInstance().exportContacts(context, callback);
    }

    @Override
    public void checkDeviceContacts(Activity activity, final PPCallback<Boolean> callback) {
        PPMember.Factory.getInstance().checkDeviceContact(activity, callback);
    }

    @Override
    public void sendInvitation(Activity activity, String phoneNumber, String snsUserSrl, String rewardId, boolean isReview, final PPCallback<Void> callback) {

        //퍼미션 체크
        if (!PPPermissionManager.hasPermission(activity, "android.permission.READ_CONTACTS")) {
            callback.onFail(new PPPermissionException(new String[]{"android.permission.READ_CONTACTS"}));
            return;
        }
        if (!PPPermissionManager.hasPermission(activity, "android.permission.SEND_SMS")) {
            callback.onFail(new PPPermissionException(new String[]{"android.permission.SEND_SMS"}));
            return;
        }

        PPMember.Factory.getInstance().sendInvitation(activity, phoneNumber, snsUserSrl, rewardId, isReview, callback);
    }

    @Override
    public void shareInvitation(Activity activity, boolean isReview, PPCallback<Void> callback) {
        PPMember.Factory.getInstance().shareInvitation(activity, isReview, callback);
    }
    //endregion
    
    //region device info

    @Override
    public String getInfoFromDevice(String itemKey) {
        
        // A null or empty key throws before any lookup is made.
        if (TextUtils.isEmpty(itemKey)) {
            throw new PPInitException("itemKey must required.");
        }
        
        // Keys are matched case-insensitively, so "UDID" returns the PPCore udid; an unrecognized
        // key returns null.
        return itemKey.equalsIgnoreCase("udid") ? PPCore.getInstance().getUdid() : // udid
               itemKey.equalsIgnoreCase("imei") ? PPDevice.Factory.getInstance().getDeviceId() : // imei
               itemKey.equalsIgnoreCase("phone") ? PPDevice.Factory.getInstance().getPhoneNumber() : null; // phone
    }

    
    @Override
    public boolean checkSMSEnable(Activity activity) {
        // permission check;
        if (!PPPermissionManager.hasPermission(activity, "android.permission.READ_PHONE_STATE")) {
            return false;
        }
        return PPDeviceUtil.isAvailableSMS(activity);
    }
    
    //endregion

    @Override
    public void setExternReferrer(Activity activity) {
        // The class is looked up by name at run time, so this works without a compile-time
        // dependency. When the class is absent, loadClass returns null and nothing happens.
        Class<?> externReferrerClass = loadClass("com.brareno.sns.ExternReferrer");
        if (externReferrerClass != null) {
            try {
                Method method= externReferrerClass.getMethod("setExternReferrer", Activity.class);
                if (method != null) {
                    // A null target is passed because setExternReferrer is called as a static
                    // method. Any reflection failure is printed and swallowed.
                    method.invoke(null, activity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null instead of throwing when the class cannot be found, and callers test for that
     * null.
     */
    private Class<?> loadClass(String name) {
        Class<?> cls = null;
        try {
            cls =  Class.forName(name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cls;
    }

    @Override
    public void resetDevice() {
        //real, realglobal은 reset을 막는다. 단 디버그 모드로 할 시는 해당 리셋을 동작
        PPConfig.ApiServer apiServer = PPCore.getInstance().getConfig().targetServer;
        // On REAL and REAL_GLOBAL the reset is skipped unless PPLog reports forced debug mode.
        // Every other server resets unconditionally.
        if (apiServer == PPConfig.ApiServer.REAL || apiServer == PPConfig.ApiServer.REAL_GLOBAL) {
            if (PPLog.checkForcedDebugMode() == false) {
                return;
            }
        }
        // Policy agreement is withdrawn before the core reset, so the terms have to be agreed to
        // again afterwards.
        PPEula.Factory.getInstance().setAgreeAllPolicy(false);
        PPCore.getInstance().resetDevice();
    }


    @Override
    public void loginByExternProvider(Activity activity, String provider, String providerUserSrl, String providerAccessToken, String ci, String ciIssueDate, PPCallback<LoginResult> callback) {
        // External-provider login, logout, unregister and revoke all forward unchanged to static
        // PPExtern methods.
        PPExtern.login(activity, provider, providerUserSrl, providerAccessToken, ci, ciIssueDate, callback);
    }

    @Override
    public void logoutByExternProvider(Activity activity, String provider, PPCallback<Boolean> callback) {
        PPExtern.logout(activity, provider, callback);
    }

    @Override
    public void unregisterMemberByExternProvider(Activity activity, String provider, PPCallback<Boolean> callback) {
        PPExtern.unregister(activity, provider, callback);
    }

    @Override
    public void revokeMemberByExternProvider(String provider, PPCallback<Boolean> callback) {
        PPExtern.revoke(provider, callback);
    }

    @Override
    public void autologinWithSNS(Activity activity, PPCallback<LoginResult> callback) {
        // The guest and SNS methods that follow go to static PPGlobal methods, not to the PPMember
        // factory used by the Pmang login.
        PPGlobal.autoLogin(activity, callback);
    }


    @Override
    public void loginByGuest(Activity activity, PPCallback<LoginResult> callback) {
        PPGlobal.loginByGuest(activity, callback);
    }

    @Override
    public void loginByMemberChoice(Activity activity, long targetMemberId, PPCallback<LoginResult> callback) {
        PPGlobal.loginByMemberChoice(activity, targetMemberId, callback);
    }


    @Override
    public void loginBySNS(Activity activity, String provider, PPCallback<LoginResult> callback) {
        //퍼미션 체크
        if (!PPPermissionManager.hasPermission(activity, "android.permission.GET_ACCOUNTS")) {
            callback.onFail(new PPPermissionException(new String[]{"android.permission.GET_ACCOUNTS"}));
            return;
        }

        PPGlobal.loginBySns(activity, provider, callback);
    }

    @Override
    public void loginBySNS(Activity activity, String provider, String accessToken, PPCallback<LoginResult> callback) {
        // Logs the provider name only, not the token.
        PPLog.d("pplus_login", "loginBySNS with access token! provider:" + provider);
        PPGlobal.loginBySns(activity, provider, accessToken, callback);
    }

    @Override
    public void loginByAccessToken(Activity activity, String accessToken, PPCallback<LoginResult> callback) {
        PPGlobal.loginByAccessToken(activity, accessToken, callback);
    }

    @Override
    public void logoutWithSNS(Activity activity, PPCallback<Boolean> callback) {
        PPGlobal.logout(activity, callback);
    }

    @Override
    public void unregisterBySNS(PPCallback<Boolean> callback) {
        PPGlobal.unregister(callback);
    }

    @Override
    public void revokeBySNS(PPCallback<Boolean> callback) {
        PPGlobal.revoke(callback);
    }

    @Override
    public boolean isAvailableGuestLogin() {
        // Forwards to PPGlobal, which decides whether guest login is offered.
        return PPGlobal.isAvailableGuestLogin();
    }

    @Override
    public void grantPermission(Activity act, String[] permissions, final PPCallback<Void> callback) {
        // A new manager is built on every call. The permissions are marked as not required before
        // the check reports through the callback.
        PPPermissionManager permissionManager = new PPPermissionManager(act);
        permissionManager.setPermission(permissions);
        permissionManager.setRequired(false);
        permissionManager.checkPermission(callback);
    }
}
