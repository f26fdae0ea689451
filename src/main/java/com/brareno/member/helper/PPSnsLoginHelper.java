/*
 * Runs a social-network login from start to finish. It logs a LOGIN event at each step and gets
 * SNS credentials through PPSns. It then exchanges them for an OAuth authorization and branches on
 * the returned mode string into register, login, duplicate-email or SSO requests. Every server
 * request made by those branches reports to PPSnsLoginCallback, which turns some error codes into
 * merge, unregister or URL dialogs. The host activity is shared by all steps: it supplies the
 * event source, shows the dialogs and does the fragment routing. loginBySns is the entry point,
 * and loginByOAuthMode runs only after authorizeGPMOauth succeeds.
 */
package com.brareno.member.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.PPBaseError;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.eventLogger.NeoEventLogger;
import com.brareno.eventLogger.model.EventName;
import com.brareno.member.PPMember;
import com.brareno.member.PPMemberError;
import com.brareno.member.api.PPLoginSnsApi;
import com.brareno.member.api.model.OAuthAuthorizeResult;
import com.brareno.member.fragment.PPMergeConfirmFragment;
import com.brareno.member.fragment.login.PPLoginSnsDupFragment;
import com.brareno.member.internal.PPMemberImpl;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.task.PPNetworkTask;
import com.brareno.sns.PPSns;
import com.brareno.sns.model.SnsLoginInfo;
import com.brareno.sns.model.SnsProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * SNS 로그인 전체 플로우를 담당하는 Helper 클래스.
 * <p>
 * 흐름: loginBySns → authorizeGPMOauth → loginByOAuthMode → PPSnsLoginCallback
 * </p>
 */
public class PPSnsLoginHelper {

    private static final PPLogger logger = PPLoggerFactory.getLogger(PPSnsLoginHelper.class);

    /**
     * Host for every dialog and string lookup; fragment routing happens only when it is a
     * PPActivity, otherwise those branches do nothing.
     */
    private final Activity activity;

    /**
     * @param activity Host Activity (AlertDialog 표시 + Fragment 라우팅 용도)
     */
    public PPSnsLoginHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * SNS 로그인 진입점.
     * <p>
     * 흐름: NeoEventLogger → PPSns.loginSns() → SnsLoginInfo 콜백 →
     * PPCallbackDialog(nested progress) → authorizeGPMOauth → loginByOAuthMode
     * </p>
     *
     * @param provider SNS 제공자
     * @param callback 결과 콜백
     */
    public void loginBySns(final SnsProvider provider, final PPCallback<LoginResult> callback) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("step", "loginBySns");
        // A null provider is logged with a null "sns" value; the lowercasing uses the default
        // locale because no Locale is passed.
        params.put("sns", provider == null ? null : provider.name().toLowerCase());
        // This step records the fully qualified class name, while the later steps record the
        // simple name.
        params.put("from", activity.getClass().getName());

        NeoEventLogger.Factory.getInstance().logEvent(EventName.LOGIN, params);

