/*
 * Checks CachedWWW against a local PlatformServer under Robolectric. A first query fetches a file
 * over the network and a second query, after a flush, is served from the HTTP response cache. An
 * ignoreCache query for a file the server lacks reports the server's status with no data. Delete
 * then removes the cache directory's journal, and close ends the cache. Each step relies on the
 * one before it: the cache is opened before any query, and the first response is flushed before
 * the second query reads it.
 */
package com.brareno.unity3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.http.HttpResponseCache;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CachedWWWTest.PlatformHttpResponseCache.class)
public class CachedWWWTest {
    /** Runs the platform's own HttpResponseCache instead of Robolectric's no-op one. */
    @Implements(HttpResponseCache.class)
    public static class PlatformHttpResponseCache {
    }

    /**
     * Polls every 10 ms for at most 500 rounds (about 5 s), idling the main looper each round so
     * callbacks posted there run. It returns the task even if it is still busy, so a timeout shows
     * up as a failing assert rather than an exception here.
     */
    private static CachedWWW.Task await(CachedWWW.Task task) throws InterruptedException {
        for (int i = 0; i < 500 && task.isBusy(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return task;
    }

    @Test
    public void queryFetchesThenServesFromCache() throws Exception {
        String url = PlatformServer.start() + "/static/cards/deck.png";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // On a device the platform's HTTP stack (okhttp) is loaded before any app code; its response
        // cache needs that. Robolectric's JVM HTTP stack does not load it.
        Class.forName("com.android.okhttp.OkHttpClient");
        UnityPlayer.messages.clear();

        // A 1024 * 1024 byte (1 MiB) cache; asserting the result stops the test before any query
        // if open fails.
        assertTrue(CachedWWW.open(activity, 1024 * 1024));
        byte[] expected = "deck".getBytes(StandardCharsets.UTF_8);
        // The file is registered after open and before the first query, so the network fetch finds
        // it.
        PlatformServer.staticFiles.put("/static/cards/deck.png", expected);

        // The Unity callback is game object "Loader", method "OnData" and message "deck"; the
        // message check below shows them joined as Loader.OnData(deck).
        CachedWWW.Task first = await(new CachedWWW().queryData(activity, "Loader", "OnData", "deck", url));
        assertEquals(200, first.getStatusCode());
        assertArrayEquals(expected, first.getData());
        assertFalse(first.isCached());
        assertEquals("Loader.OnData(deck)", UnityPlayer.messages.get(0));

        CachedWWW.flush();
        // A new message, "deck2", tells this second callback apart from the first in
        // UnityPlayer.messages.
        CachedWWW.Task second = await(new CachedWWW().queryData(activity, "Loader", "OnData", "deck2", url));
        assertArrayEquals(expected, second.getData());
        assertTrue(second.isCached());
        assertEquals("Loader.OnData(deck2)", UnityPlayer.messages.get(1));

        // A file the server does not hold reports the server's status; ignoreCache goes to the network.
        CachedWWW.Task missing = await(new CachedWWW().queryData(activity, "Loader", "OnData", "x", PlatformServer.start() + "/static/cards/none.png", true));
        assertEquals(404, missing.getStatusCode());
        assertFalse(missing.hasData());

        // The cache lives in a subdirectory of the app's cache dir named by CachedWWW.TAG; after
        // delete, its journal file is gone.
        File dir = new File(activity.getCacheDir(), CachedWWW.TAG);
        assertTrue(dir.isDirectory());
        CachedWWW.delete();
        assertFalse(new File(dir, "journal").exists());
        CachedWWW.close();
    }
}
