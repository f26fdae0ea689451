/*
 * Drives the member login flow end to end under Robolectric, against the PlatformServer double.
 * The SDK's login call starts PPActivity screens for result from the host activity. The test
 * clicks, submits and delivers those screens through LoginScreens and then asserts on what reaches
 * the callbacks. Every callback built by SdkTests.record adds to the one results list, so tests
 * wait on its size and read entries by position, and the order of calls within a test matters. The
 * cases cover the id login with its policy and post-login steps, auto-login preconditions, an
 * outside session, a refused token, a network failure, the certification rules, and a guest merge
 * through the PPImpl core.
 */
package com.brareno.member;

import static com.brareno.member.LoginScreens.NO;
import static com.brareno.member.LoginScreens.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.brareno.PPActivity;
import com.brareno.PPSdk;
import com.brareno.R;
import com.brareno.SdkTests;
import com.brareno.auth.PPAuth;
import com.brareno.auth.fragment.PPPersonCertFragment;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.util.PPDateUtil;
import com.brareno.eula.PPEula;
import com.brareno.external.PPExternalConfig;
import com.brareno.member.fragment.login.PPLoginFragment;
import com.brareno.member.fragment.welcome.PPLoginWelcomeFragment;
import com.brareno.member.helper.PPLoginHelper;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.network.model.PPApiServer;
import com.brareno.network.util.PPUriUtil;
import com.brareno.purchase.PPPurchaseConfig;
import com.brareno.ui.PPImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPLoginTest {
    /**
     * Holds every outcome passed to a callback from SdkTests.record, in arrival order; tests index
     * into it, so adding a recorded call in the middle of a test shifts every later index.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Cast to the implementation so tests can read isLogin and the access token and set the
     * instance logout flag directly.
     */
    private final PPAuthImpl auth = (PPAuthImpl) PPAuth.Factory.getInstance();
    private Activity host;

    @Before
    public void setUp() {
        // Each test gets a fresh host; every login screen is an activity started from it and
        // picked up with LoginScreens.open.
        host = LoginScreens.start();
    }

    @Test
    public void logsInWithPmangIdThroughTheScreensAndPostLoginSteps() throws Exception {
        PlatformServer.Account account = PlatformServer.account("matgo1@example.com", "gostop123");
        // Queues one local push on the server so the first login's local-push request has
        // something to cache; it is cleared at the end of the test.
        PlatformServer.localPushes.add(Map.of("pushId", 71, "interval", 3_600_000, "message", "오늘의 판이 기다립니다"));
        // With the policy not agreed, the login shows the publisher policy screen after the
        // password step.
        PPEula.Factory.getInstance().setAgreeAllPolicy(false);
        // The cached retry flag and the listener make the login also report unfinished purchases,
        // which is why two results are awaited below.
        PPDataCacheManager.putBoolean(PPPurchaseConfig.RETRY_UNFINISHED_PURCHASE_ON_LOGIN, true);
        PPSdk.setOnRetryPurchaseListener(SdkTests.record(results));

        // The login runs asynchronously; its first screen is the activity it starts for result
        // from host.
        PPSdk.Member().login(host, SdkTests.record(results));
        PPActivity screen = LoginScreens.open(host);
        assertTrue(LoginScreens.top(screen) instanceof PPLoginWelcomeFragment);
        // The pmang button moves the welcome screen to the id and password form.
        LoginScreens.click(screen, R.id.pp_btn_pmang);
        assertTrue(LoginScreens.top(screen) instanceof PPLoginFragment);

        // A wrong password shows the server's error and stays on the screen.
        LoginScreens.submit(screen, "matgo1@example.com", "wrong1234", null);
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", LoginScreens.dialog());
        LoginScreens.press(OK);
        assertFalse(screen.isFinishing());

        // The right password this time; deliver hands the screen's result back to host so the
        // login continues to its next step.
        LoginScreens.submit(screen, "matgo1@example.com", "gostop123", null);
        LoginScreens.deliver(screen);

        // Then the publisher policy, agreed with advertising.
        PPActivity policy = LoginScreens.open(host);
        // Fetches the policy page from the API server, finds the all-agree link with that exact
        // text and follows it inside the policy screen.
        SdkTests.follow(policy, SdkTests.link(SdkTests.fetch(PPUriUtil.makeApiUrl("/eula/publisher_policy"), null), "모두 동의 (광고 수신 포함)"));
        LoginScreens.deliver(policy);
        SdkTests.waitFor(() -> results.size() == 2);

        // The login and the retry report can arrive in either order, so the login is found by
        // type, not by index.
        LoginResult result = (LoginResult) results.stream().filter(r -> r instanceof LoginResult).findFirst().get();
        assertEquals(account.memberId, result.getMember().getMemberId());
        assertTrue(result.isNewbie());
        assertTrue(auth.isLogin());
        // The other of the first two entries is the retry report, an empty list: with the login at
        // index 0 this reads index 1, otherwise index 0.
        assertEquals(List.of(), results.get(results.indexOf(result) == 0 ? 1 : 0));
        // The post-login steps registered a push token for the member on the server and showed a
        // toast with the member number.
        assertTrue(PlatformServer.pushTokens.containsKey(account.memberId));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("회원번호 " + account.memberId));
        // The first login's local pushes come from their own request, alongside the login's end.
        SdkTests.waitFor(() -> PPDataCacheManager.getString("pp_local_push", "").contains("오늘의 판이 기다립니다"));
        assertTrue(PPDataCacheManager.getString("pp_local_push", "").contains("오늘의 판이 기다립니다"));

        // The device is now known: the next login is silent.
        PPSdk.Member().login(host, SdkTests.record(results));
        // Two more entries arrive and the new login is at index 3; no activity was started for
        // result, so no screen was shown.
        SdkTests.waitFor(() -> results.size() == 4);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertEquals(account.memberId, ((LoginResult) results.get(3)).getMember().getMemberId());
        // PlatformServer and PPSdk keep these as statics, so the push and the listener set above
        // are undone before the next test.
        PlatformServer.localPushes.clear();
        PPSdk.setOnRetryPurchaseListener(null);
    }

    @Test
    public void autoLoginNeedsAStoredLoginOnAUsedDeviceWithThePolicyAgreed() throws Exception {
        PlatformServer.Account account = PlatformServer.account("matgo2@example.com", "gostop123");
        // loginAs logs the account in beforehand, leaving the stored login that autoLogin needs.
        LoginScreens.loginAs(account);
        PPSdk.Member().autoLogin(host, SdkTests.record(results));
        SdkTests.waitFor(() -> results.size() == 1);
        assertEquals(account.memberId, ((LoginResult) results.get(0)).getMember().getMemberId());
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        // A new device, a logout, an unagreed policy: each fails at once with AUTH_MEMBER.
        PPLoginHelper.setDeviceUsed(false);
        // Each precondition is broken for one call and restored before the next, so every failing
        // call breaks only one of them.
        PPSdk.Member().autoLogin(host, SdkTests.record(results));
        PPLoginHelper.setDeviceUsed(true);
        auth.setInstanceLogout(true);
        PPSdk.Member().autoLogin(host, SdkTests.record(results));
        auth.setInstanceLogout(false);
        PPEula.Factory.getInstance().setAgreeAllPolicy(false);
        PPSdk.Member().autoLogin(host, SdkTests.record(results));
        // The count is checked with no wait, so each of the three failures has already been
        // delivered when its autoLogin call returns.
        assertEquals(4, results.size());
        for (Object failure : results.subList(1, 4)) {
            assertEquals("102", ((PPApiException) failure).getResultCode());
        }
    }

    @Test
    public void withAnOutsideSessionTheLoginIsAnAutoLoginWithoutTheLoginScreen() throws Exception {
        PlatformServer.Account account = PlatformServer.account("matgo5@example.com", "gostop123");
        LoginScreens.loginAs(account);
        // An outside session id makes login go the auto-login way; the finally block applies a new
        // config with the id replaced, even when the wait fails.
        new PPExternalConfig.Builder().setSessionId("outside-5").build().apply();
        try {
            PPSdk.Member().login(host, SdkTests.record(results));
            SdkTests.waitFor(() -> results.size() == 1);
        } finally {
            new PPExternalConfig.Builder().setSessionId("").build().apply();
        }
        assertEquals(account.memberId, ((LoginResult) results.get(0)).getMember().getMemberId());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void aRefusedTokenReopensTheLoginOtherFailuresEndAfterTheirDialog() throws Exception {
        LoginScreens.loginAs(PlatformServer.account("matgo3@example.com", "gostop123"));
        // Dropping the server's session makes the stored access token refused, so the login falls
        // back to the welcome screen.
        PlatformServer.sessions.remove(auth.getAccessToken());
        PPSdk.Member().login(host, SdkTests.record(results));
        assertTrue(LoginScreens.top(LoginScreens.open(host)) instanceof PPLoginWelcomeFragment);

        // An unreachable server: its dialog, then the failure.
        PPLoginHelper.setDeviceUsed(false);
        // With the device not marked as used and DEV pointed at an address with no listener, the
        // next login fails in transport.
        PPApiServer.DEV.setAddress("127.0.0.1:1");
        PPSdk.Member().login(host, SdkTests.record(results));
        assertEquals(host.getString(R.string.pp_network_error), LoginScreens.dialog());
        LoginScreens.press(OK);
        SdkTests.start();
        // The refused-token login is still waiting on its welcome screen and has reported nothing,
        // so the network failure is entry 0.
        assertTrue(results.get(0) instanceof PPNetworkException);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void certificationRulesAfterTheLogin() throws Exception {
        PlatformServer.Account account = PlatformServer.account("matgo4@example.com", "gostop123");

        // First registration: the certification opens as a must, on the welcome screen.
        account.personCert.putAll(Map.of("regYn", "Y", "regNextYn", "N"));
        // putAll changes the certification flags the server reports for the account, so each later
        // loginAs sees the new rules.
        LoginResult login = LoginScreens.loginAs(account);
        // The post-login steps run directly on a login made by loginAs; idling the main looper for
        // a second lets any posted step start its screen.
        PPLoginHelper.loginMemberPostFlow(host, login, SdkTests.record(results));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PPActivity screen = LoginScreens.open(host);
        // The certification screen gets its state, and whether it is a must, from the bundle extra
        // of its intent.
        assertEquals("reg", screen.getIntent().getBundleExtra("bundle").getString("certState"));
        assertTrue(screen.getIntent().getBundleExtra("bundle").getBoolean("certIsMust"));
        assertTrue(LoginScreens.top(screen) instanceof PPPersonCertFragment);
        // The certification page is fetched with the login's access token, and its named link is
        // followed inside the screen.
        String page = SdkTests.fetch(PPUriUtil.makeApiUrl("/auth/adult_auth_step0"), "access_token=" + login.getAccessToken());
        SdkTests.follow(screen, SdkTests.link(page, "휴대폰 인증"));
        LoginScreens.deliver(screen);
        SdkTests.waitFor(() -> results.size() == 1);
        // Completing certification passes on the same LoginResult object, which now reports regYn
        // as N.
        assertEquals(login, results.get(0));
        assertEquals(YN.N, login.getPersonCert().getRegYn());

        // Forced: "cert", a must.
        account.personCert.putAll(Map.of("regYn", "Y", "regNextYn", "Y", "forceYn", "Y"));
        // The certificate stored by the first case is removed on the server, so the account is
        // uncertified again.
        PlatformServer.certs.remove(account.memberId);
        PPLoginHelper.loginMemberPostFlow(host, LoginScreens.loginAs(account), SdkTests.record(results));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen = LoginScreens.open(host);
        assertEquals("cert", screen.getIntent().getBundleExtra("bundle").getString("certState"));
        assertTrue(screen.getIntent().getBundleExtra("bundle").getBoolean("certIsMust"));

        // Days left: a prompt with the date (and the reward); "later" keeps the login.
        account.personCert.putAll(Map.of("forceYn", "N", "remainDay", 5, "rewardYn", "Y"));
        login = LoginScreens.loginAs(account);
        PPLoginHelper.loginMemberPostFlow(host, login, SdkTests.record(results));
        String prompt = LoginScreens.dialog();
        // With remainDay 5 and rewardYn Y, the prompt starts with the date getDateKor formats for
        // five days ahead and ends with the reward comment.
        assertTrue(prompt.startsWith(PPDateUtil.getDateKor(host, PPDateUtil.getNextNDay(5))));
        assertTrue(prompt.endsWith(host.getString(R.string.pp_person_cert_remain_reward_comment)));
        // NO is the later choice; the login passes on unchanged as the second result.
        LoginScreens.press(NO);
        assertEquals(login, results.get(1));

        // No days left: certify or use another id; another id logs out and opens the login again.
        account.personCert.put("remainDay", 0);
        // With remainDay 0 there is no later choice, only certifying or using another id.
        PPLoginHelper.loginMemberPostFlow(host, LoginScreens.loginAs(account), SdkTests.record(results));
        assertEquals(host.getString(R.string.pp_person_cert_popup_up_comment), LoginScreens.dialog());
        // NO picks another id: the member is logged out and a login screen is started for result,
        // and that screen is the welcome screen.
        LoginScreens.press(NO);
        SdkTests.waitFor(() -> !auth.isLogin() && shadowOf(host).peekNextStartedActivityForResult() != null);
        assertTrue(LoginScreens.top(LoginScreens.open(host)) instanceof PPLoginWelcomeFragment);
    }

    @Test
    public void withTheGameStartedAGuestMergesAndTheNextLoginOffersItsId() throws Exception {
        // The game starts the facade: its older core holds each login too.
        PPImpl.initialize(host.getApplicationContext(), new Handler(Looper.getMainLooper()));
        PlatformServer.Account pmang = PlatformServer.account("facade@example.com", "gostop123");
        // An account made without an id or password is the guest; it gets a certificate entry on
        // the server before the merge.
        PlatformServer.Account guest = PlatformServer.account(null, null);
        PlatformServer.certs.put(guest.memberId, "CI-F1");
        LoginScreens.loginAs(guest);
        // The merge runs through the PPImpl core, whose callback reports that core's own
        // LoginResult type, hence the fully qualified cast below.
        PPImpl.getInstanceIfValid().openMergeToPmangID(host, SdkTests.record(results));
        PPActivity screen = LoginScreens.open(host);
        LoginScreens.submit(screen, "facade@example.com", "gostop123", null);
        LoginScreens.deliver(screen);
        SdkTests.waitFor(() -> results.size() == 1);
        assertEquals(pmang.memberId, ((com.brareno.core.internal.model.LoginResult) results.get(0)).getMember().getMemberId());

        auth.logout();
        PPSdk.Member().login(host, SdkTests.record(results));
        screen = LoginScreens.open(host);
        // After logout the id form fills the pp_edit_auto field with the id of the account the
        // guest was merged into.
        LoginScreens.click(screen, R.id.pp_btn_pmang);
        assertEquals("facade@example.com", ((TextView) screen.findViewById(R.id.pp_edit_auto)).getText().toString());
    }
}
