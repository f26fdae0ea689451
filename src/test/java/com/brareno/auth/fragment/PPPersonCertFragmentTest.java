/*
 * Drives the person-certification screen end to end. open calls openPersonCert, builds
 * PPSingleTaskActivity from the intent the host would start, and checks that PPPersonCertFragment
 * is on top. follow hands a page link to the screen's web view client. deliver passes the finished
 * screen's result to PPCallbackManager with the request code open saved, so deliver must follow
 * open for the same screen. Certification pages come from PlatformServer through SdkTests.fetch.
 */
package com.brareno.auth.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.brareno.PPSdk;
import com.brareno.PPSingleTaskActivity;
import com.brareno.R;
import com.brareno.SdkTests;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.eventLogger.model.EventName;
import com.brareno.eventLogger.model.NeoEventResult;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.util.PPUriUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPPersonCertFragmentTest {
    private final PPAuthImpl auth = (PPAuthImpl) PPAuth.Factory.getInstance();
    private final List<Object> results = new ArrayList<>();
    private Activity host;
    private LoginResult login;
    /**
     * Set by open and read by deliver; each new open overwrites it.
     */
    private int requestCode;

    @Before
    public void setUp() {
        SdkTests.start();
        login = SdkTests.login(3001);
        // Clearing stored certification info lets assertions see only what this test stores.
        auth.setCertificationInfo(null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens the certification screen the way Auth().openPersonCert does, as its host would. */
    private ActivityController<PPSingleTaskActivity> open() {
        PPSdk.Auth().openPersonCert(host, "evt-7", new PPCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                results.add("success");
            }

            @Override
            public void onFail(PPException e) {
                results.add(e);
            }
        });
        // The host only records the start, so the test builds the screen itself from the recorded
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        assertEquals(PPSingleTaskActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<PPSingleTaskActivity> controller = Robolectric.buildActivity(PPSingleTaskActivity.class, started.intent).setup();
        // Idling runs the pending fragment transaction before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("PP_STACK") instanceof PPPersonCertFragment);
        return controller;
    }

    /** Hands the screen's result to the callback, as the host's onActivityResult does. */
    private void deliver(Activity screen) {
        // The screen must have finished itself after the link was handled.
        assertTrue(screen.isFinishing());
        // onActivityResult returns true only if the request code matches a pending callback.
        assertTrue(PPCallbackManager.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent()));
    }

    private String certPage() throws Exception {
        // Posts the member's access token and returns the HTML holding the certification links.
        return SdkTests.fetch(PPUriUtil.makeApiUrl("/auth/adult_auth_step0"), "access_token=" + login.getAccessToken());
    }

    @Test
    public void certifiesOnThePageStoresCertInfoAndMarksAdult() throws Exception {
        List<NeoEventResult> events = new ArrayList<>();
        PPSdk.setOnEventLoggerListener(new PPCallback<NeoEventResult>() {
            @Override
            public void onSuccess(NeoEventResult result) {
                events.add(result);
            }
        });
        Activity screen = open().get();

        // Following a certification link makes the screen handle it and finish with a result.
        assertTrue(SdkTests.follow(screen, SdkTests.link(certPage(), "휴대폰 인증")));
        deliver(screen);

        assertEquals(List.of("success"), results);
        // The stored certification info equals what the server recorded for member 3001.
        assertEquals(PlatformServer.certs.get(3001L), auth.getCertificationInfo());
        // The login result is updated in place: the adult flag becomes Y, regYn stays N and ciYn
        // becomes Y.
        assertEquals(YN.Y, auth.getLoginMember().getAdultAuthYn());
        assertEquals(YN.N, login.getPersonCert().getRegYn());
        assertEquals(YN.Y, login.getPersonCert().getCiYn());
        // Event logger callbacks are posted to the main looper, so idling delivers them before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EventName.CUSTOM, events.get(0).getEventName());
        assertEquals("evt-7", events.get(0).getParams().get("event_code"));
        assertTrue(events.stream().anyMatch(e -> "success".equals(e.getParams().get("action"))));
        PPSdk.setOnEventLoggerListener(null);
    }

    @Test
    public void appReturnLinkIsVerifiedWithTheServer() throws Exception {
        String appLink = SdkTests.link(certPage(), "인증 앱으로 인증");
        // The param is read from the query part, before the '#' fragment.
        String param = PPUriUtil.parseUrlParams(appLink.substring(0, appLink.indexOf('#'))).get("param");
        ActivityController<PPSingleTaskActivity> controller = open();

        // The certification app returns through the VIEW link; the screen posts it for verifying.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.tortara.games.newmatgo://personcert?result=OK&param=" + param)));
        // Pausing and resuming lets the screen act on the VIEW intent handed to it just before.
        controller.pause().resume();
        String verified = SdkTests.fetch(PPUriUtil.makeApiUrl("/adult_auth/app/certification/verify"),
                "access_token=" + login.getAccessToken() + "&param=" + param);
        // The verify page's link closes the screen with the verified result.
        assertTrue(SdkTests.follow(controller.get(), SdkTests.link(verified, "확인")));
        deliver(controller.get());
        assertEquals(List.of("success"), results);

        // A param the server never issued is refused.
        String refused = SdkTests.fetch(PPUriUtil.makeApiUrl("/adult_auth/app/certification/verify"),
                "access_token=" + login.getAccessToken() + "&param=" + param);
        // The same param was already verified once, so this second verify page yields a failure
        // with result message "invalid_param".
        Activity screen = open().get();
        SdkTests.follow(screen, SdkTests.link(refused, "확인"));
        deliver(screen);
        assertEquals("invalid_param", ((PPApiException) results.get(1)).getResultMsg());
    }

    @Test
    public void closeLinkResultsAndCancel() throws Exception {
        // Cancel on the page fails the call.
        Activity screen = open().get();
        // The cancel link finishes the screen with an API failure whose result message is
        // "cancel".
        SdkTests.follow(screen, SdkTests.link(certPage(), "취소"));
        deliver(screen);
        assertEquals("cancel", ((PPApiException) results.get(0)).getResultMsg());

        // "OK" with an error is no success, and stores nothing.
        screen = open().get();
        // result=OK with an error still fails with that error, and the certinfo in the link is not
        // stored.
        SdkTests.follow(screen, "brareno://closeview?close=true&result=OK&error=late&certinfo=CIX");
        deliver(screen);
        assertEquals("late", ((PPApiException) results.get(1)).getResultMsg());
        assertEquals(null, auth.getCertificationInfo());

        // A certification limit fails without ending the app.
        screen = open().get();
        SdkTests.follow(screen, "brareno://closeview?close=true&result=ERR&error=cert_limit");
        // cert_limit sets the appKill extra to false; the true default would show if the extra
        // were absent.
        assertFalse(screen.getIntent().getBooleanExtra("appKill", true));
        deliver(screen);
        assertEquals("cert_limit", ((PPApiException) results.get(2)).getResultMsg());

        // "dismiss" goes back to the start of the page, and a link without "close" is no result.
        screen = open().get();
        // A dismiss error finishes nothing, and a link without close=true is not a result, so the
        // screen stays open and no fourth result is added.
        SdkTests.follow(screen, "brareno://closeview?close=true&result=ERR&error=dismiss");
        SdkTests.follow(screen, "brareno://closeview?result=OK&certinfo=CIY");
        assertFalse(screen.isFinishing());
        assertEquals(3, results.size());
    }
}
