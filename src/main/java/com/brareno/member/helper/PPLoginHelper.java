/*
 * Drives the login flow for the Pmang account: it chooses between an auto login and the login
 * screen, then, once the login API succeeds, runs the publisher policy check and the person
 * certification steps before the LoginResult reaches the caller's callback. Control passes through
 * chained callbacks. loginByPmang goes to loginByMethod, which asks checkLoginMethod for a
 * LoginMethod based on the external session id, the cached "isDeviceUsed" flag and the auth
 * instance's logout flag. It then either requests an auto login or opens the login screen. Screens
 * open as PPActivity, and their results come back through callbacks registered with
 * PPCallbackManager as request codes. State is shared through the "isDeviceUsed" string in
 * PPDataCacheManager and the login result and logout flag held by the PPAuthImpl instance.
 */
package com.brareno.member.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.brareno.PPActivity;
import com.brareno.PPLoginCallback;
import com.brareno.PPLogoutCallback;
import com.brareno.R;
import com.brareno.app.PPApp;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.auth.request.api.model.PersonCert;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.util.PPDateUtil;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.eula.PPEula;
import com.brareno.eula.internal.PPEulaImpl;
import com.brareno.eventLogger.NeoEventLogger;
import com.brareno.eventLogger.model.EventName;
import com.brareno.external.PPExternalConfig;
import com.brareno.member.PPMember;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.model.DeviceUsed;
import com.brareno.member.fragment.login.PPLoginFragment;
import com.brareno.member.fragment.welcome.PPLoginWelcomeFragment;
import com.brareno.member.model.LoginMethod;
import com.brareno.member.model.PPAccount;
import com.brareno.network.PPNetwork;
import com.brareno.network.PPNetworkError;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.model.PPApiServer;
import com.brareno.sns.PPLoginConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 로그인 과정에 필요한 공통로직의 helper 클래스
 */
public class PPLoginHelper {

    /**
     * Single logger shared by all the static methods; the lowercase i/d/e calls mark flow steps,
     * branch details and rejections.
     */
    private static final PPLogger logger = PPLoggerFactory.getLogger(PPLoginHelper.class);

