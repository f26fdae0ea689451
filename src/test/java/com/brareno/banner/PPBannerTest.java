/*
 * Drives the promotion banner flow from start to finish under Robolectric. setUp seeds the local
 * platform server with an image banner and an HTML banner for the lobby. Opening banners starts a
 * PPActivity for result from the host, and bannerScreen builds that screen from the captured
 * intent. The first test walks both banners, recreates the screen, then hands the screen's result
 * to PPCallbackManager so the shared callback records "closed", and finally opens again to check
 * that the hidden banner is left out. The second test checks the hide-until times from PPDateUtil
 * and PPBannerImpl's hide bookkeeping directly.
 */
package com.brareno.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.SdkTests;
import com.brareno.banner.internal.PPBannerImpl;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.util.PPDateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPBannerTest {
    /**
     * Collects every success of the shared callback in order; bannerScreen compares its size
     * before and after a call to tell whether the call finished without opening a screen.
     */
    private final List<Object> results = new ArrayList<>();
    private final PPCallback<Void> callback = new PPCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
            results.add("closed");
        }
    };
    private Activity host;
    /**
     * Kept from the last bannerScreen call so a test can recreate that same screen later.
     */
    private ActivityController<PPActivity> screenController;

    @Before
    public void setUp() {
        SdkTests.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        String base = PlatformServer.start();
        // Banner 11 is an image banner hidden for 1 day when its box is checked, and banner 12 is
        // an HTML page hidden for 3 days; the test sees them in this list order.
        PlatformServer.banners.put("promotion:lobby", List.of(
                Map.of("app_banner_id", 11, "app_banner_cd", "IMG", "img_url", base + "/image/ff8800.png",
                        "link_url", base + "/page/event", "inner_web_view_yn", "Y", "hide_days", 1),
                Map.of("app_banner_id", 12, "app_banner_cd", "HTML", "html_url", base + "/page/sale", "hide_days", 3)));
    }

    /** The banner screen the call opened, or null when it opened none. */
    private PPActivity bannerScreen() throws InterruptedException {
        int before = results.size();
        // Stops at whichever comes first: the callback firing, as the maintenance check does with
        // nothing to show, or the host starting an activity for result. Waiting only for a started
        // activity would never end when no screen opens.
        SdkTests.waitFor(() -> results.size() > before || shadowOf(host).peekNextStartedActivityForResult() != null);
        // Consumes the recorded start, so a later call sees only newer starts.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        // Builds the screen from the exact intent the SDK sent, so it gets the same content and
        // bundle extras.
        screenController = Robolectric.buildActivity(PPActivity.class, started.intent).setup();
        PPActivity screen = screenController.get();
        // Runs work the screen posted during setup before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The built activity has no link to the request code it was started with; storing the code
        // in its intent lets the test later hand the result to PPCallbackManager under the code
        // the SDK registered.
        screen.getIntent().putExtra("requestCode", started.requestCode);
        return screen;
    }

    @Test
    public void promotionBannersShowInTurnAndHiddenOnesAreSkipped() throws Exception {
        PPBanner.Factory.getInstance().openPromotionBanner(host, "lobby", callback);
        PPActivity screen = bannerScreen();
        ImageView image = screen.findViewById(R.id.pp_image);
        CheckBox hide = screen.findViewById(R.id.pp_cb_today_hide);
        // The image loads from the local server after setup, so the drawable is waited for before
        // the views are checked.
        SdkTests.waitFor(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pp_progress).getVisibility());
        assertEquals("오늘 하루 보지 않기", hide.getText().toString());

        // Hidden for today, then the HTML banner.
        hide.setChecked(true);
        // Back with the box checked does not finish the screen: it records the hide and moves on
        // to the next banner in the same activity.
        screen.getOnBackPressedDispatcher().onBackPressed();
        WebView web = screen.findViewById(R.id.pp_webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(PlatformServer.start() + "/page/sale", shadowOf(web).getLastLoadedUrl());
        // The same checkbox is reused; its label now follows banner 12's hide_days of 3, and its
        // checked state is reset for the new banner.
        assertEquals("3일 동안 보지 않기", hide.getText().toString());
        assertFalse(hide.isChecked());

        // Recreated (e.g. by a configuration change it does not handle): the same banner shows.
        screen = screenController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        web = screen.findViewById(R.id.pp_webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(PlatformServer.start() + "/page/sale", shadowOf(web).getLastLoadedUrl());
        // The label is looked up again because the recreated activity has new views.
        assertEquals("3일 동안 보지 않기", ((CheckBox) screen.findViewById(R.id.pp_cb_today_hide)).getText().toString());

        // Back on the last banner finishes the screen.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        // Does what a host's onActivityResult would do, which fires the callback's onSuccess
        // exactly once.
        PPCallbackManager.onActivityResult(screen.getIntent().getIntExtra("requestCode", 0),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(List.of("closed"), results);

        // Next time only the banner not hidden is shown.
        PPBanner.Factory.getInstance().openPromotionBanner(host, "lobby", callback);
        Intent next = bannerScreen().getIntent();
        // The banner list reaches the screen as a JSON string in the bundle; banner 11, hidden in
        // the first pass, is filtered out before the screen starts.
        String banners = next.getBundleExtra(PPActivity.BUNDLE).getString("banners");
        assertTrue(banners.contains("\"app_banner_id\":12"));
        assertFalse(banners.contains("\"app_banner_id\":11"));

        // No maintenance banner: the check succeeds without a screen.
        PPBanner.Factory.getInstance().checkMaintenanceBanner(host, callback);
        // With no maintenance banner the callback fires directly, so no screen opens and a second
        // "closed" is recorded.
        assertNull(bannerScreen());
        assertEquals(List.of("closed", "closed"), results);
    }

    @Test
    public void hideLastsUntilMidnightAfterTheDays() {
        SdkTests.start();
        long now = System.currentTimeMillis();
        long tomorrow = PPDateUtil.getNextNDay(1);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(tomorrow);
        // getNextNDay(1) falls on a midnight: hour, minute and second sum to zero.
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE) + at.get(Calendar.SECOND));
        assertTrue(tomorrow > now && tomorrow <= now + TimeUnit.DAYS.toMillis(1));
        // getNextNDay(3) lies two days after getNextNDay(1). The one-hour tolerance lets a
        // daylight-saving change between them pass.
        assertEquals(TimeUnit.DAYS.toMillis(2), PPDateUtil.getNextNDay(3) - tomorrow, TimeUnit.HOURS.toMillis(1));

        PPBannerImpl banners = (PPBannerImpl) PPBanner.Factory.getInstance();
        // Banner 21 is hidden until the coming midnight, so it counts as hidden. Banner 22's time
        // from getNextNDay(0) does not count as hidden, and banner 23 was never added.
        banners.addBannerTodayHide(21, tomorrow);
        banners.addBannerTodayHide(22, PPDateUtil.getNextNDay(0));
        assertTrue(banners.isBannerHidden(21));
        assertFalse(banners.isBannerHidden(22));
        assertFalse(banners.isBannerHidden(23));
    }
}
