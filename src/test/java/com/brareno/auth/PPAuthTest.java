/*
 * Tests PPAuthImpl's login state, its generic API request and its outside-page login calls against
 * PlatformServer. callback comes from SdkTests.record, so each raw result or PPException lands in
 * results in arrival order. setUp restarts the SDK with an empty cache before each test.
 */
package com.brareno.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brareno.PPSdk;
import com.brareno.SdkTests;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.network.exception.PPApiException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PPAuthTest {
    private final List<Object> results = new ArrayList<>();
    private final PPCallback<String> callback = SdkTests.record(results);

    @Before
    public void setUp() {
        SdkTests.start();
    }

    @Test
    public void loginStateAsStored() {
        PPAuthImpl auth = (PPAuthImpl) PPSdk.Auth();
        // Logging out first keeps any earlier login from counting.
        auth.logout();
        assertFalse(auth.isLogin());

        LoginResult result = SdkTests.login(4001);
        assertTrue(auth.isLogin());
        assertEquals(result, auth.getLoginResult());
        assertEquals(result.getAccessToken(), auth.getAccessToken());
        assertEquals("맞고왕", auth.getLoginMember().getNickname());
        assertEquals(4001L, auth.getLastLoginMemberId().longValue());
        // Logging the same member in twice leaves the email only once in the last-login list.
        result = SdkTests.login(4001);
        assertEquals(1, auth.getLastLoginIds().stream().filter("m4001@example.com"::equals).count());

        // Another process finds the token in the cache, but is not logged in until a result is set.
        PPAuthImpl restarted = new PPAuthImpl();
        // A new instance reads the access token from the data cache, but isLogin stays false
        // without a login result.
        assertEquals(result.getAccessToken(), restarted.getAccessToken());
        assertFalse(restarted.isLogin());

        auth.logout();
        assertFalse(auth.isLogin());
        // Logout clears the cached token but keeps the last member id.
        assertNull(PPDataCacheManager.getString("pp_token", null));
        assertEquals(4001L, auth.getLastLoginMemberId().longValue());
    }

    @Test
    public void requestsAnyApiAndOpensOutsidePage() throws Exception {
        // The method is accepted in lowercase; the success is the raw JSON body as a string.
        PPSdk.Auth().request("/app/crack_apps", "get", null, false, callback);
        SdkTests.waitFor(() -> !results.isEmpty());
        assertTrue(((String) results.get(0)).startsWith("[\"com.chelpus.lackypatch\""));

        // A member's request carries the token; without a login the server refuses it.
        SdkTests.login(4002);
        // Passing true sends the member's token, so the server accepts the call and answers
        // "true".
        PPSdk.Auth().request("/analytics/member", "POST", Map.of("udid", "u1"), true, callback);
        SdkTests.waitFor(() -> results.size() == 2);
        assertEquals("true", results.get(1));
        ((PPAuthImpl) PPSdk.Auth()).logout();
        // After logout the same call fails with an API exception carrying result code "101".
        PPSdk.Auth().request("/analytics/member", "POST", null, true, callback);
        SdkTests.waitFor(() -> results.size() == 3);
        assertEquals("101", ((PPApiException) results.get(2)).getResultCode());

        SdkTests.login(4002);
        // The success is the given URL with a code parameter appended, matched here as hex digits
        // and dashes.
        PPSdk.Auth().openExternalWebWithPmangWebLogin("https://partner.example/event?id=3", callback);
        SdkTests.waitFor(() -> results.size() == 4);
        assertTrue(((String) results.get(3)).matches("https://partner\\.example/event\\?id=3&code=[-0-9a-f]+"));

        // An empty URL fails with code 300 and this message instead of calling the server.
        PPSdk.Auth().openExternalWebWithPmangWebLogin("", callback);
        SdkTests.waitFor(() -> results.size() == 5);
        assertEquals(300, ((PPException) results.get(4)).getCode());
        assertEquals("redirect_uri is empty", ((PPException) results.get(4)).getMessage());
    }
}