    /**
     * The class only offers static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private PPLoginHelper() {
    }

    /**
     * 별도의 화면 이동 없이 자동로그인만 시도한다.
     */
    public static void autoLoginByPmang(final Activity activity, final PPCallback<LoginResult> callback) {
        // Three local checks run before any network call, and each rejects with the same
        // API_ERR_AUTH_MEMBER error. The caller cannot tell them apart; only the log line says
        // which check failed.
        if (!isDeviceUsed()) {
            logger.e("autoLogin fail: this is new device!");
            callback.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_MEMBER.code, ErrorCode.API_ERR_AUTH_MEMBER.name()));
            return;
        }

        // isInstanceLogout is true after an explicit logout on this device, and an auto login must
        // not silently undo that. The cast assumes the factory returns PPAuthImpl.
        if (((PPAuthImpl) PPAuth.Factory.getInstance()).isInstanceLogout()) {
            logger.e("autoLogin fail: this device is logouted!");
            callback.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_MEMBER.code, ErrorCode.API_ERR_AUTH_MEMBER.name()));
            return;
        }

        // Auto login also requires every EULA to be agreed, because this method never shows a
        // screen where the user could agree.
        if (!((PPEulaImpl) PPEula.Factory.getInstance()).isAgreeAllEula()) {
            logger.e("autoLogin fail: eula is not agreed!");
            callback.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_MEMBER.code, ErrorCode.API_ERR_AUTH_MEMBER.name()));
            return;
        }

        // This variant has no UI, so a result that requires person certification (regYn Y) is
        // turned into a failure instead of opening the certification screen.
        PPLoginApi.requestAutoLogin(activity, new PPLoginCallback(activity, callback){
            @Override
            protected void onLoginSuccess(LoginResult loginResult) {
                if(loginResult.getPersonCert().getRegYn() == YN.Y) {
                    logger.e("autoLogin fail: person cert is needed!");
                    super.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_MEMBER.code, ErrorCode.API_ERR_AUTH_MEMBER.name()));
                } else {
                    super.onLoginSuccess(loginResult);
                }
            }
        });
    }

    /**
     * 자동로그인 시도 -> 실패시 로그인 창을 켠다.
     */
    public static void loginByPmang(final Activity activity, final PPCallback<LoginResult> callback) {
        // The "step" parameter tags the LOGIN event so each stage of the flow can be told apart in
        // the event log.
        Map<String, Object> eventParamMap = new HashMap<>();
        eventParamMap.put("step", "loginByPmang");

        NeoEventLogger.Factory.getInstance().logEvent(EventName.LOGIN, eventParamMap);

        // The PPLoginCallback wraps the caller's callback. onLoginComplete sends a completed login
        // into the post-login flow, and onFail decides whether to fall back to the login screen.
        loginByMethod(activity, new PPLoginCallback(activity, callback) {

            @Override
            public void onLoginComplete(LoginResult loginResult) {
                // mCallback is the caller's callback held by PPLoginCallback. Only success is
                // overridden here: the post-flow result is routed back through this callback's
                // onLoginSuccess, so its own success handling runs after the policy and
                // certification steps.
                loginMemberPostFlow(activity, loginResult, new PPCallback<LoginResult>(mCallback) {

                    @Override
                    public void onSuccess(LoginResult result) {
                        onLoginSuccess(result);
                    }
                });
            }

            @Override
            public void onFail(PPException e) {
                // The fallback to the login screen applies only to Pmang logins, that is, when
                // there is no external session id. For example, an expired token from the auto
                // login yields API_ERR_AUTH_ACCESS_TOKEN and opens the screen. Passing this means
                // the screen's result comes back through the same onLoginComplete and onFail, so a
                // repeat of either code opens the screen again.
                if (TextUtils.isEmpty(PPExternalConfig.getSessionId()) && e instanceof PPApiException) {
                    logger.d("Login fail : PPApiException");

                    PPApiException ppApiException = (PPApiException) e;

                    if (ppApiException.getResultCode().equals(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN.code)
                            || ppApiException.getResultCode().equals(ErrorCode.API_ERR_AUTH_MEMBER.code)) {
                        openPmangLogin(activity, this);
                        return;
                    }
                }

                logger.d("Login fail");

                // Every other failure, including any failure of an external login, ends in the
                // network error dialog, which then reports to the caller's callback.
                PPNetworkError.showErrorDialog(activity, e, mCallback);
            }

        });
    }

    //-----------------------------------------------------------------------------------------------------------
    // 자동로그인/팡플로그인(일반/pcert) 분기처리 로직 시작
    //-----------------------------------------------------------------------------------------------------------

    /**
     * 로그인 방식에 따라 자동로그인 또는 로그인 화면으로 분기한다.
     */
    private static void loginByMethod(final Activity activity, final PPCallback<LoginResult> callback) {
        logger.i("loginByMethod");

        // Only onSuccess is overridden, so a failure in choosing the method is left to the
        // wrapper's handling of mOriginal, which is the caller's LoginResult callback.
        checkLoginMethod(activity, new PPCallbackWrapped<LoginResult, LoginMethod>(callback) {
            @Override
            public void onSuccess(LoginMethod result) {
                logger.d("loginByMethod result : %s", result);

                // PMANG_AUTO_LOGIN and EXTERN_AUTO_LOGIN request an auto login. Only
                // PMANG_MANUAL_LOGIN opens the login screen.
                if (LoginMethod.PMANG_AUTO_LOGIN == result || LoginMethod.EXTERN_AUTO_LOGIN == result) {
                    PPLoginApi.requestAutoLogin(activity, mOriginal);
                } else {
                    openPmangLogin(activity, mOriginal);
                }
            }
        });
    }

    /**
     * Decision table: a non-empty external session id gives EXTERN_AUTO_LOGIN. Otherwise, a cached
     * used device gives PMANG_AUTO_LOGIN, unless the instance was logged out, in which case it
     * gives PMANG_MANUAL_LOGIN. A device not cached as used is checked with the server.
     */
    private static void checkLoginMethod(Context context, final PPCallback<LoginMethod> callback) {
        logger.i("checkLoginMethod");

        if (!TextUtils.isEmpty(PPExternalConfig.getSessionId())) {
            logger.d("External Login");

            callback.onSuccess(LoginMethod.EXTERN_AUTO_LOGIN);

        } else {
            logger.d("Pmang Login");

            if (isDeviceUsed()) {
                logger.d("Pmang Local deviceUsed");

                if (!((PPAuthImpl) PPAuth.Factory.getInstance()).isInstanceLogout()) {
                    callback.onSuccess(LoginMethod.PMANG_AUTO_LOGIN);
                } else {
                    callback.onSuccess(LoginMethod.PMANG_MANUAL_LOGIN);
                }

            } else {
                // The server answer is cached through setDeviceUsed. A "Y" lets later calls skip
                // this request. An "N" is stored as "false", so the next call asks the server
                // again. The logout flag is not consulted on this path.
                PPLoginApi.requestDeviceUsed(context, new PPCallbackWrapped<LoginMethod, DeviceUsed>(callback) {
                    @Override
                    public void onSuccess(DeviceUsed result) {
                        setDeviceUsed(result.getUsed() == YN.Y);

                        if (result.getUsed() == YN.Y) {
                            mOriginal.onSuccess(LoginMethod.PMANG_AUTO_LOGIN);
                        } else {
                            mOriginal.onSuccess(LoginMethod.PMANG_MANUAL_LOGIN);
                        }
                    }
                });
            }
        }
    }

    /**
     * The login screen is PPActivity hosting a fragment named by the "content" extra. When the
     * welcome screen is skipped, the login fragment opens directly and receives "isCloseButton"
     * true in its bundle; otherwise the welcome fragment opens.
     */
    private static void openPmangLogin(Activity activity, final PPCallback<LoginResult> callback) {
        logger.i("loginPmang");

        Intent intent = new Intent(activity, PPActivity.class);

        if (PPLoginConfig.isSkipWelcomeScreen()) {
            intent.putExtra("content", PPLoginFragment.class.getName());
            Bundle bundle = new Bundle();
            bundle.putBoolean("isCloseButton", true);
            intent.putExtra("bundle", bundle);
        } else {
            intent.putExtra("content", PPLoginWelcomeFragment.class.getName());
        }


        Map<String, Object> eventParamMap = new HashMap<>();
        eventParamMap.put("step", "openPmangLogin");
        eventParamMap.put("action", "login_fragment_open");
        // The "layer" value matches the fragment class chosen above.
        eventParamMap.put("layer", PPLoginConfig.isSkipWelcomeScreen() ? "PPLoginFragment" : "PPWelcomeFragment");

        NeoEventLogger.Factory.getInstance().logEvent(EventName.LOGIN, eventParamMap);

        // registerCallback returns the int used as the request code, and the activity's result is
        // delivered to this callback. A null result means the screen ended without a LoginResult,
        // so an auto login is requested instead. Any other result is passed on as a LoginResult.
        activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<LoginResult, Object>(callback) {

            @Override
            public void onSuccess(Object result) {
                if(result == null) {
                    PPLoginApi.requestAutoLogin(activity, mOriginal);
                } else {
                    super.onOriginalSuccess((LoginResult) result);
                }
            }
        }));
    }


    //-----------------------------------------------------------------------------------------------------------
    // 자동로그인/팡플로그인(일반/pcert) 분기처리 로직 종료
    //-----------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------
    // 로그인 API 성공 이후 처리 로직 시작 (loginMemberPostFlow)
    //-----------------------------------------------------------------------------------------------------------

    /**
     * 로그인 API이 성공한 후의 post 로직.
     * 본인인증이 필요한 경우에는 본인인증 Activity 를 띄운다.
     *
     * @param activity
     * @param loginResult loginMember API 결과
     * @param callback 처리 결과를 전달받는 callback
     */
    public static void loginMemberPostFlow(final Activity activity, final LoginResult loginResult, final PPCallback<LoginResult> callback) {
        // Entry point after a successful login API call; the caller's callback receives the final
        // result or the failure.
        logger.i("loginMemberPostFlow");

        Map<String, Object> eventParamMap = new HashMap<>();
        eventParamMap.put("step", "loginMemberPostFlow");

        NeoEventLogger.Factory.getInstance().logEvent(EventName.LOGIN, eventParamMap);

        // External sessions go straight to the certification checks. They skip the publisher
        // policy check and the debug welcome toast.
        if (!TextUtils.isEmpty(PPExternalConfig.getSessionId())) {
            loginMemberAuthFlow(activity, loginResult, callback);

        } else {
            // 퍼블리셔 약관 동의 여부를 확인한 후 본인인증 흐름을 진행한다.
            PPEula.Factory.getInstance().checkPublisherPolicy(activity, new PPCallbackWrapped<LoginResult, Void>(callback) {

                @Override
                public void onSuccess(Void v) {
                    // The auth flow runs only after the policy check succeeds. The extra wrapper
                    // shows a toast before passing success on, while failures go through the
                    // PPCallback(mOriginal) defaults.
                    loginMemberAuthFlow(activity, loginResult, new PPCallback<LoginResult>(mOriginal) {

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // The server and member id toast appears only on non-REAL API servers,
                            // as a debug aid.
                            if (PPNetwork.getApiServer() != PPApiServer.REAL) {
                                showWelcomeToast(activity);
                            }

                            super.onSuccess(loginResult);
                        }

                    });
                }
            });

        }
    }

    private static void loginMemberAuthFlow(final Activity activity, final LoginResult loginResult, final PPCallback<LoginResult> callback) {

        // Recursion point: openPersonCert calls back into this method with each new LoginResult,
        // so certification is re-checked until the result no longer requires it.
        logger.i("loginMemberAuthFlow");

        Map<String, Object> eventParamMap = new HashMap<>();
        eventParamMap.put("step", "loginMemberAuthFlow");

        NeoEventLogger.Factory.getInstance().logEvent(EventName.LOGIN, eventParamMap);

        // Branches are tested in order: regYn not Y means no certification; regNextYn N opens
        // mandatory registration; forceYn Y opens mandatory certification; remainDay above 0 shows
        // an optional prompt; otherwise a mandatory prompt is shown. For example, regYn Y,
        // regNextYn Y, forceYn N and remainDay 3 give the optional prompt.
        PersonCert personCert = loginResult.getPersonCert();
        if (personCert.getRegYn() == YN.Y) {
            logger.d("Need PersonCert");

            if (personCert.getRegNextYn() == YN.N) {
                // 첫 진입: 등록 화면을 띄운다.
                logger.d("First PersonCert, regNextYn : N");
                openPersonCert(activity, "reg", true, callback);

            } else if (personCert.getForceYn() == YN.Y) {
                // 강제 인증: 인증 화면을 띄운다.
                logger.d("Force PersonCert, regNextYn : Y, forceYN : Y");
                openPersonCert(activity, "cert", true, callback);

            } else if (personCert.getRemainDay() > 0) {
                Map<String, Object> eventParamMapRem = new HashMap<>();
                eventParamMapRem.put("step", "loginMemberAuthFlow");
                eventParamMapRem.put("action", "remain_day_open_person_cert");

                NeoEventLogger.Factory.getInstance().logEvent(EventName.LOGIN, eventParamMapRem);

                // remainDay > 0: 남은 기간을 안내하고 인증 여부를 묻는다.
                logger.d("RemainDay PersonCert : %d, regNextYn : Y, forceYN : N", personCert.getRemainDay());

                // The deadline shown in the prompt is built from remainDay days ahead of now by
                // PPDateUtil, then inserted into the popup text.
                String remainDayString = PPDateUtil.getDateKor(activity, PPDateUtil.getNextNDay(personCert.getRemainDay()));
                String comment = activity.getString(R.string.pp_person_cert_remain_popup_up_comment, remainDayString);
                // When a reward applies, a second paragraph is appended after a blank line.
                if (personCert.getRewardYn() == YN.Y) {
                    comment += "\n\n" + activity.getString(R.string.pp_person_cert_remain_reward_comment);
                }
                PPDialogUtil.makeConfirmWithCancelDialog(activity,
                        comment,
                        R.string.pp_person_cert_popup_yes,
                        R.string.pp_person_cert_popup_no,
                        (dialog, which) -> {
                            // "Yes" opens certification as optional (certIsMust false). "No"
                            // continues with the current login result, so the user stays logged in
                            // without certifying.
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                openPersonCert(activity, "cert", false, new PPCallback<LoginResult>(callback) {
                                    @Override
                                    public void onFail(PPException e) {
                                        // 인증 화면을 취소하면 기존 로그인 결과로 진행한다.
                                        if (e instanceof PPCancelException) {
                                            // Cancelling the optional screen counts as success
                                            // with the original loginResult, so backing out never
                                            // fails the login. Other errors still propagate.
                                            onSuccess(loginResult);
                                        } else {
                                            super.onFail(e);
                                        }
                                    }
                                });
                            } else {
                                callback.onSuccess(loginResult);
                            }
                        });

            } else {
                // remainDay == 0: 인증하거나 다른 아이디로 로그인한다.
                Map<String, Object> eventParamMapNotRem = new HashMap<>();
                eventParamMapNotRem.put("step", "loginMemberAuthFlow");
                eventParamMapNotRem.put("action", "not_remain_day_open_person_cert");

                NeoEventLogger.Factory.getInstance().logEvent(EventName.LOGIN, eventParamMapNotRem);

                // This prompt is mandatory: setCancelable(false) stops back or outside taps from
                // dismissing it. The only choices are to certify or to use another id.
                PPDialogUtil.makeConfirmWithCancelDialog(activity,
                        activity.getString(R.string.pp_person_cert_popup_up_comment),
                        R.string.pp_person_cert_popup_yes,
                        R.string.pp_person_cert_popup_another,
                        (dialog, which) -> {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                openPersonCert(activity, "cert", true, callback);
                            } else {
                                // The external session state is read before logout runs, so the
                                // branch follows the state at the moment the button was pressed.
                                boolean isExternalLogin = !TextUtils.isEmpty(PPExternalConfig.getSessionId());
                                PPMember.Factory.getInstance().logout(activity, new PPCallbackWrapped<LoginResult, Boolean>(callback) {
                                    @Override
                                    public void onSuccess(Boolean result) {
                                        if (isExternalLogin) {
                                            // For an external login, the host must handle the
                                            // request for another id, so the flow fails with
                                            // API_ERR_AUTH_REQ_OTHER_LOGIN_ID. For a Pmang login,
                                            // the whole flow restarts through loginByPmang with
                                            // the same callback.
                                            mOriginal.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_REQ_OTHER_LOGIN_ID.code, ErrorCode.API_ERR_AUTH_REQ_OTHER_LOGIN_ID.name()));
                                        } else {
                                            loginByPmang(activity, mOriginal);
                                        }

                                    }
                                });
                            }
                        })
                        .setCancelable(false);
            }

        } else {
            logger.d("Don't need PersonCert");
            // When no certification is needed, the login result passes through unchanged.
            callback.onSuccess(loginResult);
        }

    }

    /**
     * certState에 따라 본인인증 화면을 노출한다.
     *
     * @param certState 등록/유지 상태 ("reg" or "cert")
     * @param certIsMust 인증 필수 여부
     */
    private static void openPersonCert(final Activity activity, final String certState, final boolean certIsMust, final PPCallback<LoginResult> callback) {

        // Logs the event with certState as "when", then opens the screen on the main looper after
        // 1000 ms. The mode ("reg" or "cert") and certIsMust travel to the welcome fragment in the
        // bundle.
        logger.i("delay 1000, openPersonCert");

        Map<String, Object> eventParamMap = new HashMap<>();
        eventParamMap.put("when", certState);
        eventParamMap.put("step", "openPersonCert");
        eventParamMap.put("from", "PPLoginHelper");

        NeoEventLogger.Factory.getInstance().logEvent(EventName.LOGIN, eventParamMap);

        // 1초 지연 후 본인인증 화면을 띄운다.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(activity, PPActivity.class);
            intent.putExtra("content", PPLoginWelcomeFragment.class.getName());
            Bundle bundle = new Bundle();
            bundle.putString("certState", certState);
            bundle.putBoolean("certIsMust", certIsMust);
            intent.putExtra("bundle", bundle);

            // The registered callback turns the screen's outcome into one of three paths: a new
            // LoginResult, a check of the stored account, or a failure.
            activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<LoginResult, Object>(callback) {

                // Used when the screen does not return a LoginResult. PPCiHelper checks the
                // account's auth info, and on success the caller receives the login result
                // currently held by PPAuth, not anything from the screen.
                private void checkAuthInfo() {
                    PPCiHelper.checkAuthInfo(activity, null, false, new PPCallbackWrapped<LoginResult, PPAccount>(mOriginal) {
                        @Override
                        public void onSuccess(PPAccount result) {
                            onOriginalSuccess(PPAuth.Factory.getInstance().getLoginResult());
                        }
                    });
                }

                @Override
                public void onSuccess(Object result) {
                    // A returned LoginResult replaces the session. The result is stored, the
                    // logout flag is cleared and the device is marked used. loginMemberAuthFlow
                    // then runs again, because the new result may still require certification.
                    if (result instanceof LoginResult) {
                        LoginResult loginResult = (LoginResult) result;
                        PPAuthImpl ppAuth = (PPAuthImpl) PPAuth.Factory.getInstance();
                        // 0L means no earlier member is recorded. Only a switch between two real
                        // member ids clears the previous user's data; with a last id of 0 nothing
                        // is cleared.
                        if ((ppAuth.getLastLoginMemberId()) != 0L && (ppAuth.getLastLoginMemberId() != loginResult.getMember().getMemberId())) {
                            PPLogoutCallback.clearUserData(activity, true);
                        }
                        ppAuth.setLoginResult(loginResult);
                        ppAuth.setInstanceLogout(false);
                        setDeviceUsed(true);
                        loginMemberAuthFlow(activity, loginResult, mOriginal);

                    } else {
                        checkAuthInfo();
                    }

                }

                @Override
                public void onFail(PPException exception) {
                    // A "cert_limit" result message is treated like a non-LoginResult success, and
                    // the stored account is checked instead of failing.
                    if (exception instanceof PPApiException && "cert_limit".equals(((PPApiException) exception).getResultMsg())) {
                        checkAuthInfo();

                    } else {
                        super.onFail(exception);
                    }

                }
            }));
        }, 1000);
    }

    private static void showWelcomeToast(Context context) {
        // The message starts with the API server name and app id in brackets, then a line with the
        // member id taken from the current login.
        String message = "[" + PPNetwork.getApiServer().name() + ", " + PPApp.getAppId() + "] ";
        String welcomeStr = context.getString(R.string.pp_login_welcome_toast, Long.toString(PPAuth.Factory.getInstance().getLoginMember().getMemberId()));
        message += "\n" + welcomeStr;

        // From Android 11 (API 30), custom toast views are deprecated, so a plain long toast is
        // used there. Older versions get a short, centered TextView styled with pp_noti_bg.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

        } else {
            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);

            TextView textView = new TextView(context);
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundResource(R.drawable.pp_noti_bg);
            textView.setGravity(Gravity.CENTER);
            textView.setText(message);
            textView.setPadding(40, 30, 40, 50);
            toast.setView(textView);
            toast.show();
        }
    }

    /**
     * Persists the flag as the string "true" or "false". It is public so other login paths can
     * mark the device as used.
     */
    public static void setDeviceUsed(boolean isUsed) {
        PPDataCacheManager.putString("isDeviceUsed", Boolean.toString(isUsed));
    }

    /**
     * A missing key defaults to "false", so a fresh install counts as a new device and
     * checkLoginMethod asks the server.
     */
    private static boolean isDeviceUsed() {
        return "true".equals(PPDataCacheManager.getString("isDeviceUsed", "false"));
    }

}
