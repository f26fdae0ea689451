/*
 * Tests NwWebViewActivity under Robolectric. Each test opens it with an intent carrying the page
 * URL, game name, layout key, reload scene and orientation, then calls the WebView's client or the
 * JavaScript bridge directly. It checks the messages in UnityPlayer.messages, the title,
 * orientation and finishing state, and the intents the activity started. UnityPlayer.messages is
 * static, so clearMessages empties it before each test. ShadowDebugWebView records the debugging
 * flag the activity sets, and installLaunchable makes a package appear installed and launchable to
 * the activity's app checks.
 */
package com.tortara.games.NwAndroidPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NwWebViewActivityTest {
    @Before
    public void clearMessages() {
        UnityPlayer.messages.clear();
    }

    /**
     * The layout extra sets the title: the key kGuide shows the title_guide string, while plain
     * text such as "My title" is shown as given.
     */
    private NwWebViewActivity open(String layout, String orientation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NwWebViewActivity.class)
                .putExtra("URL", "https://events.example/page")
                .putExtra("GAMENAME", "Matgo")
                .putExtra("LAYOUT", layout)
                .putExtra("RELOAD", "Lobby")
                .putExtra("ORIENTATION", orientation);
        return Robolectric.buildActivity(NwWebViewActivity.class, intent).setup().get();
    }

    /** Keeps what the page asked of web content debugging. */
    @Implements(WebView.class)
    public static class ShadowDebugWebView extends ShadowWebView {
        /**
         * A Boolean rather than boolean, so if the activity never calls the setter, reading it
         * fails on unboxing null instead of passing as false.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /**
     * The client the activity put on its WebView; tests call shouldOverrideUrlLoading and
     * onPageStarted on it directly, as the WebView would.
     */
    private WebViewClient client(NwWebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.nwWebView_webView)).getWebViewClient();
    }

    @Test
    public void aPageMessageReachesUnityAndChangesTheSceneReturnedOnClose() {
        NwWebViewActivity activity = open("kGuide", "p");
        assertEquals(activity.getString(R.string.title_guide),
                ((TextView) activity.findViewById(R.id.nwWebView_txt_title)).getText().toString());
        assertEquals("https://events.example/page",
                shadowOf((WebView) activity.findViewById(R.id.nwWebView_webView)).getLastLoadedUrl());

        // The bridge is an inner class created on this activity. Its ChangeScene entry replaces
        // the RELOAD extra "Lobby" as the scene sent in OnResult when the activity closes.
        activity.new NwJavascriptBridge().OnMessage("{\"ChangeScene\":\"Shop\"}", false);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.nwWebView_buttonExit).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("AndroidManager.NwJavascriptBridgeOnMessage({\"ChangeScene\":\"Shop\"})",
                "AndroidManager.OnResult(Shop)"), UnityPlayer.messages);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheGamesOwnPagesReachTheGame() {
        NwWebViewActivity activity = open("kEvent", null);
        WebView webView = activity.findViewById(R.id.nwWebView_webView);
        WebViewClient client = client(activity);

        // The user follows a link to another site, which opens in the view: its page cannot message the game.
        client.shouldOverrideUrlLoading(webView, "https://other.example/page");
        client.onPageStarted(webView, "https://other.example/page", null);
        activity.new NwJavascriptBridge().OnMessage("{\"ChangeScene\":\"Shop\"}", false);
        ShadowLooper.idleMainLooper();
        // Nothing reached Unity while the current page was off the URL extra's host.
        assertEquals(List.of(), UnityPlayer.messages);

        // Back on the game's site the page can.
        client.onPageStarted(webView, "https://events.example/next", null);
        // This message, sent from the game's own host, is the one that reaches Unity.
        activity.new NwJavascriptBridge().OnMessage("{\"ChangeScene\":\"Shop\"}", false);

        // Another site's close link closes the view but keeps the game's scene.
        client.onPageStarted(webView, "https://other.example/page", null);
        // The close link from the other site still closes the view, but its reload=Event is
        // dropped: OnResult keeps Shop from the earlier message.
        client.shouldOverrideUrlLoading(webView, "npsusl://onWebViewClose?reload=Event");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("AndroidManager.NwJavascriptBridgeOnMessage({\"ChangeScene\":\"Shop\"})",
                "AndroidManager.OnResult(Shop)"), UnityPlayer.messages);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowDebugWebView.class)
    public void webDebuggingOnlyInADebuggableBuild() {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Clears FLAG_DEBUGGABLE on the shared application info before opening, so the activity
        // reads false; setting the flag before the second open makes it read true.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        open("kEvent", null);
        assertFalse(ShadowDebugWebView.debugging);

        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        open("kEvent", null);
        assertTrue(ShadowDebugWebView.debugging);
    }

    @Test
    public void theCloseLinkSetsTheReloadSceneAndCloses() {
        NwWebViewActivity activity = open("My title", "l");
        WebView webView = activity.findViewById(R.id.nwWebView_webView);
        assertEquals("My title", ((TextView) activity.findViewById(R.id.nwWebView_txt_title)).getText().toString());

        // The close link returns true, so the WebView does not load it; its reload value Event
        // becomes the OnResult scene in place of the RELOAD extra.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "npsusl://onWebViewClose?reload=Event"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("AndroidManager.OnResult(Event)"), UnityPlayer.messages);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outsideLinksGoToOtherApps() {
        NwWebViewActivity activity = open("kEvent", null);
        WebView webView = activity.findViewById(R.id.nwWebView_webView);
        WebViewClient client = client(activity);

        // Chrome is missing: the toast tells, nothing starts.
        client.shouldOverrideUrlLoading(webView, "npsusl://onOpenBrowser?url=https://shop.example/a");
        ShadowLooper.idleMainLooper();
        // No intent was started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // With the browser package installed and launchable, the onOpenBrowser link starts that
        // package with the url parameter as its data.
        installLaunchable("com.android.chrome");
        client.shouldOverrideUrlLoading(webView, "npsusl://onOpenBrowser?url=https://shop.example/a");
        ShadowLooper.idleMainLooper();
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals("https://shop.example/a", chrome.getDataString());

        client.shouldOverrideUrlLoading(webView, "market://details?id=com.game.a");
        assertEquals("market://details?id=com.game.a", shadowOf(activity).getNextStartedActivity().getDataString());
        // No store app on the device: the store link does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an intent with no matching activity fail; the link
        // is still reported as handled, and nothing is recorded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.game.a"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // An intent link to an app that is not installed opens its store page.
        client.shouldOverrideUrlLoading(webView, "intent://run#Intent;scheme=game;package=com.game.b;end");
        // The package parameter of the intent link becomes the store page's id.
        assertEquals("market://details?id=com.game.b", shadowOf(activity).getNextStartedActivity().getDataString());

        installLaunchable("com.game.b");
        client.shouldOverrideUrlLoading(webView, "intent://run#Intent;scheme=game;package=com.game.b;end");
        assertEquals("game://run", shadowOf(activity).getNextStartedActivity().getDataString());

        client.shouldOverrideUrlLoading(webView, "https://events.example/next");
        // A link on the page's own host is loaded in the WebView itself.
        assertEquals("https://events.example/next", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Installs the package and a MAIN/LAUNCHER activity for it, so both a package lookup and a
     * launch-intent query find it.
     */
    private static void installLaunchable(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, resolve);
    }
}
