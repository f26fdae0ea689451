/*
 * Keeps the signed-in session (login result, access token and member) in memory and persists parts
 * of it through PPDataCacheManager so they outlive the process. setLoginResult is the central
 * write path: it updates the token under instanceLock and caches it, passes the member to
 * setLoginMember to record last-login nickname, member id and email list, and copies the result to
 * PPCore when PPImpl reports a valid instance. getAccessToken refills the token from cache when
 * the field is null, and logout reverses the session state. It also opens the person-cert screen
 * and wraps generic network requests so their results arrive as JSON strings.
 */
package com.brareno.auth.internal;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brareno.PPSingleTaskActivity;
import com.brareno.app.request.PPRequestApp;
import com.brareno.auth.PPAuth;
import com.brareno.auth.fragment.PPPersonCertFragment;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.auth.request.PPRequestOpenExternalAuth;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.auth.request.api.model.OpenExternalAuthResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.core.internal.PPCore;
import com.brareno.eventLogger.NeoEventLogger;
import com.brareno.eventLogger.model.EventName;
import com.brareno.member.api.model.Member;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.api.model.YN;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.network.task.PPNetworkTask;
import com.brareno.ui.PPImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PPAuthImpl implements PPAuth {

    private static final PPLogger logger = PPLoggerFactory.getLogger(PPAuthImpl.class);

    /**
     * Cache keys; logout clears the token, nickname and certification info, but the last member id
     * and email list stay stored.
     */
    private static final String KEY_AUTH_ACCESS_TOKEN = "pp_token";
    private static final String KEY_AUTH_CERTIFICATION_INFO = "pp_certification_info";
    private static final String KEY_AUTH_LAST_LOGIN_ID = "pp_last_login_id";
    private static final String KEY_AUTH_LAST_LOGIN_MEMBER_NICKNAME = "pp_last_login_member_nickname";
    private static final String KEY_AUTH_LAST_LOGIN_MEMBER_ID = "pp_last_login_member_id";

    /**
     * Volatile and only filled or replaced under instanceLock; a null value makes getAccessToken
     * reload it from cache.
     */
    private volatile String accessToken;
    private LoginResult loginResult;
    private Member member;
    private final Object instanceLock = new Object();

    /**
     * Raised by logout; no method here lowers it except setInstanceLogout.
     */
    private volatile boolean isInstanceLogout;

    @Override
    public void openPersonCert(Activity activity, String eventCode, PPCallback<Void> callback) {
        // Short form: state "custom" selects EventName.CUSTOM, no cert URL, and isMust false so
        // "appKill" is false.
        openPersonCert(activity, "custom", null, eventCode, false, callback);
    }

    public void openPersonCert(Activity activity, String state, String certUrl, String eventCode,
                               boolean isMust, PPCallback<Void> callback) {
        logger.i("openPersonCert, state : %s, certUrl : %s, eventCode : %s, isMust : %b", state, certUrl, eventCode, isMust);

        // Event parameters; cert_url and event_code are added only when non-null, so absent values
        // never appear as null entries.
        final HashMap<String, Object> map = new HashMap<>();
        map.put("when", state);
        map.put("action", "init");
        map.put("from", activity.getClass().getSimpleName());
        if (certUrl != null) {
            map.put("cert_url", certUrl);
        }
        if (eventCode != null) {
            map.put("event_code", eventCode);
        }
        NeoEventLogger.Factory.getInstance().logEvent(getEventName(state), map);

        // PPSingleTaskActivity hosts the fragment named in "content"; the bundle hands state,
        // certUrl and eventCode to PPPersonCertFragment.
        Intent intent = new Intent(activity, PPSingleTaskActivity.class);
        intent.putExtra("content", PPPersonCertFragment.class.getName());
        intent.putExtra("orientation", PPScreenConfig.getPersonCertOrientation());
        intent.putExtra("bundle", new PPArguBundle().putString("state", state)
                .putString("certUrl", certUrl).putString("event_code", eventCode).getBundle());
        intent.putExtra("appKill", isMust);

        // The request code is the one registerCallback returns for the wrapped callback, which
        // ties the activity result to this caller.
        activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<>(callback)));
    }

    /**
     * Maps a state string to its event; null or unknown states fall back to LOGIN, e.g. "pay"
     * gives PURCHASE while "foo" gives LOGIN. Calling equals on the constants keeps a null state
     * safe.
     */
    private static EventName getEventName(String state) {
        EventName eventName = EventName.LOGIN;
        if ("pay".equals(state)) {
            eventName = EventName.PURCHASE;
        } else if ("cert".equals(state)) {
            eventName = EventName.CERT;
        } else if ("unregister".equals(state)) {
            eventName = EventName.UNREGISTER;
        } else if ("reg".equals(state)) {
            eventName = EventName.REGISTER;
        } else if ("custom".equals(state)) {
            eventName = EventName.CUSTOM;
        }
        return eventName;
    }

    @Override
    public void openExternalWebWithPmangWebLogin(final String redirectUri, final PPCallback<String> callback) {
        logger.i("openExternalWebWithPmangWebLogin - redirectUri: %s", redirectUri);

        // The authorization-code request is sent through PPNetwork, and only the redirect URI from
        // its result reaches the caller.
        PPNetwork.requestCallback(new PPRequestOpenExternalAuth(redirectUri), new PPCallback<OpenExternalAuthResult>() {
            @Override
            public void onSuccess(OpenExternalAuthResult openExternalAuthResult) {
                // A missing result or blank redirect URI is reported as failure code 300, so
                // onSuccess always receives a non-empty URI.
                if (openExternalAuthResult == null || TextUtils.isEmpty(openExternalAuthResult.getRedirectUri())) {
                    callback.onFail(new PPException(300, "redirect_uri is empty"));
                } else {
                    callback.onSuccess(openExternalAuthResult.getRedirectUri());
                }
            }

            @Override
            public void onFail(PPException e) {
                logger.e("openExternalWebWithPmangLogin failed: %s", e.getMessage(), e);

                callback.onFail(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public PPNetworkTask<Object> request(final String path, final String method, final Map<String, Object> paramMap, final boolean isTokenRequest, final PPCallback<String> callback) {
        logger.i("request, path : %s, method : %s, paramMap : %s, requireAccessToken : %b", path, method, paramMap, isTokenRequest);

        final  PPRequest<Object> request;
        if (isTokenRequest) {
            // The method name is upper-cased before lookup, so "post" resolves to HttpMethod.POST.
            request = new PPRequestAuth<Object>(HttpScheme.HTTPS, HttpMethod.valueOf(method.toUpperCase(Locale.getDefault())), path, new TypeToken<JsonResult<Object>>() {
            }.getType());
        } else {
            request = new PPRequestApp<Object>(HttpScheme.HTTPS, HttpMethod.valueOf(method.toUpperCase(Locale.getDefault())), path, new TypeToken<JsonResult<Object>>() {
            }.getType());
        }

        // A null map sends the request with no parameters; otherwise each entry becomes one
        // request parameter.
        if (paramMap != null) {
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                request.addParam(entry.getKey(), entry.getValue());
            }
        }

        // The parsed Object is serialized back to JSON with the shared Gson, so callers get a
        // String rather than model types.
        return PPNetwork.requestCallback(request, new PPCallbackWrapped<String, Object>(callback) {
            @Override
            public void onSuccess(Object result) {
                super.onOriginalSuccess(PPGsonManager.getInstance().toJson(result));
            }
        });

    }

    // certification_info
    public String getCertificationInfo() {
        // Null when no certification info has been stored.
        return PPDataCacheManager.getString(KEY_AUTH_CERTIFICATION_INFO, null);
    }

    public void setCertificationInfo(String info) {
        PPDataCacheManager.putString(KEY_AUTH_CERTIFICATION_INFO, info);
    }

    @Override
    public boolean isLogin() {
        // All three parts must be present; a login result without a member counts as logged out.
        return loginResult != null && accessToken != null && member != null;
    }

    @Override
    public LoginResult getLoginResult() {
        return loginResult;
    }

    public void setLoginResult(final LoginResult loginResult) {
        this.loginResult = loginResult;

        // Writing the field and its cached copy under the lock getAccessToken uses keeps that
        // method from reloading a stale cached token between the two writes.
        synchronized (instanceLock) {
            accessToken = loginResult == null ? null : loginResult.getAccessToken();
            PPDataCacheManager.putString(KEY_AUTH_ACCESS_TOKEN, accessToken);
        }

        // The member always follows the login result, so a null result also clears the member.
        setLoginMember(this.loginResult != null ? this.loginResult.getMember() : null);

        // The older core behind the Unity facade (its purchase, token requests and push
        // registration) holds the same login.
        if (PPImpl.getInstanceIfValid() != null) {
            PPCore.getInstance().setLoginResult(loginResult);
        }
    }

    @Override
    public String getAccessToken() {
        // After a process restart the field starts null, so the first call here loads the stored
        // token.
        synchronized (instanceLock) {
            if (accessToken == null) {
                accessToken = PPDataCacheManager.getString(KEY_AUTH_ACCESS_TOKEN, null);
            }
            return accessToken;
        }
    }

    public void setLoginMember(Member member) {
        // The member is always kept in memory; only non-anonymous members are persisted below.
        this.member = member;

        if (member == null || member.getAnonymousYn() == YN.Y) {
            return;
        }

        // Stored before the registration-path check, so every non-anonymous member updates the
        // last member id.
        PPDataCacheManager.putLong(KEY_AUTH_LAST_LOGIN_MEMBER_ID, member.getMemberId());

        setLastLoginMemberNickname(member.getNickname());

        String regPath = member.getRegPath();
        if (TextUtils.isEmpty(regPath) || regPath.equals("PMANG")) {
            // 공백도 PMANG 타입으로 처리
            List<String> emails;

            Gson gson = PPGsonManager.getInstance();
            try {
                // The list is a JSON array defaulting to "[]"; a known email returns early, so
                // each email appears once in first-login order, e.g. ["a"] plus b gives ["a","b"]
                // and a second a changes nothing.
                emails = gson.fromJson(PPDataCacheManager.getString(KEY_AUTH_LAST_LOGIN_ID, "[]"), new TypeToken<ArrayList<String>>() {
                }.getType());
                if (emails.contains(member.getEmail()))
                    return;
            } catch (Exception e) {
                logger.d("setLastLoginIds", e);
                // An unreadable stored value restarts the list, and the rewrite below replaces it
                // with just this email.
                emails = new ArrayList<>();
            }
            emails.add(member.getEmail());
            PPDataCacheManager.putString(KEY_AUTH_LAST_LOGIN_ID, gson.toJson(emails));
        }
    }

    public void setLastLoginMemberNickname(String nickname) {
        // Null or empty removes the key instead of storing a blank value; logout passes null
        // through here.
        if (TextUtils.isEmpty(nickname)) {
            PPDataCacheManager.remove(KEY_AUTH_LAST_LOGIN_MEMBER_NICKNAME);
        } else {
            PPDataCacheManager.putString(KEY_AUTH_LAST_LOGIN_MEMBER_NICKNAME, nickname);
        }
    }

    public String getLastLoginMemberNickname() {
        return PPDataCacheManager.getString(KEY_AUTH_LAST_LOGIN_MEMBER_NICKNAME, null);
    }
    public Long getLastLoginMemberId() {
        // 0L when no member id has been stored.
        return PPDataCacheManager.getLong(KEY_AUTH_LAST_LOGIN_MEMBER_ID, 0L);
    }
    public List<String> getLastLoginIds() {
        try {
            // Returns an empty list when the stored JSON is malformed.
            return PPGsonManager.getInstance().fromJson(PPDataCacheManager.getString(KEY_AUTH_LAST_LOGIN_ID, "[]"), new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            logger.d("getLastLoginIds", e);
            return new ArrayList<>();
        }
    }

    @Override
    public Member getLoginMember() {
        return member;
    }

    /**
     * @return 로그아웃 여부
     */
    public boolean isInstanceLogout() {
        return isInstanceLogout;
    }

    public void setInstanceLogout(boolean instanceLogout) {
        isInstanceLogout = instanceLogout;
    }

    public void logout() {
        // Clearing the login result first also clears the token, member and PPCore copy; the flag
        // is raised last.
        setLoginResult(null);
        setLastLoginMemberNickname(null);
        setCertificationInfo(null);
        setInstanceLogout(true);
    }
}
