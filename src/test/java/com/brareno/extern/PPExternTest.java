/*
 * Drives login, revoke, logout and unregister through an outside provider against PlatformServer,
 * checking the server's records and the session flag after each step. Each call reports through
 * one recording callback, and next() waits for the entry the call adds to the shared results list.
 * The test also carries a pushed reward across a logged-out period to the next login, and checks
 * that unregistering makes the same provider id a new member.
 */
package com.brareno.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brareno.PPReceiver;
import com.brareno.SdkTests;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPExternTest {
    private final List<Object> results = new ArrayList<>();
    private final PPCallback<Object> callback = SdkTests.record(results);

    @SuppressWarnings("unchecked")
    private <T> PPCallback<T> record() {
        return (PPCallback<T>) callback;
    }

    private Object next() throws InterruptedException {
        // Takes the count before waiting, so the entry returned is the first one added after the
        // call.
        int size = results.size();
        SdkTests.waitFor(() -> results.size() > size);
        return results.get(size);
    }

    @Test
    public void outsideProviderLoginLogoutRevokeAndUnregister() throws Exception {
        SdkTests.start();
        PPAuthImpl auth = (PPAuthImpl) PPAuth.Factory.getInstance();
        // Starts logged out, so the first login has to create a member.
        auth.logout();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Arguments are the provider, its user id, its token, a certification value and a date.
        PPExtern.login(host, "kakao", "k-501", "kakao-token", "CI-K501", "20240501", record());
        LoginResult login = (LoginResult) next();
        long memberId = login.getMember().getMemberId();
        assertTrue(login.isNewbie());
        assertTrue(auth.isLogin());
        // The certification value is stored per member id, and a push token is registered for the
        // member as part of the login.
        assertEquals("CI-K501", PlatformServer.certs.get(memberId));
        assertTrue(PlatformServer.pushTokens.containsKey(memberId));

        PPExtern.revoke("kakao", record());
        assertEquals(true, next());
        assertTrue(PlatformServer.revoked.contains(memberId));

        PPExtern.logout(host, "kakao", record());
        assertEquals(true, next());
        assertFalse(auth.isLogin());
        // Without a session there is nothing to end.
        PPExtern.logout(host, "kakao", record());
        // Taken as the last entry rather than waited for with next().
        assertEquals(true, results.get(results.size() - 1));

        // A push with a reward, shown and tapped while logged out: the member gets it at the next login.
        new PPReceiver().onReceive(host, new Intent("com.brareno.push.local").putExtra("message", "{\"message\":\"보상\",\"reward\":\"gold-30\"}"));
        shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Logs in again with an empty certification and date; the same provider id maps to the
        // existing member, who is not new.
        PPExtern.login(host, "kakao", "k-501", "kakao-token", "", "", record());
        login = (LoginResult) next();
        assertEquals(memberId, login.getMember().getMemberId());
        assertFalse(login.isNewbie());
        // The held reward is sent to the server asynchronously after login.
        SdkTests.waitFor(() -> PlatformServer.pushRewards.containsKey(memberId));
        assertEquals(List.of("gold-30"), PlatformServer.pushRewards.get(memberId));

        // Unregistered, then logged out: the next login is a new member.
        PPExtern.unregister(host, "kakao", record());
        assertEquals(true, next());
        assertFalse(auth.isLogin());
        PPExtern.login(host, "kakao", "k-501", "kakao-token", "", "", record());
        // After unregistering, the same provider id yields a different member id.
        assertNotEquals(memberId, ((LoginResult) next()).getMember().getMemberId());

        // No provider token: refused.
        PPExtern.login(host, "kakao", "k-502", "", "", "", record());
        // An empty provider token is rejected with API result code "102".
        assertEquals("102", ((com.brareno.network.exception.PPApiException) next()).getResultCode());
    }
}
