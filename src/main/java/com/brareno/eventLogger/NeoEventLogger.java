package com.brareno.eventLogger;

import com.brareno.eventLogger.internal.NeoEventLoggerImpl;
import com.brareno.eventLogger.model.EventName;

import java.util.Map;

/**
 * Logs the SDK's flow events (login, purchase, certification steps) for the app's own analytics.
 */
public interface NeoEventLogger {
    class Factory {
        private static final class InstanceHolder {
            static final NeoEventLogger instance = new NeoEventLoggerImpl();
        }

        private Factory() { }

        public static NeoEventLogger getInstance() {
            return InstanceHolder.instance;
        }
    }

    void logEvent(EventName eventName, Map<String, Object> params);
}
