/*
 * Holder that NeoEventLoggerImpl fills and posts to the app's listener; each field is set once in
 * the constructor.
 */
package com.brareno.eventLogger.model;

import java.util.Map;

/**
 * One logged event: its name, its params and when it happened.
 */
public class NeoEventResult {
    private final EventName eventName;
    private final Map<String, Object> params;
    private final long timestamp;

    public NeoEventResult(EventName eventName, Map<String, Object> params, long timestamp) {
        this.eventName = eventName;
        // Kept as given, not copied; NeoEventLoggerImpl already passes its own copy.
        this.params = params;
        // Milliseconds since the epoch, from System.currentTimeMillis at logging.
        this.timestamp = timestamp;
    }

    public EventName getEventName() {
        return eventName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
