package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.android.vending.billing.InAppBillingService;
import com.brareno.payment.google.util.IabHelper;
import com.fendabex.adiscope.core.CoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import adserver.AdServer;

/**
 * The start command (see the README): runs the launcher under Robolectric, clicks the buttons named
 * in -Dstart.click (comma-separated), saves a PNG of each screen under target/ and prints the
 * UnitySendMessage calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartLauncher {
    /** Dialogs shown so far that have been looked at, and those saved for the current click. */
    private static int savedDialogs;
    private static int dialogs;

    @Test
    public void start() throws Exception {
        // The ad server stand-in with the manifest's media, reached through the SDK's sub-domain.
        AdServer.MEDIA.put("1001", "newmatgo-media-secret");
        AdServer.offerwallSample(UnityPlayerActivity.adiscopeOfferwallUnit, 45, "BASIC");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                .putString("adiscope_sub_domain", AdServer.start());
        // The game's rewarded-interstitial unit, filled by the Pangle stand-in.
        AdServer.RI_MEDIA.put("1001", Map.of("live", true, "riLoadTimeoutSecond", 20,
                "networks", Map.of("pangle", Map.of("networkTimeout", 10000, "networkLatency", 0))));
        AdServer.UNITS.put("rewarded-interstitial/" + UnityPlayerActivity.rewardedUnitId, Map.of("live", true,
                "active", true, "desc", "Watch an ad for 100 coins", "timer", 5, "rewardUnit", "coin", "rewardAmount", 100,
                "waterfallInstances", List.of(Map.of("networkName", "pangle", "instanceName", "pangle-1", "ecpm", 2.5,
                        "clientReward", true, "serverParameters", Map.of("app_id", "8001", "placement_id", "matgo-reward")))));
        // The store app's billing service stand-in answers the billing bind intent, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabHelper.SERVICE_ACTION).setPackage(IabHelper.STORE_PACKAGE),
                new ComponentName(IabHelper.STORE_PACKAGE, InAppBillingService.class.getName()),
                new InAppBillingService(RuntimeEnvironment.getApplication()));
        // The player granted the accounts permission the facade's login checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        Activity launcher = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        for (int i = 0; i < 300 && !CoreManager.getInstance().isInitialized(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        save(launcher, "start-launcher");
        String clicks = System.getProperty("start.click", "");
        for (String name : clicks.split(",")) {
            if (name.isBlank()) {
                continue;
            }
            String file = "start-" + name.trim().replaceAll("\\W+", "-");
            dialogs = 0;
            click(launcher.getWindow().getDecorView(), name.trim());
            settle(file);
            Dialog dialog = ShadowDialog.getLatestDialog();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next == null && dialog != null && dialog.isShowing()) {
                save(dialog.getWindow(), file);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
            if (next != null) {
                Activity screen = open(next, file);
                // A screen that this screen starts by itself (the offerwall link's sponsorship detail) is
                // saved, then closed with back as the player would, and its result handed back.
                Intent after = shadowOf(screen).getNextStartedActivity();
                if (after != null) {
                    Activity top = open(after, file);
                    save(top, file + "-next");
                    top.onBackPressed();
                    shadowOf(screen).receiveResult(after, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                    settle(file);
                }
                save(screen, file);
                // A screen that closed by itself (a sign-in) hands its result back to the launcher.
                if (screen.isFinishing()) {
                    shadowOf(launcher).receiveResult(next, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                    for (int i = 0; i < 100; i++) {
                        ShadowLooper.idleMainLooper();
                        Thread.sleep(10);
                    }
                    save(launcher, file + "-result");
                }
            }
        }
        synchronized (UnityPlayer.messages) {
            System.out.println("UnitySendMessage calls: " + UnityPlayer.messages);
        }
    }

    /**
     * Lets the server answer and 30 s of the app's time pass (popup countdowns, ads playing), and saves
     * each dialog as it shows, numbered within the click.
     */
    private static void settle(String file) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (; savedDialogs < shown.size(); savedDialogs++) {
                if (shown.get(savedDialogs).isShowing()) {
                    save(shown.get(savedDialogs).getWindow(), file + "-dialog-" + ++dialogs);
                }
            }
        }
    }

    private static Activity open(Intent intent, String file) throws Exception {
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle(file);
        return screen;
    }

    private static boolean click(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void save(Activity activity, String name) throws Exception {
        save(activity.getWindow(), name);
    }

    private static void save(Window window, String name) throws Exception {
        View root = window.getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }
}
