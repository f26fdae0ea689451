/*
 * Tests PPApp.checkCrackApp against PlatformServer. install registers a package with a launcher
 * activity in the shadow package manager. The check then reacts depending on the package and the
 * context it is given. With the application context it shows a toast naming the package and kills
 * the process after a delay. With an Activity it shows an alert dialog and kills the process when
 * the positive button is pressed. An unlisted package causes neither.
 */
package com.brareno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import com.brareno.base.PPBase;
import com.brareno.network.PPNetwork;
import com.brareno.network.model.PPApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPAppTest {
    /**
     * The application object Robolectric creates for this test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Unlike SdkTests.start, this setup does not reset the data cache. It only points DEV at the
     * server and starts the base.
     */
    @Before
    public void pointAtServer() {
        PlatformServer.start();
        PPApiServer.DEV.setAddress(PlatformServer.address());
        PPNetwork.setApiServer(PPApiServer.DEV);
        PPBase.Factory.getInstance().initialize(app);
    }

    private void install(String packageName) {
        // The activity name only needs to exist; the package name is what the check compares.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the package appear as an installed app that can be
        // launched.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Runs at most 500 rounds of 10 ms sleep plus a main-looper idle, about 5 seconds. It returns
     * silently on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void crackToolInstalledShowsToastAndEndsProcess() throws Exception {
        install("com.dimonvideo.luckypatcher");
        PPApp.checkCrackApp(app);
        // The check waits on a network reply off the main thread, so the test polls instead of
        // idling once.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("com.dimonvideo.luckypatcher"));
        // When the toast appears the process is still alive; idling 5 seconds of looper time runs
        // the delayed kill.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void crackToolWithActivityAsksThenEndsProcess() throws Exception {
        install("cc.madkite.freedom");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PPApp.checkCrackApp(activity);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("cc.madkite.freedom"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Pressing the positive button posts the kill, and the idle below runs it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void noCrackToolDoesNothing() throws Exception {
        install("com.example.notes");
        PPApp.checkCrackApp(app);
        // The reply has come when the network task is done; give it the same time as above.
        Thread.sleep(300);
        // 6 seconds covers the 5-second kill delay seen above, so a missing toast or kill is not a
        // timing gap.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(false, ShadowProcess.wasKilled(Process.myPid()));
    }
}
