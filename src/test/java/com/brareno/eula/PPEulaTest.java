/*
 * Robolectric tests of the SDK's web screens: policy agreement, terms and the customer center,
 * plus device identifiers and the local push switch. Each SDK call starts a PPActivity for result
 * from a plain host activity, and screen() builds that activity from the recorded intent. After
 * the screen finishes, deliver() hands its result to PPCallbackManager the way the host's
 * onActivityResult would. The callback appends every outcome to one shared results list, so later
 * assertions index that list by the order of the calls.
 */
package com.brareno.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.SdkTests;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.customercenter.PPCustomerCenter;
import com.brareno.device.PPDevice;
import com.brareno.network.util.PPUriUtil;
import com.brareno.push.PPPushLocal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPEulaTest {
    /**
     * Holds "success" for each onSuccess and the exception for each onFail, in call order.
     */
    private final List<Object> results = new ArrayList<>();
    private final PPCallback<Void> callback = new PPCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
            results.add("success");
        }

        @Override
        public void onFail(PPException e) {
            results.add(e);
        }
    };
    private Context app;
    private Activity host;

    @Before
    public void setUp() {
        app = SdkTests.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The screen the call opened, and its request code. */
    private PPActivity screen() {
        // Takes the most recent activity the host started for result and builds it with the same
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        PPActivity screen = Robolectric.buildActivity(PPActivity.class, started.intent).setup().get();
        // Runs the work the screen posted to the main looper, such as loading its page, before the
        // test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        // The request code is kept in the screen's own intent so that deliver() can read it back
        // later.
        screen.getIntent().putExtra("requestCode", started.requestCode);
        return screen;
    }

    /**
     * Requires the screen to have finished already, then passes its request code, result code and
     * result intent to the callback manager.
     */
    private static void deliver(PPActivity screen) {
        assertTrue(screen.isFinishing());
        PPCallbackManager.onActivityResult(screen.getIntent().getIntExtra("requestCode", 0),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void publisherPolicyIsAgreedOnceUntilReset() throws Exception {
        // Clears any earlier agreement so that the check below has to open the policy page.
        PPEula.Factory.getInstance().setAgreeAllPolicy(false);
        PPEula.Factory.getInstance().checkPublisherPolicy(host, callback);
        PPActivity screen = screen();
        // Expected address: the publisher_policy API path with app_id=1 from the started SDK.
        String page = PPUriUtil.makeApiUrl("/eula/publisher_policy") + "?app_id=1";
        WebView web = screen.findViewById(R.id.pp_webView);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // Fetches the page, picks the link labelled "Agree to all (including receiving
        // advertisements)" and follows it inside the screen.
        SdkTests.follow(screen, SdkTests.link(SdkTests.fetch(page, null), "모두 동의 (광고 수신 포함)"));
        deliver(screen);
        assertEquals(List.of("success"), results);
        assertTrue(PPEula.Factory.getInstance().isAdvertiseTerm());
        assertTrue(PPEula.Factory.getInstance().isAdvertiseNightTerm());
        // The agreement reaches PlatformServer asynchronously, keyed by this device's udid, so the
        // test waits for that record to appear.
        SdkTests.waitFor(() -> PlatformServer.advertise.containsKey(PPDevice.Factory.getInstance().getUdid()));
        assertEquals("Y", PlatformServer.advertise.get(PPDevice.Factory.getInstance().getUdid()).get("ad_night_yn"));

        // Agreed: no page. Night advertising without advertising is refused.
        PPEula.Factory.getInstance().checkPublisherPolicy(host, callback);
        // Once agreed, no screen opens. The callback still fires, which puts a second entry in
        // results, so the back-press failure below lands at index 2.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        // Advertising off with night advertising on: night advertising is refused without
        // advertising, so it reads back false.
        PPEula.Factory.getInstance().registerAgreeAdvertise(false, true);
        assertFalse(PPEula.Factory.getInstance().isAdvertiseNightTerm());

        // The policy reset asks again; leaving the page is no agreement.
        PPEula.Factory.getInstance().setAgreeAllPolicy(false);
        PPEula.Factory.getInstance().checkPublisherPolicy(host, callback);
        screen = screen();
        // Leaving with back finishes the screen with a failure, which the callback records as a
        // PPException.
        screen.getOnBackPressedDispatcher().onBackPressed();
        deliver(screen);
        assertTrue(results.get(2) instanceof PPException);

        // Terms: closing the page is done.
        PPEula.Factory.getInstance().openTermsAndPolicy(host, callback);
        screen = screen();
        // The terms page uses the /eula/terms path with the same app_id query.
        assertEquals(PPUriUtil.makeApiUrl("/eula/terms") + "?app_id=1", shadowOf((WebView) screen.findViewById(R.id.pp_webView)).getLastLoadedUrl());
        screen.findViewById(R.id.pp_btn_close).performClick();
        deliver(screen);
        // Closing the terms page is a success, recorded as the fourth entry.
        assertEquals("success", results.get(3));
    }

    @Test
    public void customerCenterDeviceInfoAndLocalPushSetting() {
        // Applies a portrait orientation for the customer center screen before it opens.
        new PPScreenConfig.Builder().setCsboardOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).build().apply();
        PPCustomerCenter.Factory.getInstance().openCustomerCenter(host, callback);
        PPActivity screen = screen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        String address = shadowOf((WebView) screen.findViewById(R.id.pp_webView)).getLastLoadedUrl();
        // After app_id the address carries further parameters, and one of them is the device udid.
        assertTrue(address.startsWith(PPUriUtil.makeApiUrl("/cs/customer_center") + "?app_id=1&"));
        assertEquals(PPDevice.Factory.getInstance().getUdid(), PPUriUtil.parseUrlParams(address).get("udid"));
        // Following the page's own address with close=true appended makes the screen finish with
        // success.
        SdkTests.follow(screen, address + "&close=true");
        deliver(screen);
        assertEquals(List.of("success"), results);

        // Device: the install's udid, or the signer's with a shared udid; the id and number need
        // the phone permission.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String udid = PPDevice.Factory.getInstance().getUdid();
        assertEquals(udid, PPDevice.Factory.getInstance().getUdid());
        PPDevice.Factory.getInstance().setShareUdid(true);
        // With sharing on, the udid becomes the name-based UUID of the ANDROID_ID bytes, the same
        // for every app on the device.
        assertEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes()).toString(), PPDevice.Factory.getInstance().getUdid());
        PPDevice.Factory.getInstance().setShareUdid(false);
        // Turning sharing off returns the install's own udid, read earlier at 179.
        assertEquals(udid, PPDevice.Factory.getInstance().getUdid());
        String androidId = "9774d56d682e549c";
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei("350000000000001");
        shadowOf(tm).setLine1Number("01012345678");
        // Without READ_PHONE_STATE the device id falls back to ANDROID_ID and the phone number is
        // null, even though the telephony shadow has values.
        assertEquals(androidId, PPDevice.Factory.getInstance().getDeviceId());
        assertNull(PPDevice.Factory.getInstance().getPhoneNumber());
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is granted, the IMEI and line number set on the shadow are returned.
        assertEquals("350000000000001", PPDevice.Factory.getInstance().getDeviceId());
        assertEquals("01012345678", PPDevice.Factory.getInstance().getPhoneNumber());

        assertTrue(PPPushLocal.Factory.getInstance().isPushAllow());
        PPPushLocal.Factory.getInstance().setPushAllow(false);
        assertFalse(PPPushLocal.Factory.getInstance().isPushAllow());
        // Restores the default seen at 195.
        PPPushLocal.Factory.getInstance().setPushAllow(true);
    }
}
