/*
 * Wraps the caller's callback in a PPLoginCallback and hands it to the matching login request, so
 * each login reaches the caller only through that callback. Auto login is refused locally unless
 * auth reports a login and isInstanceLogout is false. The token-based SNS login goes through the
 * platform authorize step and then the OAuth-mode login. Unregister chains a logout after its
 * success. Provider names are matched to SnsProvider without regard to case.
 */
package com.brareno.member.internal;

import android.app.Activity;

import com.brareno.PPLoginCallback;
import com.brareno.PPLogoutCallback;
import com.brareno.app.util.PPAppUtil;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.member.PPGMember;
import com.brareno.member.PPMember;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.PPLoginSnsApi;
import com.brareno.member.api.model.OAuthAuthorizeResult;
import com.brareno.member.helper.PPSnsLoginHelper;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.sns.exception.PPSnsException;
import com.brareno.sns.model.SnsLoginInfo;
import com.brareno.sns.model.SnsProvider;

import java.util.Locale;

/**
 * Every login here ends as a member login does: PPLoginCallback stores it and runs the post-login
 * steps.
 */
public class PPGMemberImpl implements PPGMember {

    @Override
    public void autoLogin(Activity activity, PPCallback<LoginResult> callback) {
        PPAuthImpl auth = (PPAuthImpl) PPAuth.Factory.getInstance();
        // Fails without any network call when there is no stored login or isInstanceLogout is
        // true. The error is API_ERR_AUTH_MEMBER, with the enum name as the message.
        if (!auth.isLogin() || auth.isInstanceLogout()) {
            callback.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_MEMBER.code, ErrorCode.API_ERR_AUTH_MEMBER.name()));
            return;
        }
        PPLoginApi.requestAutoLogin(activity, new PPLoginCallback(activity, callback));
    }

    @Override
    public boolean isAvailableGuestLogin() {
        PPAuth auth = PPAuth.Factory.getInstance();
        // True when nobody is logged in or the logged-in member is anonymous (YN.Y). Any
        // non-anonymous member gives false.
        return !auth.isLogin() || auth.getLoginMember().getAnonymousYn() == YN.Y;
    }

    @Override
    public void loginByAccessToken(Activity activity, String accessToken, PPCallback<LoginResult> callback) {
        PPLoginSnsApi.requestLoginByAccessToken(accessToken, new PPLoginCallback(activity, callback));
    }

    @Override
    public void loginByGuest(Activity activity, PPCallback<LoginResult> callback) {
        PPLoginSnsApi.requestGuestLogin(new PPLoginCallback(activity, callback));
    }

    @Override
    public void loginByMemberChoice(Activity activity, long targetMemberId, PPCallback<LoginResult> callback) {
        PPLoginSnsApi.requestLoginByMemberChoice(targetMemberId, new PPLoginCallback(activity, callback));
    }

    @Override
    public void loginBySns(Activity activity, String provider, PPCallback<LoginResult> callback) {
        // Unlike the token overload, this one does no null check, so an unknown provider name
        // reaches the helper as null.
        new PPSnsLoginHelper(activity).loginBySns(toProvider(provider), new PPLoginCallback(activity, callback));
    }

    /**
     * The provider's token goes to the platform's authorize step as the sign-in screen's would.
     */
    @Override
    public void loginBySns(Activity activity, String provider, String accessToken, PPCallback<LoginResult> callback) {
        SnsProvider snsProvider = toProvider(provider);
        // An unrecognized name such as "foo" fails here, before any app id lookup.
        if (snsProvider == null) {
            callback.onFail(new PPSnsException(null, "unknown provider " + provider));
            return;
        }
        // The app id is read from a string resource named after the lowercased provider; for
        // example, provider "X" reads pp_x_app_id.
        SnsLoginInfo info = new SnsLoginInfo(snsProvider, PPAppUtil.getString(activity, "pp_" + provider.toLowerCase(Locale.ROOT) + "_app_id"));
        info.setAccessToken(accessToken);
        PPSnsLoginHelper helper = new PPSnsLoginHelper(activity);
        // Only the authorize success is overridden, so an authorize failure goes to the wrapped
        // login callback.
        helper.authorizeGPMOauth(info, new PPCallbackWrapped<LoginResult, OAuthAuthorizeResult>(new PPLoginCallback(activity, callback)) {
            @Override
            public void onSuccess(OAuthAuthorizeResult result) {
                // mOriginal is the wrapped PPLoginCallback, so the final LoginResult still goes
                // through its handling.
                helper.loginByOAuthMode(info, result, mOriginal);
            }
        });
    }

    @Override
    public void logout(Activity activity, PPCallback<Boolean> callback) {
        PPMember.Factory.getInstance().logout(activity, callback);
    }

    @Override
    public void revoke(PPCallback<Boolean> callback) {
        PPLoginSnsApi.requestRevoke(callback);
    }

    @Override
    public void unregister(PPCallback<Boolean> callback) {
        // The caller's callback is reachable here as mCallback, and only success is overridden.
        PPLoginApi.requestUnregister(new PPCallback<Boolean>(callback) {
            @Override
            public void onSuccess(Boolean result) {
                // Once the account is removed, the logout runs with a PPLogoutCallback that has no
                // activity, and its outcome is what the caller gets.
                PPLoginApi.requestLogout(new PPLogoutCallback(null, mCallback));
            }
        });
    }

    private static SnsProvider toProvider(String provider) {
        // A linear scan of the enum with equalsIgnoreCase, so "abc" and "ABC" match the same
        // constant. A null name or no match returns null.
        for (SnsProvider snsProvider : SnsProvider.values()) {
            if (snsProvider.name().equalsIgnoreCase(provider)) {
                return snsProvider;
            }
        }
        return null;
    }
}
