/*
 * Drives the SDK's rewarded interstitial API end to end under Robolectric. Each test fills the
 * static AdServer maps for media and units and the PangleAdapter NO_FILL and SILENT sets. It then
 * calls load, preloadUnit, preloadAll, show or showWithPopup, and checks three things: the
 * listener strings in heard, the requests AdServer received, and the dialogs Robolectric recorded.
 * setUp resets that shared static state, builds a host activity whose manifest metadata points the
 * SDK at the started server, and calls startSdk, which swaps in a new CoreManager and
 * TransactionQueue. await polls with real sleeps for work that finishes off the main thread, while
 * advance moves the main looper clock so countdowns, network and unit time-outs, and the retry
 * queue fire without waiting.
 */
package com.fendabex.adiscope.core.rewardedinterstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.AdiscopeNetworkResult;
import com.fendabex.adiscope.adapter.pangle.PangleAdapter;
import com.fendabex.adiscope.core.CoreManager;
import com.fendabex.adiscope.core.queue.TransactionQueue;
import com.fendabex.adiscope.model.UnitStatus;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.rewardedinterstitial.RewardedInterstitialAd;
import com.fendabex.adiscope.rewardedinterstitial.RewardedInterstitialAdShowListener;
import com.fendabex.adiscope.util.ResId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * Rewarded interstitial ads from the SDK's public calls, against the ad server stand-in and the
 * Pangle stand-in adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedInterstitialManagerTest {
    /**
     * Server paths for the reward grant and the view statistics; last() reads the newest request
     * on each, and the tests wait on them arriving.
     */
    private static final String REWARD = "/v2/reward/rewarded-interstitial";
    private static final String STATS = "/v2/rewarded-interstitial/stats/view";
    /**
     * Kept so tests can drive the host's lifecycle (pause, stop, destroy), not just read the
     * activity it built.
     */
    private ActivityController<Activity> host;
    private Activity activity;
    private RewardedInterstitialAd ad;
    /**
     * Every listener callback as one string, such as "loaded RI1" or "showFailed RI1 9", in
     * arrival order; a concurrent list because await reads it while callbacks append to it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The 300 MB minimum free memory for media 1001 is what the memory check in
        // skipKeepsTheAdAndShowWithoutPopupChecksMemory tests against.
        AdServer.MEDIA.put("1001", "newmatgo-media-secret");
        AdServer.MEDIA_FLAGS.put("1001", Map.of("reqMinMemory", 300));
        // These maps and the adapter sets are static and outlive a test, so they are cleared or
        // refilled before any SDK call.
        AdServer.REFUSING.clear();
        AdServer.UNITS.clear();
        AdServer.RECEIVED.clear();
        // A 20 s unit time-out is longer than the 3 s network time-out set in media(), so only
        // network time-outs end loads unless a test lowers it.
        media(20);
        unit("RI1", true, List.of(pangle("p-1", 3.0)), List.of());
        PangleAdapter.NO_FILL.clear();
        PangleAdapter.SILENT.clear();
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        // The SDK reads its server sub-domain from the manifest metadata, so the address from
        // AdServer.start() must be written there before initialization.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("adiscope_sub_domain", AdServer.start());
        startSdk();
    }

    /** A new SDK, as on a fresh start of the app, initialized with the manifest's media. */
    private void startSdk() throws Exception {
        // CoreManager and TransactionQueue are singletons. Nulling their static fields by
        // reflection makes getInstance build new ones, as after a restart, so a later startSdk
        // call picks up changed media settings.
        Field instance = CoreManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field queue = TransactionQueue.class.getDeclaredField("queue");
        queue.setAccessible(true);
        queue.set(TransactionQueue.getInstance(), null);
        // The AtomicReference starts null so await can tell "no answer yet" from a false result.
        AtomicReference<Boolean> ok = new AtomicReference<>();
        CoreManager.getInstance().initialize(activity, ok::set);
        await(() -> ok.get() != null);
        assertTrue(ok.get());
        CoreManager.getInstance().setUserId("user-1");
        // ad is replaced on each startSdk call and gets a new listener; heard itself is not
        // cleared here, so tests clear it when they need a clean list.
        ad = CoreManager.getInstance().getRewardedInterstitialAd(activity);
        ad.setRewardedInterstitialAdListener(new RewardedInterstitialAdShowListener() {
            public void onRewardedInterstitialAdLoaded(String u) { heard.add("loaded " + u); }
            public void onRewardedInterstitialAdFailedToLoad(String u, AdiscopeError e) { heard.add("loadFailed " + u + " " + e.getCode()); }
            public void onRewardedInterstitialAdOpened(String u) { heard.add("opened " + u); }
            public void onRewardedInterstitialAdClosed(String u) { heard.add("closed " + u); }
            public void onRewardedInterstitialAdFailedToShow(String u, AdiscopeError e) { heard.add("showFailed " + u + " " + e.getCode()); }
            public void onRewardedInterstitialAdSkipped(String u) { heard.add("skipped " + u); }
            public void onRewardedInterstitialAdRewarded(String u, RewardItem r) { heard.add("rewarded " + u + " " + r.getType() + " " + r.getAmount()); }
        });
    }

    /**
     * Unit load time-out in seconds, plus a 3000 ms time-out and zero latency for each network;
     * the time-out tests count on those 3 s.
     */
    private static void media(int riLoadTimeoutSecond) {
        AdServer.RI_MEDIA.put("1001", Map.of("live", true, "riLoadTimeoutSecond", riLoadTimeoutSecond, "networks", Map.of(
                "pangle", Map.of("networkTimeout", 3000, "networkLatency", 0),
                "admob", Map.of("networkTimeout", 3000, "networkLatency", 0))));
    }

    /**
     * The 3 s timer makes the popup countdown end after about 3 s, which is why tests advance 3100
     * ms. The 100 coin reward and the description are what the reward and title assertions expect.
     */
    private static void unit(String id, boolean active, List<?> waterfall, List<?> bidding) {
        AdServer.UNITS.put("rewarded-interstitial/" + id, Map.of("live", true, "active", active,
                "desc", "Watch an ad for 100 coins", "timer", 3, "rewardUnit", "coin", "rewardAmount", 100,
                "waterfallInstances", waterfall, "biddingInstances", bidding));
    }

    /** A Pangle instance whose placement id is its name. */
    private static Map<String, Object> pangle(String name, double ecpm) {
        // The instance name doubles as the placement id, so NO_FILL and SILENT entries and
        // reported instanceName values are the same strings.
        return Map.of("networkName", "pangle", "instanceName", name, "ecpm", ecpm, "clientReward", true,
                "serverParameters", Map.of("app_id", "8001", "placement_id", name));
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), draining the main looper each round so
     * posted callbacks run; the final assertTrue fails with "timed out" instead of returning
     * quietly.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Moves the paused main looper's clock forward and runs everything due by then, so SDK timers
     * fire at once.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A failed load never adds "loaded", so it ends in await's time-out failure rather than
     * returning.
     */
    private void load(String unitId) throws InterruptedException {
        ad.load(unitId);
        await(() -> heard.contains("loaded " + unitId));
    }

    /**
     * Null when nothing has arrived on the path yet, which lets await conditions test for arrival.
     */
    private static AdServer.Request last(String path) {
        List<AdServer.Request> list = AdServer.received(path);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The SDK's events of that name for the unit, as the server received them. */
    private static List<JSONObject> events(String name, String unitId) {
        // Matches on the event name and on the unitId inside the JSON data field; a data field
        // that is not JSON fails the test instead of being skipped.
        List<JSONObject> list = new ArrayList<>();
        for (AdServer.Request r : AdServer.received("/v2/event")) {
            try {
                JSONObject data = new JSONObject(r.field("data"));
                if (r.field("name").equals(name) && unitId.equals(data.optString("unitId"))) {
                    list.add(data);
                }
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
        return list;
    }

    private static TextView text(Dialog dialog, String name) {
        return dialog.findViewById(ResId.getId(dialog.getContext(), name));
    }

    /**
     * Depth-first search for the first TextView whose text equals the label. It clicks that view
     * and returns true, or returns false if no view matches. This is how the ad dialog's "Close"
     * button is found under the decor view without its id.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Free memory out of a fixed 4096 MB total: 100 MB falls under the media's 300 MB minimum,
     * while 1000 MB passes it.
     */
    private void freeMemoryMb(long mb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = mb * 1024 * 1024;
        info.totalMem = 4096L * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void loadFetchesTheUnitAndFillsItThroughTheAdapter() throws Exception {
        unit("RI2", true, List.of(pangle("p-2", 1.0)), List.of());
        unit("RI_OFF", false, List.of(pangle("p-3", 1.0)), List.of());
        unit("RI_ADMOB", true, List.of(Map.of("networkName", "admob", "instanceName", "a-1",
                "serverParameters", Map.of("placement_id", "a-1"))), List.of());

        load("RI1");
        assertTrue(ad.isLoaded("RI1"));
        assertFalse(ad.isLoaded("RI2"));
        AdServer.Request info = last("/v2/rewarded-interstitial/unit/RI1");
        assertEquals("NETWORK-V1", info.field("version"));
        // The userId sent for a unit has three "|" separated parts ending in the unit id; the
        // middle part may be anything without "|".
        assertTrue(info.field("userId"), info.field("userId").matches("dXNlci0x\\|[^|]*\\|RI1"));

        // An unknown unit, an inactive one and one whose only network has no adapter fail; the
        // queue goes on to the next unit.
        ad.preloadUnit(new String[]{"NONE", "RI_OFF", "RI_ADMOB", "RI2"});
        // Five callbacks: RI1's earlier load plus one for each queued unit, handled one at a time,
        // so the order is fixed.
        await(() -> heard.size() == 5);
        assertEquals(List.of("loaded RI1", "loadFailed NONE 0", "loadFailed RI_OFF 3", "loadFailed RI_ADMOB 1",
                "loaded RI2"), heard);
        assertFalse(ad.isLoaded("RI_ADMOB"));

        heard.clear();
        // preloadAll covers the units the server holds, reloading RI1 too, and skips NONE; the
        // order is not asserted, so the callbacks are compared as a set.
        ad.preloadAll();
        await(() -> heard.size() == 4);
        assertEquals(Set.of("loaded RI1", "loaded RI2", "loadFailed RI_OFF 3", "loadFailed RI_ADMOB 1"), new HashSet<>(heard));
    }

    @Test
    public void showWithPopupCountsDownShowsTheAdAndGrantsTheReward() throws Exception {
        load("RI1");
        ad.showWithPopup("RI1");
        ShadowLooper.idleMainLooper();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertEquals("Watch an ad for 100 coins", text(intro, "tv_title").getText().toString());
        // The countdown starts from the unit's timer; after 2.5 s the number must have dropped and
        // the ad must not have opened.
        int first = Integer.parseInt(text(intro, "tv_timer_count").getText().toString());
        advance(2500);
        assertTrue(Integer.parseInt(text(intro, "tv_timer_count").getText().toString()) < first);
        assertFalse(heard.contains("opened RI1"));

        // The countdown's end shows the ad; it plays, then grants the unit's reward.
        advance(600);
        assertFalse(intro.isShowing());
        Dialog adView = ShadowDialog.getLatestDialog();
        assertNotSame(intro, adView);
        assertTrue(heard.contains("opened RI1"));
        advance(PangleAdapter.PLAY_MILLIS);
        // Waits on all three because the reward callback and the two server posts can finish in
        // any order.
        await(() -> heard.contains("rewarded RI1 coin 100") && last(REWARD) != null && last(STATS) != null);
        AdServer.Request reward = last(REWARD);
        assertEquals("p-1", reward.field("instanceName"));
        // The token leaving AdServer.RI_TOKENS is this test's sign that the server accepted the
        // grant.
        await(() -> !AdServer.RI_TOKENS.containsKey(reward.field("videoToken")));
        assertTrue(last(STATS).field("userId").matches("dXNlci0x\\|[^|]*\\|RI1"));

        assertTrue(click(adView.getWindow().getDecorView(), "Close"));
        ShadowLooper.idleMainLooper();
        assertTrue(heard.contains("closed RI1"));
        // Closing uses up the ad: isLoaded turns false, and the show below fails with code 9.
        assertFalse(ad.isLoaded("RI1"));
        // A unit is good for one show.
        ad.show("RI1");
        ShadowLooper.idleMainLooper();
        assertEquals("showFailed RI1 9", heard.get(heard.size() - 1));
    }

    @Test
    public void theCountdownEndsWhileTheAppIsInTheBackground() throws Exception {
        load("RI1");
        ad.showWithPopup("RI1");
        ShadowLooper.idleMainLooper();
        Dialog intro = ShadowDialog.getLatestDialog();
        // Moves the host to the background before the countdown ends; the timer still fires, the
        // popup closes and the ad opens.
        host.pause().saveInstanceState(new Bundle()).stop();
        advance(3100);
        assertFalse(intro.isShowing());
        assertTrue(heard.contains("opened RI1"));
    }

    @Test
    public void skipKeepsTheAdAndShowWithoutPopupChecksMemory() throws Exception {
        load("RI1");
        ad.showWithPopup("RI1");
        ShadowLooper.idleMainLooper();
        Dialog intro = ShadowDialog.getLatestDialog();
        // Skipping closes the popup without showing or using up the ad.
        text(intro, "tv_skip").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(intro.isShowing());
        assertEquals("skipped RI1", heard.get(heard.size() - 1));
        assertTrue(ad.isLoaded("RI1"));

        // The media wants 300 MB free: with less, the show fails and the ad stays loaded.
        freeMemoryMb(100);
        ad.show("RI1");
        ShadowLooper.idleMainLooper();
        assertEquals("showFailed RI1 11", heard.get(heard.size() - 1));
        assertTrue(ad.isLoaded("RI1"));

        freeMemoryMb(1000);
        ad.show("RI1");
        ShadowLooper.idleMainLooper();
        assertEquals("opened RI1", heard.get(heard.size() - 1));
        // show without a popup opens no countdown dialog: the skipped intro stays second-to-last
        // among shown dialogs, with only the ad's dialog after it.
        assertSame(intro, ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2));
    }

    @Test
    public void aRefusedRewardIsQueuedAndSentLater() throws Exception {
        // The server refuses the reward post, yet the listener still hears the reward, and the
        // refused post is still recorded.
        AdServer.REFUSING.add(REWARD);
        load("RI1");
        ad.show("RI1");
        ShadowLooper.idleMainLooper();
        advance(PangleAdapter.PLAY_MILLIS);
        await(() -> heard.contains("rewarded RI1 coin 100") && last(REWARD) != null);
        String token = last(REWARD).field("videoToken");
        // Attempts so far, refused ones included, so any later increase is a retry.
        int sent = AdServer.received(REWARD).size();
        AdServer.REFUSING.clear();

        // The transaction queue sends it again on its 30 s timer; the server takes the token once.
        await(() -> {
            advance(30000);
            return AdServer.received(REWARD).size() > sent;
        });
        // The retry carries the same videoToken rather than a new one.
        assertEquals(token, last(REWARD).field("videoToken"));
        await(() -> !AdServer.RI_TOKENS.containsKey(token));
    }

    @Test
    public void unitStatusComesFromTheServer() throws Exception {
        List<Object[]> results = new CopyOnWriteArrayList<>();
        // Both requests are in flight at once and may answer in either order, so the results are
        // keyed by whether an error came back.
        ad.getUnitStatus("RI1", (e, s) -> results.add(new Object[]{e, s}));
        ad.getUnitStatus("NONE", (e, s) -> results.add(new Object[]{e, s}));
        await(() -> results.size() == 2);
        Map<Boolean, Object[]> byError = new HashMap<>();
        for (Object[] r : results) {
            byError.put(r[0] == null, r);
        }
        assertTrue(((UnitStatus) byError.get(true)[1]).isActive());
        assertTrue(((UnitStatus) byError.get(true)[1]).isLive());
        // An unknown unit gets the INVALID_REQUEST constant itself, checked by identity.
        assertSame(AdiscopeError.INVALID_REQUEST, byError.get(false)[0]);
    }

    @Test
    public void theWaterfallRunsInOrderThenTheBiddersAboveItsFloor() throws Exception {
        PangleAdapter.NO_FILL.add("wf-5");
        unit("RI_ORDER", true, List.of(pangle("wf-5", 5.0), pangle("wf-3", 3.0), pangle("wf-1", 1.0)),
                List.of(pangle("bid", 0)));
        load("RI_ORDER");

        // wf-5 has no fill, wf-3 fills and ends the waterfall; the bidder runs with wf-3's eCPM as
        // its floor.
        await(() -> events("riNetworkLoad", "RI_ORDER").size() == 2);
        List<JSONObject> loads = events("riNetworkLoad", "RI_ORDER");
        // Only the filled load event carries showList, which tells the two riNetworkLoad events
        // apart whatever their arrival order.
        JSONObject loaded = loads.get(0).has("showList") ? loads.get(0) : loads.get(1);
        JSONObject noFill = loads.get(0).has("showList") ? loads.get(1) : loads.get(0);
        assertEquals("wf-5", noFill.getString("instanceName"));
        assertEquals("[\"wf-3\",\"bid\"]", loaded.getString("showList"));
        // The bidder's price floor is wf-3's eCPM of 3.0, not the 5.0 of wf-5, which had no fill.
        assertEquals(3.0, loaded.getDouble("priceFloor"), 0);

        // The bidder is shown first.
        ad.show("RI_ORDER");
        ShadowLooper.idleMainLooper();
        advance(PangleAdapter.PLAY_MILLIS);
        await(() -> last(STATS) != null);
        // The stats post names the bidder as the instance that played.
        assertEquals("bid", last(STATS).field("instanceName"));
    }

    @Test
    public void aFilledNetworkIsReportedAsASuccess() throws Exception {
        load("RI1");
        await(() -> events("riNetworkLoad", "RI1").size() == 1);
        // One network load event for RI1, and its result is RESULT_SUCCESS.
        assertEquals(AdiscopeNetworkResult.RESULT_SUCCESS, events("riNetworkLoad", "RI1").get(0).getInt("result"));
    }

    @Test
    public void aWaterfallThatEndsInASilentNetworkFailsAndTheNextLoadRuns() throws Exception {
        PangleAdapter.NO_FILL.add("nf");
        PangleAdapter.SILENT.add("silent");
        unit("RI_NF", true, List.of(pangle("nf", 5.0), pangle("silent", 1.0)), List.of());
        ad.load("RI_NF");
        // The clock moves only after the silent network's init event, so its 3 s time-out is
        // already running and 3100 ms passes it.
        await(() -> events("riNetworkInitialized", "RI_NF").size() == 1);
        advance(3100);
        await(() -> !heard.isEmpty());
        assertEquals(List.of("loadFailed RI_NF " + AdiscopeError.MEDIATION_ERROR.getCode()), heard);
        // A later load completing shows the failed one no longer holds up the load queue.
        load("RI1");
    }

    @Test
    public void aSilentNetworkTimesOutAndASlowUnitFailsWithTimeOut() throws Exception {
        PangleAdapter.SILENT.add("silent");
        unit("RI_SLOW", true, List.of(pangle("silent", 5.0), pangle("p-2", 1.0)), List.of());
        ad.load("RI_SLOW");
        await(() -> events("riNetworkInitialized", "RI_SLOW").size() == 1);
        // 2900 ms is inside the silent network's 3000 ms, so nothing has loaded; 200 ms more
        // passes it, and p-2 fills.
        advance(2900);
        assertFalse(ad.isLoaded("RI_SLOW"));
        // The network's 3 s are up: the next network fills.
        advance(200);
        await(() -> heard.contains("loaded RI_SLOW"));

        // A unit time-out of 2 s comes before the network's 3 s.
        media(2);
        // The 2 s unit time-out reaches the SDK through a new SDK from startSdk.
        startSdk();
        heard.clear();
        unit("RI_STUCK", true, List.of(pangle("silent", 5.0)), List.of());
        ad.load("RI_STUCK");
        await(() -> events("riNetworkInitialized", "RI_STUCK").size() == 1);
        // 2100 ms passes the 2 s unit time-out but not the 3 s network time-out, so the code is
        // the unit's 10; the further 3000 ms checks that the network's own time-out adds no second
        // callback.
        advance(2100);
        assertEquals(List.of("loadFailed RI_STUCK 10"), heard);
        advance(3000);
        assertEquals(1, heard.size());
        // The load is over: the next one runs.
        load("RI1");
        // No dialog was shown anywhere in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedBidderLeavesAWaterfallFillLoadedAndFailsAUnitWithNothingLoaded() throws Exception {
        PangleAdapter.NO_FILL.add("bid");
        unit("RI_WF", true, List.of(pangle("wf", 3.0)), List.of(pangle("bid", 0)));
        unit("RI_BID", true, List.of(), List.of(pangle("bid", 0)));
        // RI_WF keeps its waterfall fill though the bidder found none; RI_BID has only the bidder,
        // so it fails with MEDIATION_ERROR.
        ad.preloadUnit(new String[]{"RI_WF", "RI_BID"});
        await(() -> heard.size() == 2);
        assertEquals(List.of("loaded RI_WF", "loadFailed RI_BID " + AdiscopeError.MEDIATION_ERROR.getCode()), heard);
        assertTrue(ad.isLoaded("RI_WF"));
        assertFalse(ad.isLoaded("RI_BID"));
    }

    @Test
    public void theTimeOutOfAnEarlierLoadDoesNotEndTheNextOne() throws Exception {
        // A unit time-out of 6 s; the unit loads at once, is shown for 5 s and loaded again.
        media(6);
        unit("RI_AGAIN", true, List.of(pangle("again-1", 5.0), pangle("again-2", 1.0)), List.of());
        load("RI_AGAIN");
        ad.show("RI_AGAIN");
        ShadowLooper.idleMainLooper();
        advance(PangleAdapter.PLAY_MILLIS);
        await(() -> heard.contains("rewarded RI_AGAIN coin 100"));
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close"));
        ShadowLooper.idleMainLooper();
        // For the second load, again-1 has no fill and again-2 never answers, so only again-2's 3
        // s network time-out can end it.
        PangleAdapter.NO_FILL.add("again-1");
        PangleAdapter.SILENT.add("again-2");
        heard.clear();
        ad.load("RI_AGAIN");
        // Two events in all: the first load's fill and again-1's no-fill from this load.
        await(() -> events("riNetworkLoad", "RI_AGAIN").size() == 2);
        // At 6 s the first load's time-out is over; at 8 s the second network's 3 s are up.
        advance(1100);
        // Nothing yet: the first load's time-out fired without failing this load.
        assertEquals(List.of(), heard);
        advance(2000);
        // again-2's 3 s are up, so the failure is MEDIATION_ERROR, not the unit time-out code.
        assertEquals(List.of("loadFailed RI_AGAIN " + AdiscopeError.MEDIATION_ERROR.getCode()), heard);
    }

    @Test
    public void afterTheActivityIsMadeAgainAUnitLoadsAndShowsOnTheNewOne() throws Exception {
        load("RI1");
        // Destroying the host activity drops the loaded ad, as the isLoaded check below shows.
        host.pause().stop().destroy();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(ad.isLoaded("RI1"));

        heard.clear();
        load("RI1");
        ad.showWithPopup("RI1");
        ShadowLooper.idleMainLooper();
        // The popup is owned by the newly built activity, not the destroyed one the ad was created
        // with.
        assertSame(next, ShadowDialog.getLatestDialog().getOwnerActivity());
        advance(3100);
        assertTrue(heard.contains("opened RI1"));
    }
}
