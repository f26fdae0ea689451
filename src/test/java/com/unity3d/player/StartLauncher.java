package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fendabex.adiscope.core.CoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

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
    @Test
    public void start() throws Exception {
        // The ad server stand-in with the manifest's media, reached through the SDK's sub-domain.
        AdServer.MEDIA.put("1001", "newmatgo-media-secret");
        AdServer.offerwallSample(UnityPlayerActivity.adiscopeOfferwallUnit, 45, "BASIC");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                .putString("adiscope_sub_domain", AdServer.start());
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
            click(launcher.getWindow().getDecorView(), name.trim());
            // A screen may start after a server call, and fill itself from the server: both are waited for.
            Intent next = null;
            for (int i = 0; i < 300 && next == null; i++) {
                ShadowLooper.idleMainLooper();
                next = shadowOf(launcher).getNextStartedActivity();
                Thread.sleep(10);
            }
            if (next != null) {
                Activity screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                for (int i = 0; i < 100; i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(10);
                }
                save(screen, "start-" + name.trim().replaceAll("\\W+", "-"));
            }
        }
        synchronized (UnityPlayer.messages) {
            System.out.println("UnitySendMessage calls: " + UnityPlayer.messages);
        }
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
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }
}
