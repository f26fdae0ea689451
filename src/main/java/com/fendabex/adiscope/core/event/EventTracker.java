package com.fendabex.adiscope.core.event;

import android.content.Context;
import android.os.Bundle;

import com.fendabex.adiscope.core.device.Logger;
import com.fendabex.adiscope.core.session.AdiscopeSession;
import com.fendabex.adiscope.util.Nson;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

/**
 * Sends the SDK's events (name and a Bundle of values) to the ad server for the media given at
 * initialize. track, trackEvent and logEvent are one call; core.tracker.EventTracker is the same
 * class under its other name.
 */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    private volatile int mediaId;

    protected EventTracker() {
    }

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, int mediaId) {
        this.mediaId = mediaId;
    }

    public void track(String name, Bundle bundle) {
        Logger.debug("event " + name);
        AdiscopeSession.createService().postEvent(mediaId, name, Nson.getJsonFromBundle(bundle))
                .executeAsync(new Callback<Void>() {
                    @Override
                    public void onResponse(Executor<Void> executor, Response<Void> response) {
                        if (!response.isSuccessful()) {
                            Logger.w("event " + name + " refused: " + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Executor<Void> executor, Throwable t) {
                        Logger.w("event " + name + " not sent: " + t);
                    }
                });
    }

    public void trackEvent(String name, Bundle bundle) {
        track(name, bundle);
    }

    public void logEvent(String name, Bundle bundle) {
        track(name, bundle);
    }
}
