/*
 * Tests PPCore's request layer against the local platform server. startAndLogIn initialises PPCore
 * with a QA config and a main-thread handler, switches it to a development config aimed at the
 * server's port, and installs a login result for member 77 carrying a token the server issued.
 * call sends one request and pumps the main looper until its single callback event arrives, then
 * returns either the result or the exception. The tests cover typed API calls and device reset,
 * the parameters and signed headers every request carries, how development host and port changes
 * take effect, and which exception each kind of failure becomes.
 */
package com.brareno.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.brareno.core.ApiCallback;
import com.brareno.core.PPConfig;
import com.brareno.core.PPConfig.ApiServer;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.model.LoginResult;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.member.api.model.Member;
import com.brareno.network.api.model.YN;
import com.brareno.payment.api.model.PayLimitResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPCoreRequestTest {
    private Context ctx;
    private String token;
    /**
     * Receives each flag PPCore passes to the logout listener given to init.
     */
    private final List<Boolean> logouts = new ArrayList<>();

    /** The callback event of one call (result or error), which arrives on the main thread. */
    private static <T> Object call(Consumer<ApiCallback<T>> request) throws InterruptedException {
        // Holds the callback's events; call returns only the first.
        List<Object> events = new ArrayList<>();
        request.accept(new ApiCallback<T>() {
            @Override
            public void onSuccess(T result) {
                events.add(result);
            }

            @Override
            public void onError(Throwable e) {
                events.add(e);
            }
        });
        // The answer comes over the network, but the callback is posted to the main looper, which
        // Robolectric runs only when idled. The loop therefore sleeps and idles up to 500 times at
        // 10 ms, about 5 s. If nothing arrives, get(0) throws IndexOutOfBoundsException.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events.get(0);
    }

    private static PPConfig devConfig(int port) {
        PPConfig.OptionalConfig options = new PPConfig.OptionalConfig();
        options.developEnvServerHost = "127.0.0.1";
        options.developEnvServerPort = port;
        // App id 1 is the value the capture test later expects in the app_id parameter and header.
        return new PPConfig(1, "test_app_key", "test_app_secret", ApiServer.DEV, options);
    }

    @Before
    public void startAndLogIn() {
        ctx = RuntimeEnvironment.getApplication();
        // A device always has its ANDROID_ID; Robolectric starts without one.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        PlatformServer.start();
        PPCore.init(ctx, new PPConfig(1, "test_app_key", "test_app_secret", ApiServer.QA, null),
                new Handler(Looper.getMainLooper()), logouts::add);
        // The base timeout for these tests; failuresMapToTheirExceptions lowers it to 100 ms for
        // one call and restores it afterwards.
        PPCore.setRequestTimeout(7000);
        // The development host and port are what the game's properties set.
        PPCore.getInstance().setConfig(devConfig(Integer.parseInt(PlatformServer.address().split(":")[1])));

        // The server issues a session token for member 77; once setLoginResult installs it, member
        // calls send this token.
        token = PlatformServer.session(77L);
        Member member = new Member();
        member.setMemberId(77L);
        member.setEmail("m77@example.com");
        member.setAnonymousYn(YN.N);
        LoginResult login = new LoginResult();
        login.setAccessToken(token);
        login.setMember(member);
        PPCore.getInstance().setLoginResult(login);
    }

    @Test
    public void purchaseAndPushCallsThroughOlderApi() throws Exception {
        PPCore core = PPCore.getInstance();
        PlatformServer.certs.put(77L, "CI77");
        // With a certificate stored for member 77, the limit check comes back not requiring one.
        PayLimitResult limit = (PayLimitResult) call((ApiCallback<PayLimitResult> cb) -> core.getPayLimit(cb, "gold_100", true));
        assertEquals(YN.N, limit.isRequireCert());
        assertEquals(YN.Y, limit.isPossiblePay());
        assertEquals(YN.Y, limit.isFirstPay());
        assertEquals("CONSUMABLE", limit.getProductType());
        assertEquals(PlatformServer.PAY_LIMIT, limit.getRemainingAmount());

        RegisterTokenResult push = (RegisterTokenResult) call((ApiCallback<RegisterTokenResult> cb) -> core.registerGCM("device-tk", true, cb));
        assertTrue(push.isC2dmNotificationYn());
        // Registering the push token stores it on the server under the logged-in member.
        assertEquals("device-tk", PlatformServer.pushTokens.get(77L));

        // The test reset clears the device's stored platform state.
        assertTrue(ctx.getSharedPreferences("pp_shared", Context.MODE_PRIVATE).contains("pp_token"));
        // The reset clears stored state off the calling thread, so the loop polls up to 300 times
        // at 10 ms for the key to disappear.
        core.resetDevice();
        for (int i = 0; i < 300 && ctx.getSharedPreferences("pp_shared", Context.MODE_PRIVATE).contains("pp_token"); i++) {
            Thread.sleep(10);
        }
        assertFalse(ctx.getSharedPreferences("pp_shared", Context.MODE_PRIVATE).contains("pp_token"));
    }

    @Test
    public void requestsCarryCommonParamsAndSignedHeaders() throws Exception {
        List<PlatformServer.Call> seen = new ArrayList<>();
        PlatformServer.route("/custom/capture", c -> {
            seen.add(c);
            return PlatformServer.ok("seen");
        });
        // A mutable map, so a request that changed the caller's map would show up in the check
        // below.
        Map<String, Object> params = new HashMap<>(Map.of("q", "a b", "User-Agent", "NewMatgo/1.0"));
        String body = (String) call((ApiCallback<String> cb) -> PPCore.getInstance().request("/custom/capture", params, "post", false, "chk",
                cb));
        assertEquals("seen", new JSONObject(body).getString("value"));

        PlatformServer.Call app = seen.get(0);
        assertEquals("POST", app.method);
        assertEquals("a b", app.param("q"));
        assertEquals("ANDROID", app.param("device_cd"));
        assertEquals("1", app.param("app_id"));
        // A User-Agent entry in the params becomes the User-Agent header, not a parameter, and the
        // caller's map keeps the entry.
        assertNull(app.param("User-Agent"));
        assertTrue(params.containsKey("User-Agent"));
        assertEquals("NewMatgo/1.0", app.headers.get("User-Agent").get(0));
        assertEquals("1", app.headers.get("app_id").get(0));
        // Calls that are not member calls identify the app by app_id. They send neither app_key
        // nor an access token.
        assertNull(app.headers.get("app_key"));
        assertNull(app.headers.get("access_token"));
        assertEquals("4", app.headers.get("ver").get(0));
        // The cp-ud header is always 32 characters long.
        assertEquals(32, app.headers.get("cp-ud").get(0).length());
        String ts = app.headers.get("ts").get(0);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("test_app_secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder fp = new StringBuilder();
        for (byte b : mac.doFinal(ts.getBytes(StandardCharsets.UTF_8))) {
            fp.append(String.format("%02x", b));
        }
        // fp must equal the lowercase hex HMAC-SHA256 of the ts header, keyed with the app secret
        // from the config; the test recomputes it byte by byte.
        assertEquals(fp.toString(), app.headers.get("fp").get(0));

        // Member calls carry the access token instead of the app's identity; GET puts params in the query.
        call((ApiCallback<String> cb) -> PPCore.getInstance().request("/custom/capture", Map.of("q", "1"), "GET", true, "chk", cb));
        PlatformServer.Call member = seen.get(1);
        assertEquals("GET", member.method);
        assertEquals("1", member.param("q"));
        assertEquals(token, member.headers.get("access_token").get(0));
        // With the member flag set, the access token replaces app_id.
        assertNull(member.headers.get("app_id"));

        // A null value is sent as its key alone, by GET as by POST.
        Map<String, Object> blank = new HashMap<>();
        blank.put("q", null);
        call((ApiCallback<String> cb) -> PPCore.getInstance().request("/custom/capture", blank, "GET", true, "chk", cb));
        call((ApiCallback<String> cb) -> PPCore.getInstance().request("/custom/capture", blank, "POST", true, "chk", cb));
        assertEquals("GET", seen.get(2).method);
        // A null value reaches the server as the key with an empty value, both in the GET query
        // and in the POST body.
        assertEquals("", seen.get(2).param("q"));
        assertEquals("", seen.get(3).param("q"));
    }

    @Test
    public void eachDevelopmentConfigTakesItsHostAndPort() throws Exception {
        int port = Integer.parseInt(PlatformServer.address().split(":")[1]);
        int closed;
        // Binds a free port and closes it at once, leaving a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Another development port, where nothing listens.
        PPCore.getInstance().setConfig(devConfig(closed));
        RequestFailException down = (RequestFailException) call((ApiCallback<String> cb) -> PPCore.getInstance().request("/custom/x", null,
                "GET", false, null, cb));
        // A refused connection becomes RequestFailException with status 408.
        assertEquals(408, down.statusLine.getStatusCode());

        // Started with the development config, then given it again as the game's properties do.
        PPCore.init(ctx, devConfig(port), new Handler(Looper.getMainLooper()), logouts::add);
        String started = (String) call((ApiCallback<String> cb) -> PPCore.getInstance().request("/custom/x", null, "GET", false, null, cb));
        // The server echoes the requested path, which shows the call reached it through the
        // development host and port.
        assertEquals("/custom/x", new JSONObject(started).getJSONObject("value").getString("path"));
        // Giving the same development config again must keep requests going to the same server.
        PPCore.getInstance().setConfig(devConfig(port));
        String again = (String) call((ApiCallback<String> cb) -> PPCore.getInstance().request("/custom/x", null, "GET", false, null, cb));
        assertEquals("/custom/x", new JSONObject(again).getJSONObject("value").getString("path"));
    }

    @Test
    public void failuresMapToTheirExceptions() throws Exception {
        PPCore core = PPCore.getInstance();
        // A result code other than OK: ApiFailException with the envelope's error fields.
        ApiFailException fail = (ApiFailException) call((ApiCallback<PayLimitResult> cb) -> core.getPayLimit(cb, "nothing", false));
        // The unknown product makes the server answer with result code 10002; the error host and
        // message come from the response envelope.
        assertEquals("10002", fail.resultCode);
        assertEquals("127.0.0.1", fail.getErrorHost());
        assertEquals("unknown product nothing", fail.getErrorMessage());

        // An HTTP status other than 200.
        RequestFailException http = (RequestFailException) call((ApiCallback<String> cb) -> core.request("/no/such/path", null, "GET", true, null,
                cb));
        // A missing path yields the HTTP status itself in RequestFailException.
        assertEquals(404, http.statusLine.getStatusCode());

        // No answer within the request timeout; the late answer is dropped.
        PlatformServer.route("/custom/slow", c -> {
            // Answers only after 600 ms, far past the 100 ms timeout set below.
            Thread.sleep(600);
            return PlatformServer.ok("late");
        });
        PPCore.setRequestTimeout(100);
        List<Object> slow = new ArrayList<>();
        core.request("/custom/slow", null, "GET", true, null, new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                slow.add(result);
            }

            @Override
            public void onError(Throwable e) {
                slow.add(e);
            }
        });
        // Moves the main looper clock 150 ms, past the timeout, so the timeout fires. The loop
        // that follows waits about a second of real time, so the late answer has arrived as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one event: the TimeoutException, with the late answer dropped.
        assertEquals(1, slow.size());
        assertTrue(slow.get(0) instanceof TimeoutException);
        PPCore.setRequestTimeout(7000);

        // After the login ends the server refuses the token: TokenExpiredException.
        core.logout();
        // Logout calls the listener once with true and clears the login state.
        assertEquals(List.of(true), logouts);
        assertFalse(core.isLoggedIn());
        TokenExpiredException expired = (TokenExpiredException) call((ApiCallback<PayLimitResult> cb) -> core.getPayLimit(cb, "gold_100", false));
        // The server refuses the old token with result code 101, which becomes
        // TokenExpiredException.
        assertEquals("101", expired.resultCode);

        // No server on the development port: RequestFailException 408.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        core.setConfig(new PPConfig(1, "test_app_key", "test_app_secret", ApiServer.QA, null));
        // Switching to QA and then to a new development config must use the new port, not a host
        // and port kept from an earlier config.
        core.setConfig(devConfig(closed));
        RequestFailException down = (RequestFailException) call((ApiCallback<String> cb) -> core.request("/custom/x", null, "GET", false, null,
                cb));
        assertEquals(408, down.statusLine.getStatusCode());
    }
}
