/*
 * Tests SDK start-up through PPSdk.initialize, the manifest checks in PPValidate, and the newbie
 * invitation and push-token flows against PlatformServer. record builds callbacks that append to a
 * shared results list, so assertions read outcomes in the order they arrived. A success with null
 * is stored as "success", and a failure as its PPException.
 */
package com.brareno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.config.PPOptionConfig;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPInitException;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.push.PPPushRemote;
import com.brareno.push.internal.PPPushRemoteImpl;
import com.brareno.referrer.PPReferrer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPSdkTest {
    /**
     * JUnit creates a new instance for each test, so this list starts empty in every test.
     */
    private final List<Object> results = new ArrayList<>();

    private <T> PPCallback<T> record() {
        return new PPCallback<T>() {
            @Override
            public void onSuccess(T result) {
                // Void successes arrive as null; storing "success" lets them compare with List.of.
                results.add(result == null ? "success" : result);
            }

            @Override
            public void onFail(PPException e) {
                results.add(e);
            }
        };
    }

    @Test
    public void initializeAppliesConfigAndReportsOnce() {
        Context app = SdkTests.start();
        try {
            // A null context and config throw PPInitException at once, and the check after it
            // shows that no callback ran.
            PPSdk.initialize(null, null, record());
            fail();
        } catch (PPInitException e) {
            assertTrue(results.isEmpty());
        }

        // Orientation 2 becomes SCREEN_ORIENTATION_SENSOR_LANDSCAPE, as the assertion below reads
        // back, and the crack-app check is switched off.
        PPSdk.initialize(app, new PPConfig(new PPScreenConfig.Builder().setOrientation(2).build(),
                new PPOptionConfig.Builder().setCheckCrackApp(false).build()), record());
        assertEquals(List.of("success"), results);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, PPScreenConfig.getOrientation());
        assertEquals(false, PPOptionConfig.checkCrackApp());
        // The environment toast is posted with a delay; idling 300 ms lets it show. It names DEV
        // because start pointed the SDK at PPApiServer.DEV.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("P+ SDK Environment : DEV", ShadowToast.getTextOfLatestToast());

        // A second start only reports success; its config is not applied.
        PPSdk.initialize(app, new PPConfig(new PPScreenConfig.Builder().setOrientation(1).build()), record());
        assertEquals(List.of("success", "success"), results);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, PPScreenConfig.getOrientation());
    }

    @Test
    public void validationFailsWithoutManifestEntries() {
        Context app = SdkTests.start();
        // With the test manifest's entries present, all four checks return without throwing.
        PPValidate.checkApplicationInfo();
        PPValidate.hasPPActivity(app);
        PPValidate.hasPPProvider(app);
        PPValidate.hasPPReceiver(app);

        shadowOf(app.getPackageManager()).removeReceiver(new ComponentName(app, PPReceiver.class));
        assertInitFails(() -> PPValidate.hasPPReceiver(app), "com.brareno.PPReceiver");
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, PPSingleTaskActivity.class));
        assertInitFails(() -> PPValidate.hasPPActivity(app), "com.brareno.PPSingleTaskActivity");
        // The provider is removed by its FileProvider class, but the failure message is expected
        // to name the provider authority.
        shadowOf(app.getPackageManager()).removeProvider(new ComponentName(app, "androidx.core.content.FileProvider"));
        assertInitFails(() -> PPValidate.hasPPProvider(app), "com.tortara.games.newmatgo.pp.fileprovider");
    }

    /**
     * fail() throws AssertionError, which is not a PPInitException, so a check that passes makes
     * the test fail. The message is passed along so a mismatch shows the actual text.
     */
    private static void assertInitFails(Runnable check, String named) {
        try {
            check.run();
            fail();
        } catch (PPInitException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(named));
        }
    }

    @Test
    public void newbieHearsInvitationAndPushTokenIsRegistered() throws Exception {
        SdkTests.start();
        SdkTests.login(5001);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PPSdk.setOnNewbieListener(record());
        // What the store's install referrer gave this install.
        PPDataCacheManager.putString("pp_install_referrer", "utm_source=invite&invite=7001");

        // The call is made with false and then with true, but the test expects only one result in
        // the list before the token step.
        PPReferrer.registerInvitationReferrer(activity, false);
        PPReferrer.registerInvitationReferrer(activity, true);
        // waitFor returns silently on timeout, so a missing result shows up as a failure of
        // get(0).
        SdkTests.waitFor(() -> !results.isEmpty());
        Map<?, ?> invitation = (Map<?, ?>) results.get(0);
        // The referrer's invite=7001 comes back as inviter "7001" with invited true.
        assertEquals(true, invitation.get("invited"));
        assertEquals("7001", invitation.get("inviter"));

        ((PPPushRemoteImpl) PPPushRemote.Factory.getInstance()).registerPushToken(activity, record());
        // The token callback's true is the second entry, after the invitation map.
        SdkTests.waitFor(() -> results.size() == 2);
        assertEquals(true, results.get(1));
        // The server keeps the token under member 5001, the member logged in above.
        assertTrue(PlatformServer.pushTokens.get(5001L).startsWith("100000000001:"));
        PPSdk.setOnNewbieListener(null);
    }
}
