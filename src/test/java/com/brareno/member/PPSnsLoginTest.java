/*
 * Tests social login, chiefly Google, against the PlatformServer and GoogleSignIn doubles, from
 * the member welcome screen and through the PPGlobal entry points. A test first puts a Google
 * account on the device with googleAccount, then starts a login, then runs the sign-in screen with
 * signInWithGoogle. Recorded results from every callback pile up in results and are read by index
 * through login. The cases cover registering and logging in again, an e-mail the platform already
 * knows, a guest taking over or being merged, unregistered, blocked and cancelled sign-ins, client
 * id checks, providers with no sign-in screen, and the guest, member-choice, token, auto-login and
 * revoke calls.
 */
package com.brareno.member;

import static com.brareno.member.LoginScreens.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brareno.PPActivity;
import com.brareno.PPSdk;
import com.brareno.R;
import com.brareno.SdkTests;
import com.brareno.auth.PPAuth;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.exception.PPCancelException;
import com.brareno.global.PPGlobal;
import com.brareno.member.fragment.PPMergeConfirmFragment;
import com.brareno.member.fragment.login.PPLoginSnsDupFragment;
import com.brareno.member.fragment.welcome.PPLoginWelcomeFragment;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.sns.exception.PPSnsException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import googlesignin.GoogleSignIn;
import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPSnsLoginTest {
    /**
     * Every recorded callback appends here in order; login(index) and the size waits depend on
     * that order.
     */
    private final List<Object> results = new ArrayList<>();
    private Activity host;

    @Before
    public void setUp() {
        host = LoginScreens.start();
        // The server sessions and device Google accounts are static on the doubles, so they are
        // emptied before each test to keep earlier logins out of it.
        PlatformServer.sessions.clear();
        GoogleSignIn.accounts.clear();
    }

    /** A Google account on the device, the one "Sign in with Google" offers. */
    private static String googleAccount(String email) {
        // Put at the front, ahead of any account added earlier; the e-mail is returned so the call
        // can sit inside PlatformServer.account.
        GoogleSignIn.accounts.add(0, new GoogleSignIn.Account(email, "Player"));
        return email;
    }

    /** The Google sign-in screen the caller opened, run to its end and handed back. */
    private static void signInWithGoogle(Activity caller) throws Exception {
        PPActivity google = LoginScreens.open(caller);
        LoginScreens.deliver(google);
    }

    private LoginResult login(int index) throws InterruptedException {
        // Waits until the entry exists and then casts it, so a failure or a non-login entry at
        // that index fails the test with a ClassCastException.
        SdkTests.waitFor(() -> results.size() > index);
        return (LoginResult) results.get(index);
    }

    /** The welcome screen on its own (a PPActivity), as the login opens it. */
    private static PPActivity welcome() {
        // Built directly with the welcome fragment as its content, not started from host, so its
        // outcome is read from the activity's result intent instead of from a callback.
        return Robolectric.buildActivity(PPActivity.class, new Intent(RuntimeEnvironment.getApplication(), PPActivity.class)
                .putExtra(PPActivity.CONTENT, PPLoginWelcomeFragment.class.getName())).setup().get();
    }

    @Test
    public void googleLoginFromTheWelcomeScreenRegistersThenLogsIn() throws Exception {
        googleAccount("welcome.g@gmail.com");
        PPSdk.Member().login(host, SdkTests.record(results));
        PPActivity screen = LoginScreens.open(host);
        // The Google button starts the sign-in screen from the welcome screen; that screen is
        // delivered first, then the welcome screen is delivered to host, which completes the login
        // callback.
        LoginScreens.click(screen, R.id.pp_btn_google);
        signInWithGoogle(screen);
        LoginScreens.deliver(screen);
        LoginResult first = login(0);
        assertEquals("GOOGLE", first.getMember().getRegPath());
        assertEquals("welcome.g@gmail.com", first.getMember().getEmail());
        assertTrue(first.isNewbie());

        // Logged out, the same Google user logs in to the same account.
        PPSdk.Member().logout(host, SdkTests.record(results));
        // Logout's callback is entry 1; waiting for it keeps the next login at index 2.
        SdkTests.waitFor(() -> results.size() == 2);
        PPSdk.Member().login(host, SdkTests.record(results));
        screen = LoginScreens.open(host);
        LoginScreens.click(screen, R.id.pp_btn_google);
        signInWithGoogle(screen);
        LoginScreens.deliver(screen);
        assertEquals(first.getMember().getMemberId(), login(2).getMember().getMemberId());
        // The same Google user gets the same member id back, and the account is no longer new.
        assertFalse(login(2).isNewbie());
    }

    @Test
    public void aKnownEmailAsksThenLinksTheGoogleSignInToThatAccountOrRegistersAnother() throws Exception {
        // The device's Google e-mail is already the id of a pmang account that has a password.
        PlatformServer.Account pmang = PlatformServer.account(googleAccount("dup.g@gmail.com"), "gostop123");
        PPActivity screen = welcome();
        LoginScreens.click(screen, R.id.pp_btn_google);
        signInWithGoogle(screen);
        // A known e-mail shows the duplication dialog; OK picks linking and opens the
        // duplicate-login fragment.
        assertEquals(screen.getString(R.string.pp_login_sns_register_duplication), LoginScreens.dialog());
        LoginScreens.press(OK);
        assertTrue(LoginScreens.top(screen) instanceof PPLoginSnsDupFragment);
        // The id is the Google user's: its field is disabled, without the delete icon.
        View id = screen.findViewById(R.id.pp_edit_id);
        assertFalse(id.isEnabled());
        assertEquals(View.GONE, id.findViewById(R.id.pp_iv_delete).getVisibility());
        // Only the password is entered, since the id field holds the Google e-mail and cannot be
        // edited.
        LoginScreens.submit(screen, null, "gostop123", null);
        SdkTests.waitFor(screen::isFinishing);
        // The standalone screen returns the linked login as the value extra of its result intent.
        LoginResult linked = (LoginResult) shadowOf(screen).getResultIntent().getSerializableExtra("value");
        assertEquals(pmang.memberId, linked.getMember().getMemberId());

        // The Google sign-in now logs in to the pmang account.
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        assertEquals(pmang.memberId, login(0).getMember().getMemberId());

        // Another Google user with a known e-mail who chooses to register gets an account of its own.
        PlatformServer.Account other = PlatformServer.account(googleAccount("dup2.g@gmail.com"), "gostop123");
        PPGlobal.logout(host, SdkTests.record(results));
        SdkTests.waitFor(() -> results.size() == 2);
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        // The duplication dialog appears again; its text is not checked, and NO picks registering
        // a new account.
        LoginScreens.dialog();
        LoginScreens.press(LoginScreens.NO);
        LoginResult registered = login(2);
        // The new account has its own member id but keeps the Google e-mail.
        assertNotEquals(other.memberId, registered.getMember().getMemberId());
        assertEquals("dup2.g@gmail.com", registered.getMember().getEmail());
    }

    @Test
    public void aGuestTakesTheGoogleSignInOrIsMergedIntoTheGoogleAccount() throws Exception {
        // A guest signing in with a new Google user becomes that account (setsso).
        PPGlobal.loginByGuest(host, SdkTests.record(results));
        // The guest login returns at once through the callback, with no screen.
        long guest = login(0).getMember().getMemberId();
        assertTrue(PPGlobal.isAvailableGuestLogin());
        googleAccount("sso.g@gmail.com");
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        assertEquals(guest, login(1).getMember().getMemberId());
        // After the takeover the account is no longer anonymous, and guest login is no longer
        // offered.
        assertEquals(YN.N, login(1).getMember().getAnonymousYn());
        assertFalse(PPGlobal.isAvailableGuestLogin());

        // A new guest signing in with that Google user is merged into it once the member confirms.
        PPGlobal.logout(host, SdkTests.record(results));
        // Logout is entry 2, so the new guest's login lands at index 3.
        SdkTests.waitFor(() -> results.size() == 3);
        PPGlobal.loginByGuest(host, SdkTests.record(results));
        long newGuest = login(3).getMember().getMemberId();
        // The second case goes through a standalone welcome screen so the merge confirm fragment
        // can be reached and its button clicked.
        PPActivity screen = welcome();
        LoginScreens.click(screen, R.id.pp_btn_google);
        signInWithGoogle(screen);
        SdkTests.waitFor(() -> LoginScreens.top(screen) instanceof PPMergeConfirmFragment);
        assertTrue(LoginScreens.top(screen) instanceof PPMergeConfirmFragment);
        LoginScreens.click(screen, R.id.pp_btn_confirm);
        SdkTests.waitFor(screen::isFinishing);
        // The merged login is the first guest's account, now the Google one, and the server marks
        // the new guest's account as removed.
        assertEquals(guest, ((LoginResult) shadowOf(screen).getResultIntent().getSerializableExtra("value")).getMember().getMemberId());
        assertTrue(PlatformServer.accounts.get(newGuest).removed);
    }

    @Test
    public void unregisteredBlockedAndCancelledSignInsRouteAsTheCodeSays() throws Exception {
        googleAccount("gone.g@gmail.com");
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        long member = login(0).getMember().getMemberId();

        // Unregistered: the next sign-in offers to take it back; taken back, the login is to be
        // done again.
        PPGlobal.unregister(SdkTests.record(results));
        SdkTests.waitFor(() -> results.size() == 2);
        assertFalse(PPAuth.Factory.getInstance().isLogin());
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        LoginScreens.dialog();
        // OK takes the account back, but this attempt ends with PPCancelException at index 2, so a
        // fresh login is needed; the server no longer marks the account as removed.
        LoginScreens.press(OK);
        SdkTests.waitFor(() -> results.size() == 3);
        assertTrue(results.get(2) instanceof PPCancelException);
        assertFalse(PlatformServer.accounts.get(member).removed);

        // Blocked with a page: its message, whose confirm opens the page; without one, the error.
        PlatformServer.blockedAccounts.put(member, new String[]{"110", "이용이 제한된 계정입니다.", "http://127.0.0.1/block"});
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        assertEquals("이용이 제한된 계정입니다.", LoginScreens.dialog());
        LoginScreens.press(OK);
        // With a link, OK starts an activity from host whose data is that link, and no result
        // reaches the callback.
        assertEquals("http://127.0.0.1/block", String.valueOf(shadowOf(host).getNextStartedActivity().getData()));
        PlatformServer.blockedAccounts.put(member, new String[]{"112", "부정 이용 계정입니다.", null});
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        assertEquals("부정 이용 계정입니다.", LoginScreens.dialog());
        LoginScreens.press(OK);
        // The page case reported nothing, so this code-112 failure is entry 3.
        SdkTests.waitFor(() -> results.size() == 4);
        assertEquals("112", ((PPApiException) results.get(3)).getResultCode());
        // Unblocking here lets the next sign-ins reach their own failure.
        PlatformServer.blockedAccounts.remove(member);

        // Closing the account picker cancels.
        GoogleSignIn.cancelNext = true;
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        SdkTests.waitFor(() -> results.size() == 5);
        // A closed picker gives PPCancelException, not an SNS error.
        assertTrue(results.get(4) instanceof PPCancelException);

        // The account gone from the device: still no credential once authorized, the sign-in fails.
        GoogleSignIn.accounts.clear();
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        SdkTests.waitFor(() -> results.size() == 6);
        // With no Google account left on the device, the sign-in ends with PPSnsException.
        assertTrue(results.get(5) instanceof PPSnsException);
    }

    @Test
    public void providerIdsAndProvidersWithoutASignInScreen() throws Exception {
        googleAccount("ids.g@gmail.com");
        // Google knows no such client for the app: one retry with the shared id, then the failure.
        GoogleSignIn.clientIds.remove(host.getString(com.brareno.androidlib.R.string.pp_google_app_id));
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        SdkTests.waitFor(() -> results.size() == 1);
        GoogleSignIn.clientIds.add(host.getString(com.brareno.androidlib.R.string.pp_google_app_id));
        assertTrue(results.get(0) instanceof PPSnsException);

        // The platform takes the provider's code only for the app's id there.
        String appId = PlatformServer.snsClientIds.put("google", "other.apps.googleusercontent.com");
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        // The platform rejects the provider's code; the dialog shows first, and after OK the
        // failure arrives with code 10002.
        assertEquals("google 로그인 정보를 확인할 수 없습니다.", LoginScreens.dialog());
        LoginScreens.press(OK);
        PlatformServer.snsClientIds.put("google", appId);
        SdkTests.waitFor(() -> results.size() == 2);
        assertEquals("10002", ((PPApiException) results.get(1)).getResultCode());

        // Facebook and Naver have no sign-in screen here: they fail at once.
        PPGlobal.loginBySns(host, "facebook", SdkTests.record(results));
        PPGlobal.loginBySns(host, "naver", SdkTests.record(results));
        assertTrue(results.get(2) instanceof PPSnsException && results.get(3) instanceof PPSnsException);
        // No activity was started for result, so neither provider opened a screen.
        assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
        // Clears the shadow's record of shown dialogs so a later test does not read these.
        ShadowAlertDialog.reset();
    }

    @Test
    public void guestMemberChoiceAccessTokenAutoLoginAndRevokeThroughTheGlobalModule() throws Exception {
        PPGlobal.autoLogin(host, SdkTests.record(results));
        // With no stored login, auto-login fails before returning, since entry 0 is read without a
        // wait.
        assertEquals("102", ((PPApiException) results.get(0)).getResultCode());

        PPGlobal.loginByGuest(host, SdkTests.record(results));
        long guest = login(1).getMember().getMemberId();
        // A second guest login on the same device gives back the same guest member.
        PPGlobal.loginByGuest(host, SdkTests.record(results));
        assertEquals(guest, login(2).getMember().getMemberId());
        PPGlobal.logout(host, SdkTests.record(results));
        SdkTests.waitFor(() -> results.size() == 4);

        googleAccount("choice.g@gmail.com");
        PPGlobal.loginBySns(host, "google", SdkTests.record(results));
        signInWithGoogle(host);
        LoginResult google = login(4);
        // The Google sign-in registers a new member, separate from the guest.
        assertNotEquals(guest, google.getMember().getMemberId());

        // Back to the guest that logged in on this device; then the Google member by its token.
        PPGlobal.loginByMemberChoice(host, guest, SdkTests.record(results));
        assertEquals(guest, login(5).getMember().getMemberId());
        PPGlobal.loginByAccessToken(host, google.getAccessToken(), SdkTests.record(results));
        assertEquals(google.getMember().getMemberId(), login(6).getMember().getMemberId());
        // Auto-login resumes the latest login, the Google member logged in by its token.
        PPGlobal.autoLogin(host, SdkTests.record(results));
        assertEquals(google.getMember().getMemberId(), login(7).getMember().getMemberId());
        // A member that never logged in on this device cannot be chosen, and the choice fails with
        // code 102.
        PPGlobal.loginByMemberChoice(host, PlatformServer.account("stranger@example.com", "gostop123").memberId, SdkTests.record(results));
        SdkTests.waitFor(() -> results.size() == 9);
        assertEquals("102", ((PPApiException) results.get(8)).getResultCode());

        PPGlobal.revoke(SdkTests.record(results));
        // Revoke's callback is entry 9; after it the server lists the Google member as revoked.
        SdkTests.waitFor(() -> results.size() == 10);
        assertTrue(PlatformServer.revoked.contains(google.getMember().getMemberId()));
    }
}
