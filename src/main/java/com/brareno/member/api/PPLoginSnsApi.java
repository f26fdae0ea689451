package com.brareno.member.api;

import com.brareno.auth.request.PPRequestAuth;
import com.brareno.auth.request.PPRequestLogin;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.member.api.model.OAuthAuthorizeResult;
import com.brareno.member.api.model.OAuthProviderResult;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.api.model.YN;
import com.brareno.network.request.PPRequest;
import com.brareno.network.task.PPNetworkTask;
import com.brareno.sns.model.SnsProvider;
import com.google.gson.reflect.TypeToken;

import java.util.Locale;

/**
 * Requests of the SNS and global (guest) accounts. They are made from this device: the platform
 * knows the account logged in on it (the device's sign-on), which setsso and the merge of a guest
 * act on.
 */
public class PPLoginSnsApi {

    private PPLoginSnsApi() {
    }

    /**
     * The platform checks the provider's code or token for the app's provider id and answers the
     * mode to go on with.
     */
    public static PPNetworkTask<OAuthAuthorizeResult> requestAuthorizeByGPMOauth(SnsProvider provider, String providerId, String authCode,
            String accessToken, String redirectUri, String offline, PPCallback<OAuthAuthorizeResult> callback) {
        PPRequest<OAuthAuthorizeResult> req = new PPRequestLogin<>("https", "POST", "/oauth/authorize",
                new TypeToken<JsonResult<OAuthAuthorizeResult>>() { });
        req.addParam("provider", provider.name().toLowerCase(Locale.ROOT));
        req.addParam("client_id", providerId);
        req.addParam("auth_code", authCode);
        req.addParam("access_token", accessToken);
        req.addParam("redirect_uri", redirectUri);
        req.addParam("offline", offline);
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * A new account of the provider's user; with dupEmail even though its e-mail is another
     * account's.
     */
    public static PPNetworkTask<LoginResult> requestRegister(String provider, String providerId, String accessToken, String refreshToken,
            String offline, boolean dupEmail, PPCallback<LoginResult> callback) {
        PPRequest<LoginResult> req = providerRequest("/oauth/register", provider, providerId, accessToken, refreshToken, offline);
        req.addParam("dup_email_yn", YN.getYN(dupEmail));
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * Logs in to the account the authorize step found; with merge Y the device's guest is merged
     * into it.
     */
    public static PPNetworkTask<LoginResult> requestLoginByAuthCode(YN merge, String code, String accountSrl, PPCallback<LoginResult> callback) {
        PPRequest<LoginResult> req = new PPRequestLogin<>("https", "POST", "/oauth/login", new TypeToken<JsonResult<LoginResult>>() { });
        req.addParam("merge_yn", merge);
        req.addParam("code", code);
        req.addParam("account_srl", accountSrl);
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * The provider's user becomes a sign-in of the account logged in on this device.
     */
    public static PPNetworkTask<LoginResult> requestRegisterBySSO(String provider, String providerId, String accessToken, String refreshToken,
            String offline, PPCallback<LoginResult> callback) {
        return PPNetwork.requestCallback(providerRequest("/oauth/register_sso", provider, providerId, accessToken, refreshToken, offline), callback);
    }

    public static PPNetworkTask<OAuthProviderResult> requestProviderBySSO(PPCallback<OAuthProviderResult> callback) {
        return PPNetwork.requestCallback(new PPRequestAuth<OAuthProviderResult>("https", "POST", "/oauth/provider",
                new TypeToken<JsonResult<OAuthProviderResult>>() { }), callback);
    }

    /**
     * Takes back the unregistration of an account (the token the failed login handed out).
     */
    public static PPNetworkTask<Boolean> requestUnregisterCancel(String secureToken, PPCallback<Boolean> callback) {
        PPRequest<Boolean> req = new PPRequestLogin<>("https", "POST", "/oauth/unregister_cancel", new TypeToken<JsonResult<Boolean>>() { });
        req.addParam("secure_token", secureToken);
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * The member's provider took back the app's access.
     */
    public static PPNetworkTask<Boolean> requestRevoke(PPCallback<Boolean> callback) {
        return PPNetwork.requestCallback(new PPRequestAuth<Boolean>("https", "POST", "/oauth/revoke",
                new TypeToken<JsonResult<Boolean>>() { }), callback);
    }

    /**
     * The device's guest account (made on its first login).
     */
    public static PPNetworkTask<LoginResult> requestGuestLogin(PPCallback<LoginResult> callback) {
        return PPNetwork.requestCallback(new PPRequestLogin<LoginResult>("https", "POST", "/accounts/guest/login",
                new TypeToken<JsonResult<LoginResult>>() { }), callback);
    }

    public static PPNetworkTask<LoginResult> requestLoginByAccessToken(String accessToken, PPCallback<LoginResult> callback) {
        PPRequest<LoginResult> req = new PPRequestLogin<>("https", "POST", "/accounts/auto_login", new TypeToken<JsonResult<LoginResult>>() { });
        req.addParam("access_token", accessToken);
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * Logs in as one of the members that logged in on this device.
     */
    public static PPNetworkTask<LoginResult> requestLoginByMemberChoice(long memberId, PPCallback<LoginResult> callback) {
        PPRequest<LoginResult> req = new PPRequestLogin<>("https", "POST", "/accounts/member_choice", new TypeToken<JsonResult<LoginResult>>() { });
        req.addParam("member_id", memberId);
        return PPNetwork.requestCallback(req, callback);
    }

    private static PPRequest<LoginResult> providerRequest(String path, String provider, String providerId, String accessToken,
            String refreshToken, String offline) {
        PPRequest<LoginResult> req = new PPRequestLogin<>("https", "POST", path, new TypeToken<JsonResult<LoginResult>>() { });
        req.addParam("provider", provider);
        req.addParam("client_id", providerId);
        req.addParam("provider_access_token", accessToken);
        req.addParam("provider_refresh_token", refreshToken);
        req.addParam("offline", offline);
        return req;
    }
}
