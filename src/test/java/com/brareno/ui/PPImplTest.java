/*
 * Exercises PPImpl, the facade the game drives through PP, together with the PPDelegate it reports
 * to, against PlatformServer and InAppBillingService. setUp ends any earlier session, fixes the
 * device's ANDROID_ID, initializes the facade with a main-looper handler and passes the game's
 * properties as JSON, pointing the development server at PlatformServer's address. Delegate calls
 * are recorded as "event:value" strings in events and callback results go to results, both read in
 * arrival order. The purchase helpers walk the screens PPPurchaseActivity,
 * PPPurchaseGoogleplayInputActivity, PPActivity and the store activity, building each from the
 * intent the previous one started.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.InAppBillingService;
import com.brareno.PPActivity;
import com.brareno.PPSingleTaskActivity;
import com.brareno.SdkTests;
import com.brareno.app.PPApp;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.LoginResult;
import com.brareno.device.PPDevice;
import com.brareno.network.PPNetwork;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.model.PPApiServer;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.PPPurchaseGoogleplayInputActivity;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;
import com.brareno.unity.callback.PPProxyCallback;
import com.brareno.unity.callback.PPUnityCallback;
import com.brareno.unity.callback.PPUnityEventCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import platform.PlatformServer;

/** The Unity facade as the game calls it, against the platform server and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PPImplTest {
    /**
     * Logged in by the purchase tests through SdkTests.login; setUp gives it a certification entry
     * and clears its payment total.
     */
    private static final long MEMBER = 9001;
    /** What the delegate heard, "event:value". */
    private final List<String> events = new ArrayList<>();
    /**
     * Callback results in arrival order; null entries are kept, as several facade calls report
     * null.
     */
    private final List<Object> results = new ArrayList<>();
    private Context app;
    private Activity host;
    /**
     * Built fresh by PPImpl.initialize in every setUp; tests cast it to PPImpl for isLogin.
     */
    private PP pp;

    /**
     * Each callback appends one string: onLogin keeps only the member id, onLogout the flag, and
     * the purchase callbacks the facade's JSON, which event() parses back after the prefix.
     */
    private final PPDelegate delegate = new PPDelegate() {
        public void onLogin(LoginResult result) { events.add("login:" + result.getMember().getMemberId()); }
        public void onLogout(boolean intentional) { events.add("logout:" + intentional); }
        public void onPurchase(String json) { events.add("purchase:" + json); }
        public void onPurchaseFail(String json) { events.add("fail:" + json); }
        public void onRetryPurchase(String json) { events.add("retry:" + json); }
        public void onUnfinishedPurchaseItemCount(long count) { events.add("count:" + count); }
        // The start and end events carry no value, so they are compared as whole strings rather
        // than read through event().
        public void onRetryUnfinishedPurchaseStart() { events.add("start"); }
        public void onRetryUnfinishedPurchaseEnd() { events.add("end"); }
    };

    @Before
    public void startAsTheGame() {
        // Any login left by an earlier test is dropped and setInstanceLogout(false) is applied, so
        // each test begins logged out.
        app = SdkTests.start();
        ((com.brareno.auth.internal.PPAuthImpl) com.brareno.auth.PPAuth.Factory.getInstance()).logout();
        ((com.brareno.auth.internal.PPAuthImpl) com.brareno.auth.PPAuth.Factory.getInstance()).setInstanceLogout(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        pp = PPImpl.initialize(app, new Handler(Looper.getMainLooper()));
        pp.setMainDelegate(delegate);
        // address() gives host:port; the parts become develop_env_server_host and
        // develop_env_server_port.
        String[] host = PlatformServer.address().split(":");
        // The port is spliced in unquoted, so it arrives as a number;
        // propertiesBecomeTheConfigsTypes shows the string form "8080" is accepted too.
        pp.setProperties("{\"app_id\":\"1\", \"app_key\":\"test_app_key\", \"app_secret\":\"test_app_secret\","
                + " \"target_server\":0, \"log_level\":0, \"android_screen_orientation\":1, \"android_target_market\":0,"
                + " \"use_imei\":\"YES\", \"request_timeout\":5, \"develop_env_server_host\":\"" + host[0] + "\","
                + " \"develop_env_server_port\":" + host[1] + "}");
        PlatformServer.certs.put(MEMBER, "CI-" + MEMBER);
        PlatformServer.payments.remove(MEMBER);
        // this. is needed because the local String[] host above hides the field.
        this.host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The billing flags are static, so a paid flag or held purchase would leak into the next
        // test.
        InAppBillingService.paid = false;
        InAppBillingService.held.clear();
        // Clears the latest dialog so the next test's waits cannot find an old one.
        ShadowAlertDialog.reset();
        // The settings the tests change, back to a new install's.
        com.brareno.push.PPPushLocal.Factory.getInstance().setPushAllow(true);
        com.brareno.push.PPPushFcm.clearPushAllow();
        // PlatformServer.advertise is cleared so the policy set in facadeCallsReachTheirModules
        // does not carry over.
        PlatformServer.advertise.clear();
    }

    private Object next() throws InterruptedException {
        // Waits only for the list to be non-empty, so a null result is returned as null, as the
        // maintenance banner checks expect.
        SdkTests.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** The delegate's last event, waiting for one starting with prefix; its JSON value. */
    private JSONObject event(String prefix) throws Exception {
        // Only the newest event counts, so an older event with the same prefix further up the list
        // is not taken.
        SdkTests.waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith(prefix));
        String last = events.get(events.size() - 1);
        // The event itself is the assertion's message, so a mismatch shows what arrived.
        assertTrue(last, last.startsWith(prefix));
        // The text after the prefix must be a JSON object.
        return new JSONObject(last.substring(prefix.length()));
    }

    /** Robolectric keeps the starts of all activities in one list (twice: results wanted or not): start afresh. */
    private void drainStarted() {
        // Each call removes one recorded start, and || stops at the first non-null, so the loop
        // ends only when both lists are empty; the body is empty because the conditions do the
        // draining.
        while (shadowOf(host).getNextStartedActivity() != null || shadowOf(host).getNextStartedActivityForResult() != null) {
            continue;
        }
    }

    /** The purchase screen pp.purchase opened, run up to its next step (store screen or certification). */
    private Activity purchaseScreen() throws InterruptedException {
        // The purchase screen is started without a result request, so it is taken from the plain
        // started list.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PPPurchaseActivity.class.getName(), started.getComponent().getClassName());
        // The same start is also recorded in the for-result list; left there, a later wait on
        // peekNextStartedActivityForResult would see it.
        drainStarted();
        return Robolectric.buildActivity(PPPurchaseActivity.class, started).setup().get();
    }

    /** The Google store step started by the purchase screen: the store's screen closes with its outcome. */
    private void storeStep(Activity purchase) throws Exception {
        // Waits on the purchase screen's own shadow, because the input screen is started from it
        // and the purchase screen then finishes.
        SdkTests.waitFor(() -> shadowOf(purchase).peekNextStartedActivity() != null);
        Intent next = shadowOf(purchase).getNextStartedActivity();
        assertEquals(PPPurchaseGoogleplayInputActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(purchase.isFinishing());
        drainStarted();
        Activity input = Robolectric.buildActivity(PPPurchaseGoogleplayInputActivity.class, next).setup().get();
        // The input screen starts the SDK's PPActivity for a result; its request code is used
        // below to pass that result back.
        SdkTests.waitFor(() -> shadowOf(input).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(input).getNextStartedActivityForResult();
        assertEquals(PPActivity.class.getName(), started.intent.getComponent().getClassName());
        PPActivity screen = Robolectric.buildActivity(PPActivity.class, started.intent).setup().get();
        SdkTests.waitFor(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
        Intent storeIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The store activity finishes during setup, leaving its outcome on its shadow.
        Activity store = Robolectric.buildActivity(InAppBillingService.PurchaseActivity.class, storeIntent).setup().get();
        // The outcome travels back up the chain: the store's result to PPActivity, then
        // PPActivity's result to the input screen under the input screen's request code.
        ReflectionHelpers.callInstanceMethod(screen, "onActivityResult",
                ClassParameter.from(int.class, shadowOf(screen).getLastIntentSenderRequest().requestCode),
                ClassParameter.from(int.class, shadowOf(store).getResultCode()),
                ClassParameter.from(Intent.class, shadowOf(store).getResultIntent()));
        ReflectionHelpers.callInstanceMethod(input, "onActivityResult",
                ClassParameter.from(int.class, started.requestCode),
                ClassParameter.from(int.class, shadowOf(screen).getResultCode()),
                ClassParameter.from(Intent.class, shadowOf(screen).getResultIntent()));
        // Only an unpaid store step shows a dialog; a paid one goes on to verification.
        if (!InAppBillingService.paid) {
            // The store's error dialog; closing it reports the failure.
            SdkTests.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The input screen finishes only once the outcome, or the dialog's click, has been
        // handled.
        SdkTests.waitFor(input::isFinishing);
        assertTrue(input.isFinishing());
    }

    @Test
    public void startSetsBothRequestLayersOnTheGamesProperties() throws Exception {
        // Each value traces to setUp's properties: app_id 1, target_server 0 as DEV, log_level 0
        // as DEBUG, orientation 1 as PORTRAIT, use_imei "YES" as true and request_timeout 5
        // seconds as 5000.
        PPConfig config = PPCore.getInstance().getConfig();
        assertEquals(1, config.appId);
        assertEquals(PPConfig.ApiServer.DEV, config.targetServer);
        assertEquals(LogLevel.DEBUG, config.optionalConfig.logLevel);
        assertEquals(PPConfig.ScreenOrientation.PORTRAIT, config.optionalConfig.screenOrientation);
        assertTrue(config.optionalConfig.useImei);
        assertEquals(5000, PPCore.apiProcessTimeout);
        // PPApp and PPNetwork see the same app id and server, so one setProperties call sets both
        // request layers.
        assertEquals(1, PPApp.getAppId());
        assertEquals(PPApiServer.DEV, PPNetwork.getApiServer());

        // The SDK's network module and the older core both reach the server stand-in.
        pp.request("/custom/new", "{\"score\":1200}", "POST", false, null, SdkTests.record(results));
        // PlatformServer echoes the path and params back; the number 1200 comes back as the string
        // "1200".
        JSONObject echo = new JSONObject((String) next());
        assertEquals("/custom/new", echo.getString("path"));
        assertEquals("1200", echo.getJSONObject("params").getString("score"));
        PPCore.getInstance().request("/custom/old", new java.util.HashMap<>(Map.of("score", "20")), "POST", false, null,
                new com.brareno.core.ApiCallbackAdapter<String>() {
                    @Override
                    public void onSuccess(String result) {
                        results.add(result);
                    }
                });
        // The older core hands back the whole envelope.
        echo = new JSONObject((String) next()).getJSONObject("value");
        assertEquals("/custom/old", echo.getString("path"));
        // app_id was not in the map sent; the older core adds it to the request.
        assertEquals("1", echo.getString("app_id"));
    }

    @Test
    public void facadeCallsReachTheirModules() throws Exception {
        // Pmang auto login: the login reaches the older core too.
        assertFalse(((PPImpl) pp).isLogin());
        // The account's login result goes through Gson and back to become the auth module's
        // LoginResult, which is then set as an existing session.
        PlatformServer.Account account = PlatformServer.account("ui9@example.com", "gostop123");
        com.brareno.auth.request.api.model.LoginResult login = com.brareno.base.manager.PPGsonManager.getInstance().fromJson(
                com.brareno.base.manager.PPGsonManager.getInstance().toJson(PlatformServer.login(account, null)),
                com.brareno.auth.request.api.model.LoginResult.class);
        ((com.brareno.auth.internal.PPAuthImpl) com.brareno.auth.PPAuth.Factory.getInstance()).setLoginResult(login);
        // With these set, autoLoginWithPmang completes here without any screen being driven.
        com.brareno.member.helper.PPLoginHelper.setDeviceUsed(true);
        com.brareno.eula.PPEula.Factory.getInstance().setAgreeAllPolicy(true);
        // The game's property makes the login retry the unfinished purchases (none here).
        pp.setProperties("{\"use_retry_unfinished_purchase_onlogin\":true}");
        List<Object> retried = new ArrayList<>();
        com.brareno.PPSdk.setOnRetryPurchaseListener(SdkTests.record(retried));
        pp.autoLoginWithPmang(host, SdkTests.record(results));
        // The callback gets the older core's LoginResult, the type imported here, not the auth
        // module's.
        assertEquals(account.memberId, ((LoginResult) next()).getMember().getMemberId());
        // The retry after login reports its empty list to the listener, which is removed again so
        // later steps do not record into retried.
        SdkTests.waitFor(() -> !retried.isEmpty());
        assertEquals(List.of(), retried.get(0));
        com.brareno.PPSdk.setOnRetryPurchaseListener(null);
        assertTrue(((PPImpl) pp).isLogin());
        // The older core holds the auth module's token, so both request layers act for the same
        // member.
        assertEquals(login.getAccessToken(), PPCore.getInstance().getAccessToken());

        // The dashboard closing on a login (a guest's merge): the delegate gets the login.
        drainStarted();
        pp.openDashboard(host, SdkTests.record(results));
        ShadowActivity.IntentForResult dashboard = shadowOf(host).getNextStartedActivityForResult();
        // RESULT_OK with a PPAccount under "value" gives the callback null and sends the login to
        // the delegate.
        PPCallbackManager.onActivityResult(dashboard.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("value", new com.brareno.member.model.PPAccount(login)));
        assertNull(next());
        assertEquals("login:" + account.memberId, events.get(events.size() - 1));

        // Policies, banners, push settings, device info, the extern referrer (absent: nothing).
        pp.setAdvertisePolicy(true, false);
        assertTrue(pp.isAdvertiseTerm());
        assertFalse(pp.isAdvertiseNightTerm());
        pp.checkMaintenanceBanner(host, SdkTests.record(results));
        assertNull(next());
        // The wait covers the round trip before isPushAllow reads false; PlatformServer stores the
        // flag under the member id.
        pp.setPushAllow(false);
        SdkTests.waitFor(() -> !pp.isPushAllow());
        assertEquals(false, PlatformServer.pushAllow.get(account.memberId));
        pp.setLocalPushAllow(false);
        assertFalse(pp.isLocalPushAllow());
        assertEquals(PPDevice.Factory.getInstance().getUdid(), pp.getInfoFromDevice("UDID"));
        // An unknown key gives null rather than an exception.
        assertNull(pp.getInfoFromDevice("color"));
        pp.setExternReferrer(host);
        // Once the dialog's positive button is clicked, the callback gets a PPApiException with
        // result code 10002.
        pp.openMergeToPmangID(host, SdkTests.record(results));
        SdkTests.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("10002", ((PPApiException) next()).getResultCode());

        // A token the server refuses ends the older core's login: the delegate hears the logout.
        PPCore.getInstance().notifyTokenExpired();
        // Read without waiting, so the logout event must arrive before notifyTokenExpired returns.
        assertEquals("logout:true", events.get(events.size() - 1));
        assertFalse(((PPImpl) pp).isLogin());
        // The facade's own logout still succeeds after the expiry and also ends the auth module's
        // login.
        pp.logout(host, SdkTests.record(results));
        assertEquals(true, next());
        assertFalse(com.brareno.auth.PPAuth.Factory.getInstance().isLogin());

        // A test device's reset on the development server.
        String udid = pp.getInfoFromDevice("udid");
        PlatformServer.devices.put(udid, new java.util.HashMap<>());
        pp.resetDevice();
        SdkTests.waitFor(() -> !PlatformServer.devices.containsKey(udid));
        assertFalse(PlatformServer.devices.containsKey(udid));
    }

    @Test
    public void purchaseChecksThePayLimitThenBuysThroughTheGoogleStore() throws Exception {
        // Logged out, purchase refuses at once by returning false; once logged in it returns true
        // and the flow goes on through the screens.
        assertFalse(pp.purchase(host, "gold_100"));
        SdkTests.login(MEMBER);

        // Unpaid at the store: the store's error reaches the delegate.
        assertTrue(pp.purchase(host, "gold_100", "user-1"));
        storeStep(purchaseScreen());
        JSONObject fail = event("fail:");
        // A store failure reports response_code 400, with the store's 20012 and the product id
        // inside value.
        assertEquals(400, fail.getInt("response_code"));
        assertEquals("20012", fail.getJSONObject("value").getString("result_code"));
        assertEquals("gold_100", fail.getJSONObject("value").getJSONObject("error_params").getString("store_product_id"));

        // Paid: verified by the server, the delegate gets the purchase.
        InAppBillingService.paid = true;
        // Passes "CI-" + MEMBER, the same value setUp stores in PlatformServer.certs, and a date
        // string.
        assertTrue(pp.purchase(host, "gold_100", false, "user-2", "CI-" + MEMBER, "20240101"));
        storeStep(purchaseScreen());
        JSONObject bought = event("purchase:").getJSONObject("value");
        assertEquals("gold_100", bought.getString("store_product_id"));
        assertEquals("user-2", bought.getString("user_payload"));
        assertEquals("CONSUMABLE", bought.getString("store_product_type"));
        // A purchase made in this flow is not marked already purchased.
        assertFalse(bought.getBoolean("is_already_purchased"));
        assertEquals(1_100L, (long) PlatformServer.payments.get(MEMBER));
    }

    @Test
    public void payLimitBranches() throws Exception {
        SdkTests.login(MEMBER);
        // Over the month's limit: the limit and what remains go along.
        pp.purchase(host, "gold_max");
        purchaseScreen();
        JSONObject value = event("fail:").getJSONObject("value");
        assertEquals("20015", value.getString("result_code"));
        assertEquals(PlatformServer.PAY_LIMIT, value.getJSONObject("error_params").getLong("pay_limit"));

        // A first-pay item for a member who paid before.
        events.clear();
        PlatformServer.payments.put(MEMBER, 1_100L);
        pp.purchase(host, "first_pack", true);
        purchaseScreen();
        assertEquals("20023", event("fail:").getJSONObject("value").getString("result_code"));

        // Certification first: the certification screen opens; leaving it cancels the purchase.
        events.clear();
        PlatformServer.certs.remove(MEMBER);
        pp.purchase(host, "gold_100");
        Activity purchase = purchaseScreen();
        SdkTests.waitFor(() -> shadowOf(purchase).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult cert = shadowOf(purchase).getNextStartedActivityForResult();
        assertEquals(PPSingleTaskActivity.class.getName(), cert.intent.getComponent().getClassName());
        // A cancelled certification result with no intent ends the purchase with 20004 and a
        // purchased_time of 0, and the purchase screen finishes.
        PPCallbackManager.onActivityResult(cert.requestCode, Activity.RESULT_CANCELED, null);
        value = event("fail:").getJSONObject("value");
        assertEquals("20004", value.getString("result_code"));
        assertEquals(0, value.getJSONObject("error_params").getLong("purchased_time"));
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void finishAndRetryUnfinishedPurchases() throws Exception {
        SdkTests.login(MEMBER);
        InAppBillingService.paid = true;
        pp.purchase(host, "gold_100");
        storeStep(purchaseScreen());
        String payId = event("purchase:").getJSONObject("value").getString("pay_id");

        // Not finished by the game: the retry hands it back, once, in the delegate's order.
        events.clear();
        // With a null callback the items go to the delegate one by one, between the start and
        // count events and the end event.
        pp.retryUnfinishedPurchase(null);
        SdkTests.waitFor(() -> events.contains("end"));
        assertEquals(List.of("start", "count:1"), events.subList(0, 2));
        JSONObject retried = new JSONObject(events.get(2).substring("retry:".length())).getJSONObject("value");
        assertEquals(payId, retried.getString("pay_id"));
        assertEquals("end", events.get(3));

        // With a callback, the items come as one JSON array.
        List<String> json = new ArrayList<>();
        // With a callback, the result is one envelope whose value is a JSON array of the items.
        pp.retryUnfinishedPurchase(result -> json.add((String) result));
        SdkTests.waitFor(() -> !json.isEmpty());
        JSONArray items = new JSONObject(json.get(0)).getJSONArray("value");
        assertEquals(payId, items.getJSONObject(0).getString("pay_id"));

        // Finished: the store consumes it, so nothing is left to retry and no end event comes.
        pp.finishPurchase(null, payId);
        // The store consumes the purchase in the background; held going empty shows it has done
        // so.
        SdkTests.waitFor(() -> InAppBillingService.held.isEmpty());
        events.clear();
        pp.retryUnfinishedPurchase(null);
        // With a count of 0 the retry stops there, so events holds exactly start and count:0.
        SdkTests.waitFor(() -> events.contains("count:0"));
        assertEquals(List.of("start", "count:0"), events);
    }

    @Test
    public void unityCallbacksGetTheJson() throws Exception {
        List<String> heard = new ArrayList<>();
        PPProxyCallback proxy = new PPProxyCallback() {
            public void success(String json) { heard.add(json); }
            public void error(String message) { heard.add("error:" + message); }
        };
        // The envelope's value is the raw response as a string, so it is parsed a second time
        // below.
        pp.request("/custom/unity", "{\"a\":\"1\"}", "GET", false, null, new PPUnityCallback<>(proxy));
        SdkTests.waitFor(() -> !heard.isEmpty());
        JSONObject envelope = new JSONObject(heard.remove(0));
        assertEquals(0, envelope.getInt("response_code"));
        assertEquals("/custom/unity", new JSONObject(envelope.getString("value")).getString("path"));
        // A device locale with other digits: the envelope keeps the ASCII digits JSON needs.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        // The default locale is changed only inside try and restored in finally, so later tests
        // format numbers as before.
        try {
            new PPUnityCallback<>(proxy).onSuccess(true);
        } finally {
            Locale.setDefault(locale);
        }
        // Compared as exact text, spacing included.
        assertEquals("{\"response_code\":0, \"value\": true}", heard.remove(0));

        pp.checkMaintenanceBanner(host, new PPUnityEventCallback<>(proxy));
        SdkTests.waitFor(() -> !heard.isEmpty());
        // PPUnityEventCallback hands the proxy the value alone, here the text null, with no
        // envelope.
        assertEquals("null", heard.remove(0));

        // Without a token the game's call is refused: the proxy gets the failure.
        pp.request("/custom/unity", "{}", "GET", true, null, new PPUnityCallback<>(proxy));
        SdkTests.waitFor(() -> !heard.isEmpty());
        JSONObject failure = new JSONObject(heard.get(0).substring("error:".length()));
        assertEquals(300, failure.getInt("code"));
        assertEquals("invalid access token", failure.getString("result_msg"));
    }

    @Test
    public void propertiesBecomeTheConfigsTypes() {
        // Numbers pick enum values by key, "NO" becomes false, a long app_id and a string port
        // become Integers, and other values pass through unchanged.
        assertEquals(PPConfig.ApiServer.REAL_GLOBAL, Utility.checkEnumProperties("target_server", 4));
        assertEquals(LogLevel.ERROR, Utility.checkEnumProperties("log_level", 1));
        assertEquals(PPConfig.ScreenOrientation.SENSOR_LANDSCAPE, Utility.checkEnumProperties("android_csboard_orientation", 2));
        assertEquals(PPConfig.PG.NSTORE, Utility.checkEnumProperties("android_target_market", 4));
        assertEquals(com.brareno.core.PlatformCode.NAVER, Utility.checkEnumProperties("external_platform_code", 3));
        assertEquals(false, Utility.checkEnumProperties("use_imei", "NO"));
        assertEquals(1234, Utility.checkEnumProperties("app_id", 1234L));
        assertEquals(8080, Utility.checkEnumProperties("develop_env_server_port", "8080"));
        assertEquals(true, Utility.checkEnumProperties("allow_vm", true));
        assertEquals("key", Utility.checkEnumProperties("app_key", "key"));

        // REAL_GLOBAL is production for the SDK's network module too.
        pp.setProperties("{\"target_server\":4}");
        // REAL_GLOBAL maps to PPApiServer.REAL in the network module.
        assertEquals(PPApiServer.REAL, PPNetwork.getApiServer());
    }

    @Test
    public void delegateJsonEnvelopes() throws Exception {
        // The value is taken as text: "TRUE" becomes the JSON literal true and an object string is
        // embedded as an object.
        assertEquals("{\"response_code\":0,\"value\":true}", JSONManager.composeDelegateMsgWithValue(0, "TRUE"));
        assertEquals("{\"response_code\":0,\"value\":{\"a\":1}}", JSONManager.composeDelegateMsgWithValue(0, "{\"a\":1}"));
        assertEquals("{\"response_code\":0,\"value\":null}", JSONManager.composeDelegateMsg(0, null));
        // The exception type picks response_code: a timeout 100, a failed HTTP status 200, an API
        // error 300 with its message as result_msg, and anything else 600.
        assertEquals(100, new JSONObject(JSONManager.composeDelegateMsg(new TimeoutException("late"), null)).getInt("response_code"));
        assertEquals(200, new JSONObject(JSONManager.composeDelegateMsg(
                new RequestFailException(new org.apache.http.message.BasicStatusLine(
                        org.apache.http.HttpVersion.HTTP_1_1, 500, "x")), null)).getInt("response_code"));
        JSONObject api = new JSONObject(JSONManager.composeDelegateMsg(new PPApiException("10002", "bad"), null));
        assertEquals(300, api.getInt("response_code"));
        assertEquals("bad", api.getJSONObject("value").getString("result_msg"));
        assertEquals(600, new JSONObject(JSONManager.composeDelegateMsg(new IllegalStateException(), null)).getInt("response_code"));
    }
}
