/*
 * Drives the ad SDK's CoreManager, AdiscopeSession and TransactionQueue under Robolectric against
 * a local AdServer, whose static tables of media secrets, flags, units, sessions, routes and
 * tokens each test sets and then inspects. setUp registers media 1001 and two units and points the
 * manifest's adiscope_sub_domain at the server. It also clears CoreManager's singleton, so every
 * test begins uninitialized. The asynchronous SDK is observed through callbacks stored in
 * AtomicReferences or concurrent lists, which await polls while it keeps the main looper running.
 * The queue tests build queues through TransactionQueue's private constructor and read its private
 * handler, queue, mutex and flushing fields by reflection.
 */
package com.fendabex.adiscope.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.queue.TransactionQueue;
import com.fendabex.adiscope.core.session.AdiscopeSession;
import com.fendabex.adiscope.model.AdiscopeUserType;
import com.fendabex.adiscope.model.UnitStatus;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * The ad SDK core against the ad server stand-in, from CoreManager's public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreManagerTest {
    /**
     * The secret the server expects for media 1001. Tests swap the server's copy to make the
     * signed init fail, and one test puts it back into the manifest as adiscope_media_secret.
     */
    private static final String SECRET = "newmatgo-media-secret";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AdServer.MEDIA.put("1001", SECRET);
        // These flags come back as session state: childMedia true as isFamilyPolicyRequired,
        // offerwallVersion 2 as isUseOfferwallV2, and reqMinMemory 300 as getReqMinMemory.
        AdServer.MEDIA_FLAGS.put("1001", Map.of("useVideo", true, "offerwallVersion", 2, "reqMinMemory", 300, "childMedia", true));
        // RV1 is live and active, while OW1 is live but inactive; unitStatusComesFromTheServer
        // expects exactly these isActive values.
        AdServer.UNITS.put("video/RV1", Map.of("live", true, "active", true));
        AdServer.UNITS.put("offerwall/OW1", Map.of("live", true, "active", false));
        // AdServer's tables are static and outlive a test, so the set of refused routes is emptied
        // before each one.
        AdServer.REFUSING.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK takes its server address from this meta-data key; tests rewrite it to an
        // unreachable loopback port to simulate a server that cannot be reached.
        metaData().putString("adiscope_sub_domain", AdServer.start());
        // A new CoreManager per test: the SDK's state starts as on a fresh start of the app.
        Field instance = CoreManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its target object.
        instance.set(null, null);
    }

    /**
     * Returns the meta-data Bundle of the package Robolectric registered for the activity. Puts
     * and removes on it are therefore what the SDK later reads as manifest values.
     */
    private Bundle metaData() throws Exception {
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData;
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep (about 10 s), idling the main looper before each
     * sleep so SDK callbacks posted there are delivered. It fails with "timed out" if done is
     * still false at the end.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the main looper and the SDK's threads run for a while. */
    private static void settle() throws InterruptedException {
        // Runs a fixed 50 rounds (about 0.5 s) with no condition. It follows a callback so that a
        // duplicate callback or an extra session init has time to appear before anything is
        // counted.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Lets the queue's 30 s timer run until done. */
    private static void flushUntil(BooleanSupplier done) throws InterruptedException {
        await(() -> {
            // Each poll moves the main looper's clock forward by 30 s, firing any queue timer due
            // by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return done.getAsBoolean();
        });
    }

    private void startSession() throws InterruptedException {
        AtomicReference<Boolean> session = new AtomicReference<>();
        // Starts only the session, not CoreManager, for the queue tests. Its Boolean result is not
        // checked, only that it arrived.
        AdiscopeSession.getInstance().initialize(activity, "1001", SECRET, session::set);
        await(() -> session.get() != null);
    }

    private Boolean initialize() throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The one-argument initialize takes the media secret from the manifest meta-data, as the
        // removed adiscope_media_secret case shows, and the Boolean its callback delivered is
        // returned.
        CoreManager.getInstance().initialize(activity, result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void initializeSignsTheSessionAndKeepsTheServerFlags() throws Exception {
        List<String> ranWhenReady = new ArrayList<>();
        // Registered before initialize; the last assert shows it ran once the core became ready.
        CoreManager.getInstance().runWhenReady(() -> ranWhenReady.add("task"));
        // Earlier tests may already have sent inits to the shared server, so this run's request
        // sits at the index equal to the count taken before it.
        int before = AdServer.received("/v2/session/init").size();

        assertTrue(initialize());

        AdServer.Request init = AdServer.received("/v2/session/init").get(before);
        assertEquals("1001", init.header("mediaId"));
        // The udid is sent both as a header and as a form field, and the two must agree.
        assertEquals(init.field("udid"), init.header("udid"));
        assertTrue(init.field("sessionTime").matches("\\d{14}"));
        assertEquals(activity.getPackageName(), init.field("packageName"));
        AdiscopeSession session = AdiscopeSession.getInstance();
        assertTrue(session.isInitialized());
        assertTrue(session.isUseVideo());
        assertTrue(session.isUseOfferwallV2());
        assertTrue(session.isFamilyPolicyRequired());
        assertEquals(300, session.getReqMinMemory());
        // The session keeps the server's token as an Authorization value using the Bearer scheme.
        assertTrue(session.getAuthorization().startsWith("Bearer "));
        assertEquals("success", CoreManager.getInstance().getInitFailInfo());
        assertEquals(List.of("task"), ranWhenReady);
    }

    @Test
    public void initializeFailsOnAWrongSecretOrNoServer() throws Exception {
        // A server secret that differs from the SDK's makes the signed init fail, and
        // getInitFailInfo then reports "Session Init Fail".
        AdServer.MEDIA.put("1001", "another-secret");
        assertFalse(initialize());
        assertEquals("Session Init Fail", CoreManager.getInstance().getInitFailInfo());

        AdServer.MEDIA.put("1001", SECRET);
        AtomicReference<Boolean> result = new AtomicReference<>();
        // Nothing listens on this loopback address, so the explicit initialize fails to connect
        // and the core stays uninitialized.
        metaData().putString("adiscope_sub_domain", "http://127.0.0.1:1");
        CoreManager.getInstance().initialize(activity, "1001", SECRET, result::set);
        await(() -> result.get() != null);
        assertFalse(result.get());
        assertFalse(CoreManager.getInstance().isInitialized());

        metaData().remove("adiscope_media_secret");
        assertFalse(initialize());
        assertEquals("Secret Key Fail", CoreManager.getInstance().getInitFailInfo());
        // Restores the manifest secret that the one-argument initialize needs.
        metaData().putString("adiscope_media_secret", SECRET);
    }

    @Test
    public void anExplicitInitializeAfterAFailedOneReachesTheManifestServer() throws Exception {
        AdServer.MEDIA.put("1001", "another-secret");
        assertFalse(initialize());
        AdServer.MEDIA.put("1001", SECRET);
        AtomicReference<Boolean> result = new AtomicReference<>();
        // After a failed init, an explicit media id and secret must still reach the address set in
        // the manifest and succeed.
        CoreManager.getInstance().initialize(activity, "1001", SECRET, result::set);
        await(() -> result.get() != null);
        assertTrue(result.get());
    }

    @Test
    public void unitStatusComesFromTheServer() throws Exception {
        List<Object[]> results = new ArrayList<>();
        // Asked before initialize, so the request is made while the core is not yet ready.
        CoreManager.getInstance().getUnitStatus("RV1", (e, s) -> results.add(new Object[]{e, s}));
        assertTrue(initialize());

        for (String unit : new String[]{"RV1", "OW1", "NONE"}) {
            CoreManager.getInstance().getUnitStatus(unit, (e, s) -> results.add(new Object[]{e, s, unit}));
        }
        await(() -> results.size() == 3);
        // Callbacks may arrive in any order, so results are keyed by the unit tag in slot 2.
        Map<String, Object[]> byUnit = new HashMap<>();
        for (Object[] r : results) {
            byUnit.put((String) r[2], r);
        }
        assertNull(byUnit.get("RV1")[0]);
        assertTrue(((UnitStatus) byUnit.get("RV1")[1]).isActive());
        assertNull(byUnit.get("OW1")[0]);
        assertFalse(((UnitStatus) byUnit.get("OW1")[1]).isActive());
        // NONE is not in AdServer.UNITS, so the SDK reports INVALID_REQUEST for it.
        assertSame(AdiscopeError.INVALID_REQUEST, byUnit.get("NONE")[0]);
    }

    @Test
    public void aLostSessionIsStartedAgainOn401() throws Exception {
        assertTrue(initialize());
        int inits = AdServer.received("/v2/session/init").size();
        // With every session forgotten, the server answers the next authorized request with 401.
        AdServer.SESSIONS.clear();

        // The caller hears once: the request run again on the new session.
        List<Object[]> results = new CopyOnWriteArrayList<>();
        CoreManager.getInstance().getUnitStatus("RV1", (e, s) -> results.add(new Object[]{e, s}));
        await(() -> !results.isEmpty());
        settle();
        // Exactly one more init: the 401 led to one re-init, and the request run again did not
        // cause another.
        assertEquals(inits + 1, AdServer.received("/v2/session/init").size());
        assertEquals(1, results.size());
        assertNull(results.get(0)[0]);
        assertTrue(((UnitStatus) results.get(0)[1]).isLive());

        // A new session refused as well: the caller hears the failure, once.
        AdServer.MEDIA.put("1001", "another-secret");
        AdServer.SESSIONS.clear();
        results.clear();
        CoreManager.getInstance().getUnitStatus("RV1", (e, s) -> results.add(new Object[]{e, s}));
        await(() -> !results.isEmpty());
        settle();
        assertEquals(1, results.size());
        // The refused re-init reaches the original caller as INVALID_REQUEST in its single
        // callback.
        assertSame(AdiscopeError.INVALID_REQUEST, results.get(0)[0]);
    }

    @Test
    public void aSessionInitThatCannotReadTheDeviceIdFailsAndRunsTheQueuedRequests() throws Exception {
        // The SDK's client reaches the stand-in.
        AtomicReference<Boolean> ready = new AtomicReference<>();
        AdiscopeSession.getInstance().initialize(activity, "1001", SECRET, ready::set);
        await(() -> ready.get() != null);
        // A context whose SharedPreferences throw, so the new session cannot read the device id it
        // keeps there.
        Context noStorage = new ContextWrapper(activity) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("storage not available");
            }
        };
        // A separate AdiscopeSession beside the singleton set up above, so its failure leaves the
        // shared session intact.
        AdiscopeSession session = new AdiscopeSession();
        AtomicReference<Boolean> result = new AtomicReference<>();
        session.initialize(noStorage, "1001", SECRET, result::set);
        // Queued while that init runs.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // The request goes to the new session while its init is still running, so it waits in that
        // session's queue.
        session.execute(AdiscopeSession.getAdiscopeService().getVideoUnitStatus("RV1", "1001"), new Callback<UnitStatus>() {
            // Any outcome counts, an HTTP code or -1 for a failure; the test only needs the queued
            // request to be run rather than left waiting.
            public void onResponse(Executor<UnitStatus> executor, Response<UnitStatus> response) { codes.add(response.code()); }
            public void onFailure(Executor<UnitStatus> executor, Throwable t) { codes.add(-1); }
        });
        // Waits for both the failed init and the queued request's callback, because a failed init
        // must still run what was queued.
        await(() -> result.get() != null && !codes.isEmpty());
        assertFalse(result.get());
        assertFalse(session.isInitialized());
    }

    @Test
    public void userSettingsAreKeptAndTheGettersHandOutTheirAds() throws Exception {
        CoreManager core = CoreManager.getInstance();
        assertTrue(initialize());
        // ADULT reads back as childYN "NO".
        core.setUserType("user-1", AdiscopeUserType.ADULT);
        // Form encoding turns the space into + and & into %26, as the assert below expects.
        core.setRewardedCheckParam("a b&c");
        core.setCloudFrontProxy(false);

        assertEquals("user-1", core.getUserId());
        assertEquals("NO", core.getChildYN());
        assertEquals("a+b%26c", core.getEncodedRewardedCheckParam());
        assertTrue(core.getFullUserId("unit").startsWith("dXNlci0x|"));

        assertNotNull(core.getRewardedVideoAd(activity));
        // A null activity returns the same rewarded video object, so that ad is one shared
        // instance.
        assertSame(core.getRewardedVideoAd(null), core.getRewardedVideoAd(activity));
        assertNotNull(core.getInterstitialAd(activity));
        assertNotNull(core.getMiscAd(null));
        assertNotNull(core.getOfferwallAd(activity));
        assertNotNull(core.getRewardedInterstitialAd(activity));
        // setUserId returns true and replaces the id getUserId reports.
        assertTrue(core.setUserId("user-2"));
        assertEquals("user-2", core.getUserId());
    }

    @Test
    public void aQueuedRewardIsSentByTheTimerAndSurvivesARestart() throws Exception {
        startSession();
        TransactionQueue first = newQueue();
        assertTrue(first.initialize(activity));
        List<String> handedOut = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            Bundle reward = new Bundle();
            reward.putString("unitId", "RV1");
            // Each token is issued by the server for RV1 before it is queued, so the server can
            // accept it when it is sent.
            handedOut.add(AdServer.videoToken("RV1"));
            reward.putString("videoToken", handedOut.get(i));
            first.queueEvent("requestVideoReward", reward);
            // One at a time: each event is added on its own thread, so only this keeps their order.
            int queued = i + 1;
            await(() -> size(first) == queued);
        }
        // The app ends before the queue's timer ran; a new queue on the same file sends what is left.
        ((android.os.Handler) field(first, "handler")).removeCallbacksAndMessages(null);
        // The count of rewards already sent by earlier tests; the 100 this test sends come after
        // this index.
        int sent = AdServer.received("/v2/reward/video").size();
        TransactionQueue restarted = newQueue();
        assertTrue(restarted.initialize(activity));
        // The restarted queue reads the same file and holds all 100 tokens in the order they were
        // queued.
        assertEquals(handedOut, tokens(restarted));
        // A token the server never handed out: refused, then dropped with the rest.
        Bundle reward = new Bundle();
        reward.putString("videoToken", "token-100");
        restarted.queueEvent("requestVideoReward", reward);
        // The queue keeps at most 100 items: the oldest made room for the new one.
        List<String> kept = new ArrayList<>(handedOut.subList(1, 100));
        kept.add("token-100");
        // Polled because the add runs on its own thread.
        await(() -> kept.equals(tokens(restarted)));

        // The queue's 30 s timer sends the queued items, then waits three minutes before the next flush.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return size(restarted) == 0;
        });
        List<String> tokens = new ArrayList<>();
        // The next 100 sends are the 99 kept tokens and token-100, in queue order, each sent once.
        for (AdServer.Request r : AdServer.received("/v2/reward/video").subList(sent, sent + 100)) {
            tokens.add(r.field("videoToken"));
        }
        assertEquals(kept, tokens);
        // The server took each token sent; the oldest, dropped unsent from the full queue, is still open.
        assertTrue(AdServer.VIDEO_TOKENS.containsKey(handedOut.get(0)));
        assertTrue(kept.stream().noneMatch(AdServer.VIDEO_TOKENS::containsKey));
    }

    /** A full queue; events queued while it is sent each drop its oldest item, already on its way. */
    @Test
    public void eventsQueuedWhileAFullQueueIsSentStayQueued() throws Exception {
        startSession();
        TransactionQueue queue = newQueue();
        assertTrue(queue.initialize(activity));
        for (int i = 0; i < 100; i++) {
            queue.queueEvent("requestVideoReward", videoReward(AdServer.videoToken("RV1")));
            int queued = i + 1;
            await(() -> size(queue) == queued);
        }
        // The server holds the first reward until three more events are queued.
        AdServer.Route take = routes().get("POST /v2/reward/video");
        CountDownLatch queuedMore = new CountDownLatch(1);
        // The replacement route blocks each reward request until the latch opens, which holds the
        // flush partway through its sends.
        AdServer.route("POST", "/v2/reward/video", r -> {
            queuedMore.await();
            return take.handle(r);
        });
        try {
            int sent = AdServer.received("/v2/reward/video").size();
            // Returns once the first of the 100 requests has reached the server and is blocked
            // there.
            flushUntil(() -> AdServer.received("/v2/reward/video").size() > sent);
            List<String> later = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                later.add(AdServer.videoToken("RV1"));
                queue.queueEvent("requestVideoReward", videoReward(later.get(i)));
                String token = later.get(i);
                // Each add is awaited by its token, because the size stays at 100 while the oldest
                // item is dropped to make room.
                await(() -> tokens(queue).contains(token));
            }
            queuedMore.countDown();
            // Once released, the flush removes the items it sent, leaving only the three later
            // events, which it does not send.
            await(() -> later.equals(tokens(queue)));
            // Only the 100 items taken when the flush began were sent, including the three dropped
            // from the queue for the later events.
            assertEquals(sent + 100, AdServer.received("/v2/reward/video").size());
        } finally {
            // Puts the route back for other tests, since routes are static server state.
            AdServer.route("POST", "/v2/reward/video", take);
        }
    }

    @Test
    public void aRewardTheServerCouldNotTakeIsSentByALaterFlush() throws Exception {
        startSession();
        TransactionQueue queue = newQueue();
        assertTrue(queue.initialize(activity));

        // Rewards while the server refuses them (503).
        AdServer.REFUSING.add("/v2/reward/video");
        AdServer.REFUSING.add("/v2/reward/rewarded-interstitial");
        String video = AdServer.videoToken("RV1");
        AdServer.RI_TOKENS.put("ri-refused", "RI1");
        int sent = AdServer.received("/v2/reward/rewarded-interstitial").size();
        queue.queueEvent("requestVideoReward", videoReward(video));
        // Each add is awaited before the next, so the two items land in order.
        await(() -> size(queue) == 1);
        queue.queueEvent("requestRewardedInterstitialReward", riReward("ri-refused"));
        await(() -> size(queue) == 2);
        // Flushes until the second item's request reaches the server; both requests are refused
        // with 503.
        flushUntil(() -> AdServer.received("/v2/reward/rewarded-interstitial").size() > sent);
        // Waits for that flush to end before the server accepts again, so the refused pass cannot
        // overlap the next one.
        await(() -> !(Boolean) field(queue, "flushing"));
        AdServer.REFUSING.clear();
        // The next event queued brings the next flush forward; it sends them all.
        String next = AdServer.videoToken("RV1");
        queue.queueEvent("requestVideoReward", videoReward(next));
        // The server removes a token from VIDEO_TOKENS once it accepts it, so the token's absence
        // marks the reward as delivered.
        flushUntil(() -> !AdServer.VIDEO_TOKENS.containsKey(next));
        // The earlier refused rewards stayed queued and went out with this flush.
        assertFalse(AdServer.VIDEO_TOKENS.containsKey(video));
        assertFalse(AdServer.RI_TOKENS.containsKey("ri-refused"));
        await(() -> !(Boolean) field(queue, "flushing"));

        // A rewarded interstitial's reward while the server cannot be reached.
        AdServer.RI_TOKENS.put("ri-token", "RI1");
        // Kept to restore the meta-data after the outage.
        String server = AdServer.start();
        metaData().putString("adiscope_sub_domain", "http://127.0.0.1:1");
        // The session is restarted on the unreachable address, so the queue's next flush fails to
        // connect.
        startSession();
        queue.queueEvent("requestRewardedInterstitialReward", riReward("ri-token"));
        await(() -> size(queue) == 1);
        // The timer's flush fails to connect; then the server is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        await(() -> !(Boolean) field(queue, "flushing"));
        metaData().putString("adiscope_sub_domain", server);
        // The session moves back to the live address before the next event brings a flush forward.
        startSession();
        String last = AdServer.videoToken("RV1");
        queue.queueEvent("requestVideoReward", videoReward(last));
        flushUntil(() -> !AdServer.VIDEO_TOKENS.containsKey(last));
        // The reward whose flush could not connect stayed queued and was sent with this later
        // flush.
        assertFalse(AdServer.RI_TOKENS.containsKey("ri-token"));
    }

    /**
     * A rewarded interstitial reward uses unit RI1 but carries its token under the same videoToken
     * key as a video reward.
     */
    private static Bundle riReward(String token) {
        Bundle reward = new Bundle();
        reward.putString("unitId", "RI1");
        reward.putString("videoToken", token);
        return reward;
    }

    private static Bundle videoReward(String token) {
        Bundle reward = new Bundle();
        reward.putString("unitId", "RV1");
        reward.putString("videoToken", token);
        return reward;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, AdServer.Route> routes() throws ReflectiveOperationException {
        Field routes = AdServer.class.getDeclaredField("ROUTES");
        routes.setAccessible(true);
        return (Map<String, AdServer.Route>) routes.get(null);
    }

    /**
     * Reads a private TransactionQueue field by name; a missing field fails the test with an
     * AssertionError.
     */
    private static Object field(TransactionQueue queue, String name) {
        try {
            Field field = TransactionQueue.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(queue);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int size(TransactionQueue queue) {
        return ((com.fendabex.adiscope.core.filequeue.ObjectQueue<?>) field(queue, "queue")).size();
    }

    /**
     * The video tokens the queue holds, head first; none while an add holds the queue's lock (the
     * file has one read/write position, so reading beside a write would corrupt it).
     */
    private static List<String> tokens(TransactionQueue queue) {
        List<String> tokens = new ArrayList<>();
        kotlinx.coroutines.sync.Mutex mutex = (kotlinx.coroutines.sync.Mutex) field(queue, "mutex");
        // When an add holds the lock, tryLock fails and the list comes back empty, which the
        // callers' polling waits out.
        if (mutex.tryLock(null)) {
            try {
                for (Object item : (com.fendabex.adiscope.core.filequeue.ObjectQueue<?>) field(queue, "queue")) {
                    // Each item is a TransactionData, and getSafeString reads the videoToken the
                    // event was queued with.
                    tokens.add(((com.fendabex.adiscope.core.model.request.TransactionData) item).getSafeString("videoToken"));
                }
            } finally {
                mutex.unlock(null);
            }
        }
        return tokens;
    }

    private static TransactionQueue newQueue() throws Exception {
        // Builds a queue through its private constructor with an IO coroutine scope and the Main
        // dispatcher, which runs on the main looper the tests idle. Two queues built this way
        // share the same file, as the restart test shows.
        java.lang.reflect.Constructor<?> c = TransactionQueue.class.getDeclaredConstructor(
                kotlinx.coroutines.CoroutineScope.class, kotlinx.coroutines.CoroutineDispatcher.class);
        c.setAccessible(true);
        return (TransactionQueue) c.newInstance(kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(
                kotlinx.coroutines.Dispatchers.getIO()), kotlinx.coroutines.Dispatchers.getMain());
    }
}
