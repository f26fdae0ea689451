/*
 * Holds the SDK's process-wide state in one instance: the context, a static shared config, the
 * login token and member, an identity supplied from an external login, and a RequestProcessor that
 * runs API calls. init must run before getInstance, which throws until an instance exists. Login
 * data arrives through setLoginResult, which persists the token and maintains a last-login id
 * list. logout and notifyTokenExpired clear the in-memory session and call the status listener.
 * The public API methods build a parameter map and pass it, with a RequestFactory request, to
 * executeCallbackRequest, which runs the call on an AsyncTask and reports to the given
 * ApiCallback.
 */
package com.brareno.core.internal;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.base.PPBase;
import com.brareno.core.ApiCallback;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.PPConfig.ApiServer;
import com.brareno.core.PPStatusListener;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.model.Contact;
import com.brareno.core.internal.model.LoginResult;
import com.brareno.payment.api.model.PayLimitResult;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.request.Client;
import com.brareno.core.internal.request.CustomUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.RequestProcessor.ApiHost;
import com.brareno.core.internal.request.RequestScheme;
import com.brareno.core.internal.request.UrlRequest;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.task.SingleRunningAsyncTask;
import com.brareno.core.internal.task.TaskRunner;
import com.brareno.core.internal.task.TimeoutAsyncTask;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.internal.util.ContactsUtil;
import com.brareno.core.internal.util.PPImageCache;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.PackageSurvey;
import com.brareno.core.internal.util.Util;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.core.model.Member;
import com.brareno.network.api.model.YN;
import com.brareno.payment.api.model.GoogleIAPRequest;
import com.brareno.payment.api.model.GoogleIAPResult;
import com.brareno.core.model.purchase.VerifyResult;
import com.brareno.device.PPDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class PPCore {

    /**
     * These keys are all stored in the single preferences file opened by getSharedPref.
     * resetDevice clears that whole file at once.
     */
    private static final String KEY_ACCESSTOKEN = "pp_token";
    private static final String KEY_SHARED_PREF = "pp_shared";
    private static final String KEY_LAST_LOGIN_ID = "pp_last_login_id";
    /**
     * Default timeout in milliseconds used by the short executeCallbackRequest overloads. It is
     * static, so setRequestTimeout changes it for every instance, but only for requests started
     * afterwards.
     */
    public static int apiProcessTimeout = 7000;
    public String currentAppTitle;
    private Context ctx;
    private String accessToken = null;
    private String jsonLoginResult = null; // 서버가 응답해준 전체 로그인 정보 (ex. {"result_code":"00", "value":"", "errors":[]})
    private Contact contact;
    private Member loginMember;
    private Handler handler;
    private PPStatusListener statusListener;
    /**
     * Static, so the config last passed to init or setConfig is the one every reader sees. The
     * static isLoggable can read it before init, when it is still null.
     */
    private static PPConfig config = null;
    /**
     * The two adult-auth flags are overwritten from each non-null LoginResult. intentionalLogout
     * is set by logout and by setIntentionalLogout.
     */
    private AtomicBoolean requireAdultAuth = new AtomicBoolean(false);
    private AtomicBoolean expireAdultAuth = new AtomicBoolean(false);
    private AtomicBoolean intentionalLogout = new AtomicBoolean(false);
    private String externalSessionId = null;
    private String externalPlatformCode = PlatformCode.KAKAO.platformCode; // 외부에서 플랫폼 설정하지 않을 경우 기본값으로 카카오
    private String externalNickName;
    private String externalAccessToken;
    private String externalProfileImgUrl;

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Normalises a raw login response. If result_code equals API_OK, only the value field is kept.
     * If that value is not itself a JSON object, it is wrapped as {"result": value}; for example a
     * value of "abc" becomes {"result":"abc"}. Any other result code stores the whole response
     * unchanged.
     */
    public void setJsonLoginResult(String jsonLoginResult) {
        // Reset first, so a null argument or a parse failure leaves an empty string instead of the
        // previous session's result.
        this.jsonLoginResult = "";

        if (null != jsonLoginResult) {
            try {
                JSONObject jo = new JSONObject(jsonLoginResult);
                String resultCode = jo.getString("result_code");
                if (resultCode.equals(ErrorCode.API_OK.code)) {
                    //정상 응답이면 value에 로그인 정보가 온다.
                    this.jsonLoginResult = jo.getString("value");

                    if (!isJsonString(this.jsonLoginResult)) {
                        // Copies only the value key into a new object, then renames that key to
                        // result by text replacement on the serialised form.
                        JSONObject result = new JSONObject(jo, new String[]{"value"});
                        this.jsonLoginResult = new JSONObject(result.toString().replace("\"value\":", "\"result\":")).toString();
                    }
                } else {
                    this.jsonLoginResult = jsonLoginResult;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getJsonLoginResult() {
        return jsonLoginResult;
    }

    /**
     * Returns true only when str parses as a JSON object. A JSON array or plain text returns
     * false.
     */
    private boolean isJsonString(String str) {
        try {
            new JSONObject(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A non-null external session id makes getUdid hash the external identity instead of asking
     * PPDevice. The stored UUID file is deleted through UuidManager, so init must already have
     * run.
     */
    public void setExternalSessionId(String sessionId) {
        this.externalSessionId = sessionId;

        UuidManager.deleteUuidFile(getInstance().ctx);
    }

    /**
     * Only the code's platformCode string is kept, and a null code throws NullPointerException.
     */
    public void setExternalPlatformCode(PlatformCode code) {
        this.externalPlatformCode = code.platformCode;
    }

    public void setExternalNickName(String value) {
        this.externalNickName = value;
    }

    public void setExternalAccessToken(String value) {
        this.externalAccessToken = value;
    }

    public void setExternalProfileImgUrl(String value) {
        this.externalProfileImgUrl = value;
    }

    public String getExternalSessionId() {
        return externalSessionId;
    }

    public String getExternalAccessToken() {
        return externalAccessToken;
    }

    public String getExternalNickName() {
        return externalNickName;
    }

    public String getExternalProfileImgUrl() {
        return externalProfileImgUrl;
    }

    public String getExternalPlatformCode() {
        return externalPlatformCode;
    }

    /**
     * Reached only through init. It also overwrites the static config shared by all readers.
     */
    private PPCore(Context ctx, //
                   PPConfig config, //
                   Handler handler, //
                   PPStatusListener cb) {

        this.ctx = ctx;
        PPCore.config = config;
        this.handler = handler;
        this.statusListener = cb;

        // Built from the config passed here; setConfig replaces this processor when the target
        // server changes or for DEV.
        reqProcessor = newRequestProcessor(config);

        PPImageCache.init(ctx); // image cache 초기화
    }

    /**
     * Synchronized together with getInstance, and each call replaces any existing instance. The
     * base layer is initialised first, then the instance is built, the cache is cleaned, and
     * contact loading starts on a background thread.
     */
    public static synchronized void init(final Context ctx, PPConfig config, Handler handler, PPStatusListener cb) {
        // SDK 버전을 로그로 출력
        Log.i("pplus", String.format("PP-Core initialize, Version : %s", "1.8 170111"));

        PPBase.Factory.getInstance().initialize(ctx);
        instance = new PPCore(ctx, config, handler, cb);
        Cache.cleanup();

        // 권한 설정되어 있는지 확인 후 ContactsUtil 을 실행하여 contact 관련 데이터를 가져오도록 함.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Called only for its side effects; the returned object is discarded.
                Util.getGson();

                PackageManager pm = ctx.getPackageManager();
                String packageName = ctx.getPackageName();

                // Both permissions are checked for this app's own package, and contacts are loaded
                // only when both are granted. Otherwise nothing happens and no error is reported.
                int readContactsPermission = pm.checkPermission(Manifest.permission.READ_CONTACTS, packageName);
                int getAccountsPermission = pm.checkPermission(Manifest.permission.GET_ACCOUNTS, packageName);

                if(readContactsPermission == PackageManager.PERMISSION_GRANTED && getAccountsPermission == PackageManager.PERMISSION_GRANTED) {
                    ContactsUtil.initContacts();
                }
            }
        }).start();
    }

    public void setConfig(PPConfig config) {
        // The server comparison must happen before the static config is overwritten below. The
        // processor is rebuilt when the target server changes, and for every DEV config, whose
        // host, prefix and port come from optionalConfig.
        if (PPCore.config.targetServer != config.targetServer || config.targetServer == ApiServer.DEV) {
            reqProcessor = newRequestProcessor(config);
        }

        PPCore.config = config;
        // Pushed to PPDevice on every call, after the new config has been stored.
        PPDevice.Factory.getInstance().setShareUdid(config.optionalConfig.shareUdid);
    }

    /**
     * For DEV, the host, prefix and port come from optionalConfig.
     */
    private static RequestProcessor newRequestProcessor(PPConfig config) {
        if (config.targetServer == ApiServer.DEV) {
            return new RequestProcessor(config.optionalConfig.developEnvServerHost, config.optionalConfig.developEnvUrlPrefix, config.optionalConfig.developEnvServerPort);
        }
        return new RequestProcessor(config.targetServer);
    }

    /**
     * commit() writes synchronously on the calling thread before returning.
     */
    private void setPref(String key, String val) {
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putString(key, val);
        editor.commit();
    }

    private String getPref(String key) {
        // Returns null when the key is absent; saveLastLoginId treats null the same as an empty
        // string.
        return getSharedPref().getString(key, null);
    }

    private SharedPreferences getSharedPref() {
        return ctx.getSharedPreferences(KEY_SHARED_PREF, Context.MODE_PRIVATE);
    }

    public Context getCtx() {
        return ctx;
    }

    //////////////////////////////////////////////////////////////////
    // core instance
    //////////////////////////////////////////////////////////////////

    private static PPCore instance;
    private RequestProcessor reqProcessor;

    /**
     * Throws IllegalStateException when init has not yet been called.
     */
    public static synchronized PPCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException();
        }
        return instance;
    }

    public static void setRequestTimeout(int timeout){
        apiProcessTimeout = timeout;
    }

    // ///////////////////////////////////////////////////////////
    // Request API
    // ///////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
    private <Result, Resp> AsyncTask<UrlRequest<Result, Resp>, Integer, Result> //
    executeCallbackRequest( //
                            final ApiCallback<Result> callback, //
                            final UrlRequest<Result, Resp> req, //
                            final Map<String, Object> params, //
                            int timeout, // ms
                            boolean isSingleRunning) {

        // Logs the path and params, then runs the request on an AsyncTask whose doWork calls
        // RequestProcessor.exec and returns that task. The callback and timeout are handed to the
        // task class; both shorter overloads pass the static timeout and the non-single-running
        // mode.
        PPLog.d("pplus_network", "Request path   : " + req.getRawUrl());
        PPLog.d("pplus_network", "Request params : " + (params == null ? "none" : params.toString()));

        AsyncTask<UrlRequest<Result, Resp>, Integer, Result> task;

        // The single-running path goes through TaskRunner with the handler and names the task by
        // its raw URL. Its doWork reads the reqProcessor field when it runs, so a setConfig made
        // in between changes which processor serves it.
        if (isSingleRunning) {
            task = TaskRunner.requestAndExec(handler, //
                    new SingleRunningAsyncTask<Result, UrlRequest<Result, Resp>>(callback, timeout) {
                        @Override
                        protected Result doWork(UrlRequest<Result, Resp> request) throws Throwable {
                            return reqProcessor.exec(request, params); // exec request
                        }

                        @Override
                        public String getTaskName() {
                            return req.getRawUrl();
                        }
                    }, req);
        } else {
            // Captures the current processor at submit time, so a later setConfig cannot redirect
            // a request that has already been submitted.
            final RequestProcessor localRequestProcessor = reqProcessor;
            task = new TimeoutAsyncTask<Result, UrlRequest<Result, Resp>>(callback, timeout) {
                @Override
                protected Result doWork(UrlRequest<Result, Resp> request) throws Throwable {
                    return localRequestProcessor.exec(request, params); // exec request
                }
            }.execute(req);
        }

        return task;
    }

    private <Result, Resp> AsyncTask<UrlRequest<Result, Resp>, Integer, Result> //
    executeCallbackRequest( //
                            final ApiCallback<Result> callback, //
                            final UrlRequest<Result, Resp> req) {
        return executeCallbackRequest(callback, req, null, apiProcessTimeout, false);
    }

    private <Result, Resp> AsyncTask<UrlRequest<Result, Resp>, Integer, Result> //
    executeCallbackRequest( //
                            final ApiCallback<Result> callback, //
                            final UrlRequest<Result, Resp> req, //
                            final Map<String, Object> params) {
        return executeCallbackRequest(callback, req, params, apiProcessTimeout, false);
    }

    // ///////////////////////////////////////////////////////////
    // Miscellaneous operation
    // ///////////////////////////////////////////////////////////
    public void setLoginResult(LoginResult result) {
        // A null result clears only the in-memory token and member. The persisted token,
        // adult-auth flags, app title and contact keep their previous values.
        if (result == null) {
            accessToken = null;
            loginMember = null;
        } else {
            accessToken = result.getAccessToken();
            setPref(KEY_ACCESSTOKEN, accessToken);

            requireAdultAuth.set(result.isRequireAdultAuth());
            expireAdultAuth.set(result.isExpireAdultAuth());

            loginMember = result.getMember();
            // last login ID 설정
            saveLastLoginId(loginMember);

            currentAppTitle = result.getCurrentAppTitle();

            contact = result.getContact();
        }
    }

    private void saveLastLoginId(Member member) {

        // The && operators bind before the || operators. The history is cleared when the member is
        // null, when it is not anonymous-N, or when it has a non-empty registration path other
        // than the single accepted value.
        if (member == null || member.getAnonymousYn() != YN.N
                || member.getRegPath() != null && member.getRegPath().length() != 0 && !member.getRegPath().equals("PMANG")) {
            setPref(KEY_LAST_LOGIN_ID, "");
        } else {

            // The history is a comma-separated list of emails, most recent first.
            String historyIds = getPref(KEY_LAST_LOGIN_ID);

            if (historyIds == null || historyIds.length() == 0) {
                setPref(KEY_LAST_LOGIN_ID, member.getEmail());
            } else if (!historyIds.equals(member.getEmail())) {
                ArrayList<String> idArr = new ArrayList<String>(Arrays.asList(historyIds.split("\\s*,\\s*")));
                if (idArr.contains(member.getEmail())) {
                    idArr.remove(member.getEmail());
                }

                // ArrayList.toString gives "[a, b]". Stripping the brackets leaves ", "-separated
                // entries that the split pattern above can read back.
                historyIds = member.getEmail() + ", " + idArr.toString().replace("[", "").replace("]", "");

                PPLog.d("pplus", "save login id list : " + historyIds);
                setPref(KEY_LAST_LOGIN_ID, historyIds);
            }
        }
    }

    /**
     * log out 핸들링 (common handling)
     **/
    private void onLogout() {
        // Clears only the in-memory session; the token in preferences is kept. The listener is
        // called on the calling thread and is not null-checked.
        accessToken = null;
        loginMember = null;
        statusListener.onLogout(true); // log out listener callback
    }

    /**
     * logout
     */
    public void logout() {
        // Unlike notifyTokenExpired, this always calls the listener, even when no member is logged
        // in.
        getInstance().setJsonLoginResult(null);

        intentionalLogout.set(true);
        onLogout();
    }

    public String getUdid() {
        String udid = null;

        // The platform code, app id and session id are concatenated before hashing. The same
        // external session therefore yields a different udid under another appId, or after a
        // platform change.
        if (externalSessionId != null) {
            long appId = getInstance().getConfig().appId;
            udid = Util.getMd5(externalPlatformCode + appId + externalSessionId);
        } else {
            udid = PPDevice.Factory.getInstance().getUdid();
        }

        return udid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    public PPConfig getConfig() {
        return config;
    }

    public boolean isLoggedIn() {
        return loginMember != null;
    }

    /**
     * Returns -1 as the value for "not logged in".
     */
    public long getMemerId() {
        return loginMember != null ? loginMember.getMemberId() : -1;
    }

    /**
     * thread-safe.
     */
    public synchronized Member getLoginMember() {
        return loginMember;
    }

    public boolean isRequireAdultAuth() {
        return requireAdultAuth.get();
    }

    public boolean isExpireAdultAuth() {
        return expireAdultAuth.get();
    }

    /**
     * 외부에서 API 호출 사이에 access token이 만료된 경우.
     * callback을 호출한다. (safe)
     */
    public void notifyTokenExpired() {
        // Only acts while a member is set. After the first expiry clears the member, repeated
        // notifications do not call the listener again.
        if (isLoggedIn()) {
            onLogout();
        }
    }

    public YN isRootedDevice() {
        return Util.isRootedDevice() ? YN.Y : YN.N;
    }

    public void setStatusListener(PPStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public static boolean isLoggable(LogLevel logLevel) {
        // Before init the WARN threshold applies. A level is loggable when its numeric value is at
        // least the configured one.
        LogLevel lvl = config != null ? config.optionalConfig.logLevel : LogLevel.WARN;
        return lvl.logLevel <= logLevel.logLevel;
    }

    public void setIntentionalLogout(boolean flag) {
        intentionalLogout.set(flag);
    }

    public void resetDevice() {
        ApiServer targetServer = getInstance().getConfig().targetServer;
        // Runs only when the target is not one of the two REAL servers, unless forced debug mode
        // is on.
        if ((targetServer != ApiServer.REAL && targetServer != ApiServer.REAL_GLOBAL) || PPLog.checkForcedDebugMode()) {

            new AsyncTask() {
                @Override
                protected Object doInBackground(Object... params) {
                    try {
                        ApiHost apiHost = ApiHost.getHostByApiServer(getInstance().getConfig().targetServer);
                        String url = "";
                        // The port is left out of the URL when it equals the HTTP scheme's port,
                        // and appended after a colon otherwise.
                        if (apiHost.port == RequestScheme.HTTP.port) {
                            url = "http://" + apiHost.host + apiHost.urlPrefix + "/test/reset";
                        } else {
                            url = "http://" + apiHost.host + ":" + apiHost.port + apiHost.urlPrefix + "/test/reset";
                        }
                        HttpPost resetUdid = new HttpPost(url);

                        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                        pairs.add(new BasicNameValuePair("udid", getUdid()));
                        // The device id is sent as imei only when it is non-empty.
                        if (getTelephonyDeviceId().length() != 0) {
                            PPLog.w("pplus", " unregister device imei" + getTelephonyDeviceId());
                            pairs.add(new BasicNameValuePair("imei", getTelephonyDeviceId()));
                        }
                        resetUdid.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));

                        // The handler runs on any response, whatever the status. It clears every
                        // value in the preferences file, including the token and last-login list,
                        // and deletes the UUID file.
                        Client.getClient().execute(resetUdid, new ResponseHandler<String>() {

                            @Override
                            public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                                Editor sfEditor = getSharedPref().edit();
                                sfEditor.clear();
                                sfEditor.commit();
                                ctx.deleteFile(UuidManager.UUID_FILE);
                                PPLog.w("pplus", "succeeded unregister device");
                                return null;
                            }
                        });

                    } catch (Exception e) {
                        // Failures are only logged, and nothing is reported back to the caller.
                        PPLog.w("pplus", "failed unregister device", e);
                    }
                    return null;
                }
            }.execute((Object[]) null);
        }
    }

    /**
     * <pre>
     * IAP V3 API
     *    [설명]
     *    storeProductId, tid, userPayload(커스톰 데이터)등이 설정된 request 데이터를 생성한다.
     *
     *    [Parameters]
     *    - storeProductId : 설정한 인앱 상품의 storeProductId
     *    - tid : 구매할 유저의 tid 값
     *    - userPayload  : 구매와 함께 남길 커스텀 데이터
     * </pre>
     *
     * @param storeProductId : 인앱 상품의 storeProductId
     * @param tid            : 구매할 유저의 tid 값
     * @param userPayload    : 구매와 함께 남길 커스텀 데이터
     * @param callback       : callback method. callback result is GoogleIAPRequest
     * @return callback 이 null 이면 false
     */
    public boolean getGoogleIAPRequestInfoV3(String storeProductId, String tid, String userPayload, ApiCallback<GoogleIAPRequest> callback) {
        // Returns true as soon as the request is queued, not when it succeeds.
        boolean rt = false;

        if (callback != null) {
            Map<String, Object> paramMap = Util.newMap("storeId", storeProductId, "tid", tid);

            // userPayload is left out of the parameters when it is null or empty.
            if (!TextUtils.isEmpty(userPayload)) {
                paramMap.put("userPayload", userPayload);
            }
            executeCallbackRequest(callback, RequestFactory.GOOG_IAP_GENERATE_PAYLOAD_V3, paramMap);

            rt = true;
        }

        return rt;
    }

    /**
     * <pre>
     * IAP V3 API
     *    [설명]
     *    구글 결제 Receipt 데이터를 Brareno 서버를 통해 검증한다.
     *
     *    [Parameters]
     *    - data : 구글에서 내려오는  receipt 중  INAPP_PURCHASE_DATA값
     * </pre>
     *
     * @param data     : 구글에서 내려오는  receipt 중  INAPP_PURCHASE_DATA값
     * @param callback : callback method. callback result is a list of GoogleIAPResult
     */

    public void registerProductOfGooglePlayMarketV3(String data, ApiCallback<List<GoogleIAPResult>> callback) {
        // appId is read from the current config at call time.
        Map<String, Object> params = Util.newMap("appId", getConfig().appId, "signedData", data);
        executeCallbackRequest(callback, RequestFactory.GOOG_IAP_VERIFY_PURCHASE_V3, params);
    }

    public void finishPurchase(String payId, ApiCallback<Boolean> callback) {
        executeCallbackRequest(callback, RequestFactory.FINISH_PURCHASE, Util.newMap("pay_id", payId));
    }

    public boolean registerGCM(String regiId, Boolean notification_yn, ApiCallback<RegisterTokenResult> callback) {
        boolean rt = false;

        // Without an access token, no request is sent and false is returned. A null
        // notification_yn throws NullPointerException on unboxing.
        if (!TextUtils.isEmpty(accessToken)) {
            HashMap<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("app_id", getConfig().appId);
            paramMap.put("notification_yn", notification_yn.booleanValue() ? "Y" : "N");
            // device_token is sent only when notifications are enabled. Disabling sends
            // notification_yn=N alone.
            if (notification_yn.booleanValue()) {
                paramMap.put("device_token", regiId);
            }
            executeCallbackRequest(callback, RequestFactory.GCM_REGISTER, paramMap);
            rt = true;
        }

        return rt;
    }

    public void verifyTStore(String storeInAppId, String tid, String tm, String storeAppId, String txid, String receipt, ApiCallback<VerifyResult> callback) {
        // The parameter names differ from the method's own: storeInAppId is sent as
        // storeProductId, storeAppId as tstoreAppId, and receipt as signdata.
        Map<String, Object> paramMap = Util.newMap("storeProductId", storeInAppId, "tstoreAppId", storeAppId, "tid", tid, "tm", tm, "txid", txid, "signdata", receipt);
        executeCallbackRequest(callback, RequestFactory.VERIFY_TSTORE, paramMap);
    }

    /**
     * Sends an arbitrary path through CustomUrlRequest. requireAccessToken chooses token auth over
     * app auth.
     */
    public void request(String path, Map<String, Object> param, String method, boolean requireAccessToken, String projectCheckCode, ApiCallback<String> callback) {

        ApiAuthType authType = requireAccessToken ? ApiAuthType.TOKEN_AUTH : ApiAuthType.APP_AUTH;
        // Any method other than POST, compared case-insensitively, becomes GET. For example, "put"
        // is sent as GET.
        HttpMethod httpMethod = method.equalsIgnoreCase("POST") ? HttpMethod.POST : HttpMethod.GET;
        RequestScheme scheme = RequestScheme.HTTPS;
        // HTTPS is used except when the target server is DEV, which uses plain HTTP.
        if (PPCore.getInstance().getConfig().targetServer == ApiServer.DEV) {
            scheme = RequestScheme.HTTP;
        }
        CustomUrlRequest<String> req = new CustomUrlRequest<String>(scheme, httpMethod, path, projectCheckCode, authType);
        executeCallbackRequest(callback, req, param);
    }

    public TelephonyManager getTeleponyManager() {
        // Looks up the system telephony service from the stored context.
        return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getTelephonyDeviceId() {
        return PPDevice.Factory.getInstance().getDeviceId();
    }

    public void getPayLimit(ApiCallback<PayLimitResult> callback, String storeInAppId, boolean isFirstPay) {
        Map<String, Object> paramMap = Util.newMap("inapp_id", storeInAppId);

        // isFirstPay is sent as the string flag check_first_yn with value Y or N.
        if (isFirstPay) {
            paramMap.put("check_first_yn", "Y");
        } else {
            paramMap.put("check_first_yn", "N");
        }

        executeCallbackRequest(callback, RequestFactory.GET_PAY_LIMIT, paramMap);
    }

    public void getPayLimitCi(ApiCallback<PayLimitResult> callback, String storeInAppId, boolean isFirstPay, String ci, String ci_issue_date) {
        // Same as getPayLimit, plus the ci and ci_issue_date values, which are sent under a
        // separate request type.
        Map<String, Object> paramMap = Util.newMap("inapp_id", storeInAppId, "ci", ci, "ci_issue_date", ci_issue_date);

        if (isFirstPay) {
            paramMap.put("check_first_yn", "Y");
        } else {
            paramMap.put("check_first_yn", "N");
        }

        executeCallbackRequest(callback, RequestFactory.GET_CI_PAY_LIMIT, paramMap);
    }

    public void setPushAllow(ApiCallback<String> callback, Boolean allow) {
        Map<String, Object> paramMap = Util.newMap();
        paramMap.put("app_id", config.appId);
        // allow is sent as a Boolean object, not as the Y/N strings used by the other flags.
        // app_id comes from the static config.
        paramMap.put("allow", allow);
        executeCallbackRequest(callback, RequestFactory.PUSH_ALLOW, paramMap);
    }

    public String getAllNonSystemPackages() {
        // Delegates to PackageSurvey with the context stored at init.
        return PackageSurvey.getAllNonSystemPackages(ctx);
    }
}
