/*
 * Runs member account flows end to end under Robolectric: sign-up, password reset, the
 * per-identity account limit, merging a guest into an id, logout and unregistering. They run
 * against the in-process PlatformServer, whose static tables are seeded before each flow starts.
 * Each test starts an SDK call from the host activity with a callback that collects outcomes in
 * results. It then opens the PPActivity the call launched, fills and submits its forms, dismisses
 * each dialog with OK, and delivers the screen's result back to the host. Outcomes are read by
 * position, so the order in which a test triggers callbacks fixes the indexes it asserts on.
 */
package com.brareno.member;

import static com.brareno.member.LoginScreens.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.PPActivity;
import com.brareno.PPSdk;
import com.brareno.R;
import com.brareno.SdkTests;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.member.fragment.PPPasswordResetFragment;
import com.brareno.member.fragment.login.PPLoginFragment;
import com.brareno.member.fragment.login.PPLoginTransformFragment;
import com.brareno.member.fragment.login.PPSignupFragment;
import com.brareno.member.fragment.login.PPUnregisterPmangFragment;
import com.brareno.member.fragment.transform.PPExceedAccountListFragment;
import com.brareno.member.fragment.transform.PPMergeTransformFragment;
import com.brareno.member.helper.PPCiHelper;
import com.brareno.member.model.PPAccount;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.util.PPUriUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPAccountTest {
    /**
     * Callback values in arrival order; indexes keep counting across all the steps of one test, so
     * a second login within a test is read at index 1.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Kept as PPAuthImpl because the tests call getLastLoginIds and setCertificationInfo on it.
     */
    private final PPAuthImpl auth = (PPAuthImpl) PPAuth.Factory.getInstance();
    private Activity host;

    @Before
    public void setUp() {
        host = LoginScreens.start();
    }

    /**
     * Accounts given the same ci belong to one identity, which is what the merge and limit checks
     * count. A null email makes a guest account with no password.
     */
    private static PlatformServer.Account certified(String email, String ci) {
        PlatformServer.Account account = PlatformServer.account(email, email == null ? null : "gostop123");
        PlatformServer.certs.put(account.memberId, ci);
        return account;
    }

    private String text(int message) {
        return host.getString(message);
    }

    /**
     * Waits until callback number index has arrived, then unwraps its PPAccount; the login result
     * is null when the check left the session alone.
     */
    private LoginResult accountLogin(int index) throws InterruptedException {
        SdkTests.waitFor(() -> results.size() > index);
        return ((PPAccount) results.get(index)).getLoginResult();
    }

    @Test
    public void signsUpFromTheWelcomeScreenAndLogsInWithTheNewId() throws Exception {
        // Seeds an existing id so the duplicate-id check later in this test has something to
        // collide with.
        PlatformServer.account("taken@example.com", "gostop123");
        PPSdk.Member().login(host, SdkTests.record(results));
        PPActivity screen = LoginScreens.open(host);
        LoginScreens.click(screen, R.id.pp_btn_pmang);

        // The login screen wants both fields.
        LoginScreens.submit(screen, "", "gostop123", null);
        // The blank email is reported before the password is looked at, and the blank password is
        // reported after a valid email.
        assertEquals(text(R.string.pp_login_blank_email), LoginScreens.dialog());
        LoginScreens.press(OK);
        LoginScreens.submit(screen, "new@example.com", "", null);
        assertEquals(text(R.string.pp_login_blank_password), LoginScreens.dialog());
        LoginScreens.press(OK);

        LoginScreens.click(screen, R.id.pp_tv_signup);
        assertTrue(LoginScreens.top(screen) instanceof PPSignupFragment);
        // Each row is email, password and confirmation, paired by index with messages: a malformed
        // email, a too-short password, a mismatched confirmation, and finally valid fields refused
        // only because the terms box is unchecked.
        String[][] refused = {{"new-at-example.com", "gostop123", "gostop123"}, {"new@example.com", "short1", "short1"},
                {"new@example.com", "gostop123", "gostop124"}, {"new@example.com", "gostop123", "gostop123"}};
        int[] messages = {R.string.pp_signup_email_wrong, R.string.pp_signup_pass_wrong_detail, R.string.pp_signup_pass_wrong,
                R.string.pp_pmang_eula_not_check_msg};
        for (int i = 0; i < refused.length; i++) {
            LoginScreens.submit(screen, refused[i][0], refused[i][1], refused[i][2]);
            assertEquals(text(messages[i]), LoginScreens.dialog());
            LoginScreens.press(OK);
        }
        ((CheckBox) screen.findViewById(R.id.pp_cb_pmang)).setChecked(true);
        LoginScreens.submit(screen, "taken@example.com", "gostop123", "gostop123");
        // This message comes back from the server verbatim, unlike the client-side checks, which
        // are compared against string resources.
        assertEquals("이미 사용 중인 아이디입니다.", LoginScreens.dialog());
        LoginScreens.press(OK);

        LoginScreens.submit(screen, "new@example.com", "gostop123", "gostop123");
        // Handing the screen's result to the host is what makes the login callback fire.
        LoginScreens.deliver(screen);
        SdkTests.waitFor(() -> results.size() == 1);
        LoginResult result = (LoginResult) results.get(0);
        assertEquals("new@example.com", result.getMember().getEmail());
        assertTrue(result.isNewbie());
        // Only the newest entry of the last-login ids is compared, so ids left over from earlier
        // logins don't affect the check.
        assertEquals(List.of("new@example.com"), auth.getLastLoginIds().subList(auth.getLastLoginIds().size() - 1, auth.getLastLoginIds().size()));
    }

    @Test
    public void resetsAPasswordOfTheIdentityThenLogsInWithIt() throws Exception {
        PlatformServer.Account pmang = certified("reset@example.com", "CI-R");
        LoginScreens.loginAs(certified("member@example.com", "CI-R"));
        PPSdk.Member().merge(host, SdkTests.record(results));
        PPActivity screen = LoginScreens.open(host);
        assertTrue(LoginScreens.top(screen) instanceof PPMergeTransformFragment);
        // The expected guide is formatted from the same resource with 1 and 3, so only the
        // rendered counts are under test.
        assertEquals(host.getString(R.string.pp_login_approve_exceeded_count_guide, 1, 3),
                ((TextView) screen.findViewById(R.id.pp_tv_approve_exceeded_guide)).getText().toString());

        ((TextView) screen.findViewById(R.id.pp_edit_auto)).setText("reset@example.com");
        // The id typed on the merge screen is carried into the reset screen's id field, as the
        // next assertion checks.
        LoginScreens.click(screen, R.id.pp_tv_reset_pw);
        assertTrue(LoginScreens.top(screen) instanceof PPPasswordResetFragment);
        assertEquals("reset@example.com", ((TextView) screen.findViewById(R.id.pp_edit_auto)).getText().toString());

        // The id must be picked; the new password must have the format and be confirmed.
        String[][] refused = {{"", "newpass22", "newpass22"}, {"reset@example.com", "newpass", "newpass"},
                {"reset@example.com", "newpass22", "newpass23"}};
        int[] messages = {R.string.pp_login_select_email, R.string.pp_signup_pass_wrong_detail, R.string.pp_reset_error_password_confirm};
        for (int i = 0; i < refused.length; i++) {
            LoginScreens.submit(screen, refused[i][0], refused[i][1], refused[i][2]);
            assertEquals(text(messages[i]), LoginScreens.dialog());
            LoginScreens.press(OK);
        }

        // The identity's token ran out meanwhile: the screen gets a new one ("107") and resets.
        PlatformServer.identityTokens.clear();
        LoginScreens.submit(screen, "reset@example.com", "newpass22", "newpass22");
        LoginScreens.deliver(screen);
        // The resulting login is the reset account, not the member logged in when the merge began.
        assertEquals(pmang.memberId, accountLogin(0).getMember().getMemberId());
        assertEquals(pmang.memberId, auth.getLoginMember().getMemberId());
    }

    @Test
    public void accountLimitOfTheIdentity() throws Exception {
        // Four accounts on CI-L; the list screen later shows three rows.
        PlatformServer.Account first = certified("limit1@example.com", "CI-L");
        PlatformServer.Account second = certified("limit2@example.com", "CI-L");
        certified("limit3@example.com", "CI-L");
        PlatformServer.Account fourth = certified("limit4@example.com", "CI-L");

        // Within the limit: nothing changes.
        LoginScreens.loginAs(first);
        // Within the limit the callback gets a PPAccount carrying no login result, and no alert
        // appears.
        PPCiHelper.checkAuthInfo(host, null, false, SdkTests.record(results));
        assertNull(accountLogin(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Over it: log out, pick one of the identity's accounts, log in with it.
        LoginScreens.loginAs(fourth);
        PPCiHelper.checkAuthInfo(host, null, false, SdkTests.record(results));
        // The exceeded message and the pick-another-id message are shown joined in a single
        // dialog.
        assertEquals(text(R.string.pp_auth_member_exceeded) + text(R.string.pp_auth_another_member), LoginScreens.dialog());
        LoginScreens.press(OK);
        PPActivity screen = LoginScreens.open(host);
        // The member is already logged out by the time the account list is shown.
        assertFalse(auth.isLogin());
        assertTrue(LoginScreens.top(screen) instanceof PPExceedAccountListFragment);
        LinearLayout rows = screen.findViewById(R.id.pp_ll_account_list);
        assertEquals(3, rows.getChildCount());
        // The row at index 1 is limit2, as the guide checked below shows.
        rows.getChildAt(1).performClick();
        LoginScreens.click(screen, R.id.pp_btn_login);
        assertEquals(host.getString(R.string.pp_exceed_pmang_guide, "limit2@example.com"), LoginScreens.dialog());
        LoginScreens.press(OK);
        assertTrue(LoginScreens.top(screen) instanceof PPLoginFragment);
        assertEquals("limit2@example.com", ((TextView) screen.findViewById(R.id.pp_edit_auto)).getText().toString());
        // A null email leaves the prefilled limit2 id as it is, so only the password is typed.
        LoginScreens.submit(screen, null, "gostop123", null);
        LoginScreens.deliver(screen);
        // Index 1, because index 0 holds the in-limit check's result.
        assertEquals(second.memberId, accountLogin(1).getMember().getMemberId());

        // A guest over the limit only hears why.
        LoginScreens.loginAs(certified(null, "CI-L"));
        PPCiHelper.checkAuthInfo(host, null, false, SdkTests.record(results));
        assertEquals(text(R.string.pp_login_approve_exceeded_login), LoginScreens.dialog());
        LoginScreens.press(OK);
        // The third callback of this test, after the in-limit and over-limit checks, carries a
        // PPException with code -1.
        SdkTests.waitFor(() -> results.size() == 3);
        assertEquals(-1, ((com.brareno.base.exception.PPException) results.get(2)).getCode());
    }

    @Test
    public void mergesAGuestIntoAPmangIdAfterItsCertification() throws Exception {
        PlatformServer.Account existing = PlatformServer.account("merge@example.com", "gostop123");
        PlatformServer.Account guest = PlatformServer.account(null, null);
        // The guest's access token is needed below to fetch the certification page.
        LoginResult guestLogin = LoginScreens.loginAs(guest);

        // No certification yet: it comes first; no id on the identity: log in to one, which the guest becomes.
        PPSdk.Member().merge(host, SdkTests.record(results));
        PPActivity cert = LoginScreens.open(host);
        // Fetches the adult-auth start page as the guest and follows its 휴대폰 인증 link inside the
        // certification screen, which completes certification before the login screen opens.
        String page = SdkTests.fetch(PPUriUtil.makeApiUrl("/auth/adult_auth_step0"), "access_token=" + guestLogin.getAccessToken());
        SdkTests.follow(cert, SdkTests.link(page, "휴대폰 인증"));
        LoginScreens.deliver(cert);
        PPActivity screen = LoginScreens.open(host);
        assertTrue(LoginScreens.top(screen) instanceof PPLoginTransformFragment);
        LoginScreens.submit(screen, "merge@example.com", "gostop123", null);
        LoginScreens.deliver(screen);
        assertEquals(existing.memberId, accountLogin(0).getMember().getMemberId());
        // The guest account is removed on the server once it has merged into the existing id.
        assertTrue(guest.removed);

        // Ids on the identity, under the limit: the guest signs up and keeps its member number.
        certified("merge2@example.com", "CI-G");
        PlatformServer.Account guest2 = certified(null, "CI-G");
        LoginScreens.loginAs(guest2);
        PPSdk.Member().merge(host, SdkTests.record(results));
        screen = LoginScreens.open(host);
        assertTrue(LoginScreens.top(screen) instanceof PPSignupFragment);
        ((CheckBox) screen.findViewById(R.id.pp_cb_pmang)).setChecked(true);
        LoginScreens.submit(screen, "guest2@example.com", "gostop123", "gostop123");
        LoginScreens.deliver(screen);
        LoginResult merged = accountLogin(1);
        // The new id keeps the guest's member number and is no longer anonymous.
        assertEquals(guest2.memberId, merged.getMember().getMemberId());
        assertEquals(YN.N, merged.getMember().getAnonymousYn());
    }

    @Test
    public void logsOutAndUnregisters() throws Exception {
        PlatformServer.Account account = PlatformServer.account("bye@example.com", "gostop123");
        LoginResult login = LoginScreens.loginAs(account);
        // Set so that logout clearing the certification info can be observed.
        auth.setCertificationInfo("CI-B");
        PPSdk.Member().logout(host, SdkTests.record(results));
        SdkTests.waitFor(() -> results.size() == 1);
        assertEquals(true, results.get(0));
        assertFalse(auth.isLogin());
        assertNull(auth.getCertificationInfo());
        // The server session for the old token is gone, so that token can't log in again.
        assertFalse(PlatformServer.sessions.containsKey(login.getAccessToken()));
        PPSdk.Member().autoLogin(host, SdkTests.record(results));
        // Auto-login after logout fails with the server's result code "102".
        assertEquals("102", ((PPApiException) results.get(1)).getResultCode());

        // Unregister, as the dashboard opens it: confirmed, then logged out.
        LoginScreens.loginAs(account);
        // Opens the unregister fragment directly through the "content" extra, using the registered
        // callback's id as the request code.
        host.startActivityForResult(new Intent(host, PPActivity.class).putExtra("content", PPUnregisterPmangFragment.class.getName()),
                PPCallbackManager.registerCallback(SdkTests.record(results)));
        PPActivity screen = LoginScreens.open(host);
        LoginScreens.click(screen, R.id.pp_btn_unregister);
        assertEquals(text(R.string.pp_unregister_confirm_guide), LoginScreens.dialog());
        LoginScreens.press(OK);
        LoginScreens.deliver(screen);
        // Index 2 follows the logout's true and the failed auto-login.
        assertEquals(true, results.get(2));
        assertTrue(account.removed);
        assertFalse(auth.isLogin());
    }
}
