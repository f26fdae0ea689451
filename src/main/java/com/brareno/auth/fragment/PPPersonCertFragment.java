/*
 * Runs the identity certification flow in a web view and reports the outcome to the hosting
 * activity. onCreate builds a POST to the certification start page. While the page runs,
 * shouldOverrideUrlLoading sends in-app closing URLs to handleBrareNoScheme and other schemes to
 * handleAppScheme, which launches an external app or its store page. When that app returns through
 * the activity's intent, onResume either closes the flow or posts the returned param to the verify
 * endpoint. Success stores the certification info, updates the cached login result and finishes
 * with RESULT_OK, and each step is reported through logEvent.
 */
package com.brareno.auth.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.eventLogger.NeoEventLogger;
import com.brareno.eventLogger.model.EventName;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.util.PPUriUtil;
import com.brareno.purchase.PPPurchaseConfig;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 본인확인
 */
public class PPPersonCertFragment extends PPWebFragment {
    private static final PPLogger logger = PPLoggerFactory.getLogger(PPPersonCertFragment.class);

    private final PPAuthImpl auth = (PPAuthImpl) PPAuth.Factory.getInstance();
    private final NeoEventLogger eventLogger = NeoEventLogger.Factory.getInstance();

    /**
     * Every event carries when, step and action; "when" comes from the "state" argument and
     * defaults to "reg". Entries in extra are merged afterwards, so they would replace any of
     * those three keys.
     */
    private void logEvent(String action, String step, HashMap<String, Object> extra) {
        String when = requireArguments().getString("state");
        if (TextUtils.isEmpty(when)) {
            when = "reg";
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("when", when);
        params.put("step", step);
        params.put("action", action);
        if (extra != null) {
            params.putAll(extra);
        }

        eventLogger.logEvent(getEventNameByWhen(when), params);
    }

    /**
     * Matching ignores case, so "PAY" gives PURCHASE. "pmangid", any unlisted value and an empty
     * value all give LOGIN.
     */
    private EventName getEventNameByWhen(String when) {
        if (TextUtils.isEmpty(when)) {
            when = "login";
        }

        switch (when.toLowerCase(Locale.getDefault())) {
            case "pay":
                return EventName.PURCHASE;
            case "cert":
                return EventName.CERT;
            case "unregister":
                return EventName.UNREGISTER;
            case "reg":
                return EventName.REGISTER;
            case "custom":
                return EventName.CUSTOM;
            case "pmangid":
                return EventName.LOGIN;
            default:
                return EventName.LOGIN;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.pp_person_cert);
    }

    @Override
    public int getPreferredOrientation() {
        return PPScreenConfig.getPersonCertOrientation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Results from an external certification app arrive as the data URI of the activity's
        // intent.
        Intent intent = requireActivity().getIntent();
        if (intent.getData() != null) {
            // 중복해서 onResume이 실행될 가능성이 있으므로 Intent를 초기화해야 한다.
            requireActivity().setIntent(new Intent());

            // FAIL and ERR are turned into a closing URL that carries the same query, so
            // handleBrareNoScheme decides between failure and restart. An err_msg is shown first,
            // and the closing step waits for its button.
            String result = intent.getData().getQueryParameter("result");
            if ("FAIL".equals(result) || "ERR".equals(result)) {
                String errmsg = intent.getData().getQueryParameter("err_msg");
                if (!TextUtils.isEmpty(errmsg)) {
                    PPDialogUtil.makeConfirmDialog(context, errmsg, (dialog, which) -> handleBrareNoScheme("brareno://closeview?" + intent.getData().getQuery()));
                } else {
                    handleBrareNoScheme("brareno://closeview?" + intent.getData().getQuery());
                }
                return;
            }

            // OK with a param posts again to the verify endpoint with the current access token and
            // reloads. OK without a param, or any other result, leaves the page as it is.
            if ("OK".equals(result)) {
                String param = intent.getData().getQueryParameter("param");
                if (!TextUtils.isEmpty(param)) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("access_token", auth.getAccessToken());
                    params.put("param", param);

                    postData = PPUriUtil.appendUrlParam(params).getBytes(StandardCharsets.UTF_8);
                    address = PPUriUtil.makeApiUrl("/adult_auth/app/certification/verify");
                    onLoad();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String certUrl = requireArguments().getString("certUrl");
        if (!TextUtils.isEmpty(certUrl)) {
            address = PPUriUtil.makeApiUrl(certUrl);
        } else {
            address = PPUriUtil.makeApiUrl("/auth/adult_auth_step0");
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("access_token", auth.getAccessToken());
        final String when = requireArguments().getString("state");
        // Uses the same "reg" default as logEvent, so the "when" sent to the server matches the
        // logged one.
        params.put("when", TextUtils.isEmpty(when) ? "reg" : when);
        params.put("result_scheme_ver", 3);
        params.put("store_cd", PPPurchaseConfig.getStore().toParameterName().toUpperCase(Locale.getDefault()));
        params.put("step_ver", 2);

        // Certification info saved by an earlier successful run is sent back as crypt_cert.
        String certInfo = auth.getCertificationInfo();
        if (!TextUtils.isEmpty(certInfo)) {
            logger.d("MemberApproveCertInfo : " + certInfo);
            params.put("crypt_cert", certInfo);
        }

        final String eventCode = requireArguments().getString("event_code");
        if (!TextUtils.isEmpty(eventCode)) {
            logger.d("event_code : %s", eventCode);
            params.put("event_code", eventCode);
        }

        postData = PPUriUtil.appendUrlParam(params).getBytes(StandardCharsets.UTF_8);
        // access token은 로그에 남기지 않는다.
        logger.d("url : %s", address);

        logEvent("cert_start", address, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Enabling multiple windows makes the web view call onCreateWindow for pages that open a
        // new window instead of loading in place.
        webView.getSettings().setSupportMultipleWindows(true);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // "http" also matches https. A URL longer than 21 characters is first offered to
        // handleBrareNoScheme. Only URLs carrying a close parameter are consumed there; the rest
        // load through the base class.
        if (url.startsWith("brareno://") || url.startsWith("http")) {
            if ((url.length() > 21) && handleBrareNoScheme(url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        // Any other scheme is never loaded in the web view. The method returns true whether or not
        // an app was launched, and a failed launch shows the not-installed message.
        if (!handleAppScheme(url)) {
            PPDialogUtil.makeConfirmDialog(context, context.getString(R.string.pp_person_cert_app_not_installed), (dialog, which) -> { /* Do nothing */
            });
        }

        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Opens the link under the last touch, taken from the hit-test result, in a separate inner
        // view using the certification orientation.
        PPWebUtil.openUrlInnerView(context, webView.getHitTestResult().getExtra(), PPScreenConfig.getPersonCertOrientation());

        return true;
    }

    /**
     * Returns true only when the URL has a close parameter, which tells shouldOverrideUrlLoading
     * the URL was consumed. Without it, nothing happens beyond the logged event.
     */
    private boolean handleBrareNoScheme(String url) {
        Map<String, String> params = PPUriUtil.parseUrlParams(url);
        logger.d("closeview params : %s", params);

        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cert_scheme", url);
        logEvent("process_scheme", address, extra);

        // 아래의 Case의 경우의 처리는 brareno 에서만 지원해야 한다.
        if (params.containsKey("close")) {
            // Success needs close=true, result=OK and no error key at all. For example,
            // "?close=true&result=OK&certinfo=abc" stores abc and finishes, while close=false with
            // result=OK falls to the failure branch.
            if ("true".equals(params.get("close")) && "OK".equals(params.get("result")) && (!params.containsKey("error"))) {
                // 성인인증 성공
                String certInfo = params.get("certinfo");
                if (!TextUtils.isEmpty(certInfo)) {
                    logger.d("certInfo : %s", certInfo);
                    auth.setCertificationInfo(certInfo);
                }

                // The cached login result is changed in place, so later getLoginResult reads see
                // adult auth Y, reg N and ci Y without a new login.
                LoginResult result = auth.getLoginResult();
                if (result != null) {
                    result.getMember().setAdultAuthYn(YN.Y);

                    result.getPersonCert().setRegYn(YN.N);
                    result.getPersonCert().setCiYn(YN.Y);
                }

                onSuccess();
            } else if ("ERR".equals(params.get("result")) && "dismiss".equals(params.get("error"))) {
                // dismiss로 실패한 경우 처음으로
                redirectHome = true;
                setGoBack();
            } else {
                // 기타 모든 상황에서 실패헀을때. 인증 제한을 포함한다.
                logger.d("Member Approve Fail");

                // cert_limit only changes the appKill extra; it still ends in onFail like any
                // other error.
                if ("cert_limit".equals(params.get("error"))) {
                    // 인증 제한 시 앱을 종료하지 않는다.
                    requireActivity().getIntent().putExtra("appKill", false);
                }

                onFail(new PPApiException(ErrorCode.API_ERR_UNKNOWN.code, params.get("error")));
            }
            return true;
        }

        return false;
    }

    /**
     * Logs the attempt, then tries to start the app named by the URL, falling back to its store
     * page. False means neither was possible, and the caller then shows a message.
     */
    private boolean handleAppScheme(String url) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cert_scheme", url);
        logEvent("app_cert_start", address, extra);

        Intent intent = null;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            // Do nothing
        }

        if (intent == null) {
            logger.d("scheme not parsable: " + url);
            return false;
        }

        // Adding BROWSABLE and clearing the component and selector means only activities that
        // accept browsable intents can receive it, so the page cannot choose an explicit target.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);

        if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
            startActivity(intent);
            return true;
        }
        // When nothing resolves, the package comes from the intent itself or, failing that, from
        // two known URL prefixes. Any package found opens its market details page.
        String packageId = intent.getPackage();
        if (packageId == null) {
            if (url.startsWith("naversearchapp://")) {
                packageId = "com.nhn.android.search";
            }
            if (url.startsWith("kakaotalk://")) {
                packageId = "com.kakao.talk";
            }
        }
        if (packageId != null) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + packageId));
            requireActivity().startActivity(marketIntent);
            return true;
        }

        logger.d("can't handle scheme: " + url);

        return false;
    }

    @Override
    protected void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        logEvent("page_loaded", url, null);

        // On the step3 page, the SMS auto option is set to YN.N through JavaScript. When the
        // device reports a phone number, it is written into the #phoneNo field.
        if (url.contains("adult_auth_step3")) {
            webView.loadUrl(String.format("javascript:setSmsAuto('%s')", YN.N));

            String phone = PPDeviceUtil.getMyNumber(context);
            if (!TextUtils.isEmpty(phone)) {
                webView.loadUrl("javascript:$('#phoneNo').val('" + phone + "')");
                logEvent("auto_input", url, null);
            }
        }
    }

    private void onSuccess() {
        logger.d("Member Approve Success");
        // appKill false is put on the activity's intent before finishing with RESULT_OK.
        requireActivity().getIntent().putExtra("appKill", false);
        logEvent("success", address, null);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean isBackPressed() {
        logEvent("back_press", address, null);

        // Outside the host checked here, on step5 or on the external auth path, back is not passed
        // through. Instead a dialog is shown, and its button restarts the flow by setting
        // redirectHome and going back.
        if (!address.contains("brareno.com")
            || address.contains("adult_auth_step5")
            || address.contains("/extern_kcb_adult_auth")) {
            PPDialogUtil.makeConfirmDialog(context, "인증이 취소되었습니다.", (dialog, which) -> {
                logEvent("restart_by_back_press", address, null);

                redirectHome = true;
                setGoBack();
            });

            return false;
        }

        // Otherwise web history comes first; only when there is none does the "state" argument
        // decide.
        if (canGoBack()) {
            return true;
        }

        // "reg" pops this fragment. "cert" asks first: it pops when certification is required, and
        // when it is optional it treats the delay as success with RESULT_OK. Every other state
        // returns true.
        String when = requireArguments().getString("state");
        if ("reg".equalsIgnoreCase(when)) {
            logEvent("back_to_signup", address, null);

            requireActivity().getSupportFragmentManager().popBackStack();
        } else if ("cert".equalsIgnoreCase(when)) {
            boolean certIsMust = requireArguments().getBoolean("certIsMust", false);
            if (certIsMust) {
                PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_person_cert_cancel_confirm), R.string.pp_btn_confirm, (dialog, which) -> {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        logEvent("back_to_welcome", address, null);

                        requireActivity().getSupportFragmentManager().popBackStack();
                    }
                });
            } else {
                PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_person_cert_delay_approve), R.string.pp_btn_confirm, (dialog, which) -> {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        logger.d("Member Approve Delay");
                        logEvent("approve_delay", address, null);
                        onSuccess();
                    }
                });
            }
        } else {
            return true;
        }

        return false;
    }
}
