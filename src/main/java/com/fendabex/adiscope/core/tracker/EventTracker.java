package com.fendabex.adiscope.core.tracker;

/**
 * The other name of {@link com.fendabex.adiscope.core.event.EventTracker}: getInstance() returns
 * that one tracker.
 */
public final class EventTracker extends com.fendabex.adiscope.core.event.EventTracker {
    private EventTracker() {
    }
}