        // Only success is overridden here, so SNS failures go through the wrapper's default
        // handling for the caller's callback.
        PPSns.loginSns(activity, provider, new PPCallbackWrapped<LoginResult, SnsLoginInfo>(callback) {
            @Override
            public void onSuccess(final SnsLoginInfo info) {
                // The dialog wraps the caller's callback, so an authorization failure is reported
                // through the dialog.
                PPCallbackDialog dialog = new PPCallbackDialog<LoginResult>(activity, mOriginal);
                PPCallbackWrapped wrapped = new PPCallbackWrapped<LoginResult, OAuthAuthorizeResult>(dialog) {
                    @Override
                    public void onSuccess(OAuthAuthorizeResult oAuthResult) {
                        // On success the caller's original callback, not the dialog, is handed on,
                        // so the rest of the flow reports straight to the caller.
                        loginByOAuthMode(info, oAuthResult, mOriginal);
                    }
                };
                // The network task returned by authorizeGPMOauth is given to the dialog, linking
                // the dialog to the request.
                dialog.setTask(authorizeGPMOauth(info, wrapped));
            }
        });
    }

    /**
     * SNS 정보로 GPM OAuth 인가 요청.
     *
     * @param info     SNS 로그인 정보
     * @param callback 인가 결과 콜백
     * @return NetworkTask
     */
    public PPNetworkTask<OAuthAuthorizeResult> authorizeGPMOauth(final SnsLoginInfo info, final PPCallback<OAuthAuthorizeResult> callback) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("step", "authorizeGPMOauth");
        // info and its provider must be non-null here, unlike loginBySns, which tolerates a null
        // provider.
        params.put("sns", info.getProvider().name().toLowerCase());
        params.put("from", activity.getClass().getSimpleName());

        NeoEventLogger.Factory.getInstance().logEvent(EventName.LOGIN, params);

        return PPLoginSnsApi.requestAuthorizeByGPMOauth(
                info.getProvider(),
                info.getProviderId(),
                info.getAuthCode(),
                info.getAccessToken(),
                "",
                "true",
                new PPCallback<OAuthAuthorizeResult>(callback) {
                    // mCallback is the callback passed to this anonymous callback's constructor,
                    // so every error dialog reports back to it.
                    @Override
                    public void onFail(PPException e) {
                        // GPM 에러 메시지가 있으면 해당 메시지로 에러 다이얼로그 표시
                        if (e instanceof PPApiException) {
                            Map<String, Object> errorParams = ((PPApiException) e).getErrorParams();
                            // The GPM message is used only when it is present and non-empty; for
                            // example, {"gpm_error_msg": ""} falls through to the generic member
                            // error dialog.
                            if (errorParams != null && errorParams.containsKey("gpm_error_msg")) {
                                String gpmMessage = (String) errorParams.get("gpm_error_msg");
                                if (!TextUtils.isEmpty(gpmMessage)) {
                                    PPBaseError.makeErrorDialog(activity, gpmMessage, e, mCallback);
                                    return;
                                }
                            }
                        }
                        PPMemberError.showErrorDialog(activity, e, mCallback);
                    }
                });
    }

    /**
     * OAuth Authorize 결과를 처리하여 로그인 플로우를 결정.
     *
     * @param info        SNS 로그인 정보
     * @param oAuthResult OAuth 인가 결과
     * @param callback    최종 결과 콜백
     */
    public void loginByOAuthMode(final SnsLoginInfo info, final OAuthAuthorizeResult oAuthResult, final PPCallback<LoginResult> callback) {
        final HashMap<String, Object> params = new HashMap<>();
        // The mode is appended without a separator, so mode "login" is logged as step
        // "loginByOAuthModelogin"; oAuthResult must be non-null.
        params.put("step", "loginByOAuthMode" + oAuthResult.getMode());
        params.put("sns", info.getProvider().name().toLowerCase());
        params.put("from", activity.getClass().getSimpleName());
        NeoEventLogger.Factory.getInstance().logEvent(EventName.LOGIN, params);

        // register / login / dupemail / setsso 4가지 분기만 처리
        if ("register".equals(oAuthResult.getMode())) {
            // The provider name is lowercased with the default locale before it is sent.
            onRegister(info.getProvider().name().toLowerCase(Locale.getDefault()), info.getProviderId(), oAuthResult, callback);

        } else if ("login".equals(oAuthResult.getMode())) {
            onLogin(oAuthResult, callback);

        } else if ("dupemail".equals(oAuthResult.getMode())) {
            onDupEmail(info.getProvider().name().toLowerCase(Locale.getDefault()), info.getProviderId(), oAuthResult, callback);

        } else if ("setsso".equals(oAuthResult.getMode())) {
            onSso(info.getProvider().name().toLowerCase(Locale.getDefault()), info.getProviderId(), oAuthResult, callback);
        }
    }

    private void onRegister(String provider, String providerId, OAuthAuthorizeResult oAuthResult, PPCallback<LoginResult> callback) {
        logger.d("SNS Register, Provider : %s, ProviderId %s", provider, providerId);

        // Register needs a provider access token. Without one, no request is made and the login fails.
        if (oAuthResult == null || TextUtils.isEmpty(oAuthResult.getProviderAccessToken())) {
            callback.onFail(new PPApiException(ErrorCode.API_ERR_UNKNOWN.code, ErrorCode.API_ERR_UNKNOWN.name()));
            return;
        }

        // Passes false for the boolean argument that the register path in onDupEmail sets to true.
        PPLoginSnsApi.requestRegister(
                provider,
                providerId,
                oAuthResult.getProviderAccessToken(),
                oAuthResult.getProviderRefreshToken(),
                oAuthResult.getOffline(),
                false,
                new PPSnsLoginCallback(oAuthResult, callback));
    }

    /**
     * Logs in with the authorization code and account serial from the OAuth result.
     */
    private void onLogin(OAuthAuthorizeResult oAuthResult, PPCallback<LoginResult> callback) {
        logger.d("SNS Login");

        // Login needs an account serial. Without one, no request is made and the login fails.
        if (oAuthResult == null || TextUtils.isEmpty(oAuthResult.getAccountSrl())) {
            callback.onFail(new PPApiException(ErrorCode.API_ERR_UNKNOWN.code, ErrorCode.API_ERR_UNKNOWN.name()));
            return;
        }

        // The first argument is fixed to YN.N, and the server result goes to PPSnsLoginCallback.
        PPLoginSnsApi.requestLoginByAuthCode(
                YN.N,
                oAuthResult.getCode(),
                oAuthResult.getAccountSrl(),
                new PPSnsLoginCallback(oAuthResult, callback));
    }

    /**
     * Lets the user choose between logging in to the existing account and registering a new one
     * when the e-mail is already in use.
     */
    private void onDupEmail(String provider, String providerId, OAuthAuthorizeResult oAuthResult, PPCallback<LoginResult> callback) {
        logger.d("SNS DupEamil, Provider : %s, ProviderId %s", provider, providerId);

        // A null result returns without calling the callback, unlike the other branches, which
        // fail with API_ERR_UNKNOWN.
        if (oAuthResult == null) {
            return;
        }

        PPDialogUtil.makeConfirmWithCancelDialog(activity,
                activity.getString(R.string.pp_login_sns_register_duplication),
                R.string.pp_member_login,
                R.string.pp_member_register,
                (dialog, which) -> {
                    // The positive (login) button opens PPLoginSnsDupFragment with the provider
                    // data and tokens, and the callback is not called on this path.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Bundle bundle = new Bundle();
                        bundle.putString("provider", provider);
                        bundle.putString("providerClientId", providerId);
                        bundle.putString("accountSrl", oAuthResult.getAccountSrl());
                        bundle.putString("userId", oAuthResult.getUserid());
                        bundle.putString("accessToken", oAuthResult.getProviderAccessToken());
                        bundle.putString("refreshToken", oAuthResult.getProviderRefreshToken());
                        bundle.putString("offline", oAuthResult.getOffline());

                        if (activity instanceof PPActivity) {
                            ((PPActivity) activity).addContent(PPLoginSnsDupFragment.class.getName(), bundle);
                        }

                    } else {
                        // Any button other than positive sends a register request with the boolean
                        // argument set to true.
                        PPLoginSnsApi.requestRegister(
                                provider,
                                providerId,
                                oAuthResult.getProviderAccessToken(),
                                oAuthResult.getProviderRefreshToken(),
                                oAuthResult.getOffline(),
                                true,
                                new PPSnsLoginCallback(oAuthResult, callback));
                    }
                });
    }

    /**
     * Registers through SSO and needs the same provider access token check as onRegister.
     */
    private void onSso(String provider, String providerId, OAuthAuthorizeResult oAuthResult, PPCallback<LoginResult> callback) {
        logger.d("SNS Sso, Provider : %s, ProviderId %s", provider, providerId);

        if (oAuthResult == null || TextUtils.isEmpty(oAuthResult.getProviderAccessToken())) {
            callback.onFail(new PPApiException(ErrorCode.API_ERR_UNKNOWN.code, ErrorCode.API_ERR_UNKNOWN.name()));
            return;
        }

        PPLoginSnsApi.requestRegisterBySSO(
                provider,
                providerId,
                oAuthResult.getProviderAccessToken(),
                oAuthResult.getProviderRefreshToken(),
                oAuthResult.getOffline(),
                new PPSnsLoginCallback(oAuthResult, callback));
    }

    /**
     * SNS 로그인 최종 결과 처리 콜백 (PPSnsLoginCallback).
     * 합병 필요 / 회원탈퇴 / 제재 계정 분기 처리.
     */
    private class PPSnsLoginCallback extends PPCallback<LoginResult> {
        /**
         * Kept so the merge branch can put the account serial and authorization code into its
         * bundle.
         */
        private final OAuthAuthorizeResult oAuthResult;

        private PPSnsLoginCallback(OAuthAuthorizeResult oAuthResult, PPCallback<LoginResult> callback) {
            super(callback);
            this.oAuthResult = oAuthResult;
        }

        /**
         * Routes selected API result codes to special screens. Non-API exceptions and unmatched
         * codes fall through to the generic member error dialog. Success is not overridden.
         */
        @Override
        public void onFail(PPException ex) {
            if (ex instanceof PPApiException) {
                PPApiException apiEx = (PPApiException) ex;
                if (apiEx.getResultCode().equals(ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE.code)) {
                    Bundle bundle = new Bundle();
                    // Opens the merge confirmation screen with the nickname and app list taken
                    // from the server's error params, and returns without calling the callback.
                    bundle.putString("snsMerge", "login");
                    bundle.putString("accountSrl", oAuthResult.getAccountSrl());
                    bundle.putString("nickname", (String) apiEx.getErrorParams().get("nickname"));
                    bundle.putString("authCode", oAuthResult.getCode());
                    bundle.putString("mergeApps", (String) apiEx.getErrorParams().get("apps"));

                    if (activity instanceof PPActivity) {
                        ((PPActivity) activity).addContent(PPMergeConfirmFragment.class.getName(), bundle);
                    }
                    return;

                } else if (apiEx.getResultCode().equals(ErrorCode.API_ERR_UNREGISTER_ACCOUNT.code)) {
                    // The server's secure token is passed to the unregister confirmation flow.
                    String secureToken = (String) apiEx.getErrorParams().get("secure_token");
                    ((PPMemberImpl) PPMember.Factory.getInstance()).unregisterConfirm(activity, secureToken, new PPCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            // This onFail belongs to the anonymous Boolean callback, which
                            // forwards to the outer onFail. A PPCancelException is not a
                            // PPApiException, so it ends in the generic member error dialog.
                            onFail(new PPCancelException("회원탈퇴가 취소되었습니다.\n다시 로그인해주세요."));
                        }

                        @Override
                        public void onFail(PPException ex) {
                            // An API error from the unregister flow re-enters the branches above
                            // and may match one of the codes again.
                            PPSnsLoginCallback.this.onFail(ex);
                        }
                    });
                    return;

                } else if (apiEx.getResultCode().equals(ErrorCode.API_ERR_BLOCK_GAME_ACCOUNT.code)) {
                    // Blocked-game, fraud-child and fraud accounts are handled the same way: a URL
                    // dialog if the server sent a URL, otherwise the base error dialog.
                    showUrlDialogIfAvailable(apiEx);
                    return;

                } else if (apiEx.getResultCode().equals(ErrorCode.API_ERR_FRAUD_CHILD_ACCOUNT.code)) {
                    showUrlDialogIfAvailable(apiEx);
                    return;

                } else if (apiEx.getResultCode().equals(ErrorCode.API_ERR_FRAUD_ACCOUNT.code)) {
                    showUrlDialogIfAvailable(apiEx);
                    return;
                }
            }

            PPMemberError.showErrorDialog(activity, ex, mCallback);
        }

        /**
         * With a non-empty URL, shows a confirm dialog with the detailed server message;
         * confirming opens the URL, and the callback is not called. Otherwise the error goes to
         * PPBaseError.showErrorDialog.
         */
        private void showUrlDialogIfAvailable(PPApiException apiEx) {
            Map params = apiEx.getErrorParams();
            // Missing params or an empty "url" value, as in {"url": ""}, take the base error
            // dialog path.
            if (params != null && !TextUtils.isEmpty((String) params.get("url"))) {
                PPDialogUtil.makeConfirmDialog(activity, apiEx.getErrorMessageDetail(), (dialog, which) ->
                        PPWebUtil.openUrlView(activity, (String) params.get("url")));
            } else {
                PPBaseError.showErrorDialog(activity, apiEx, mCallback);
            }
        }
    }
}
