/*
 * Forwards events to one app-set listener. logEvent reads the listener once, copies the params and
 * posts the result to the main thread, while setOnLoggerListener may replace the listener from any
 * thread.
 */
package com.brareno.eventLogger.internal;

import android.os.Handler;
import android.os.Looper;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.eventLogger.NeoEventLogger;
import com.brareno.eventLogger.model.EventName;
import com.brareno.eventLogger.model.NeoEventResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each event to the listener the app set (PPSdk.setOnEventLoggerListener), on the main
 * thread. Without a listener the event is only logged.
 */
public class NeoEventLoggerImpl implements NeoEventLogger {
    private static final PPLogger logger = PPLoggerFactory.getLogger(NeoEventLoggerImpl.class);

    /**
     * volatile so a listener set on one thread is seen by logEvent on another; null means none.
     */
    private volatile PPCallback<NeoEventResult> listener;

    public void setOnLoggerListener(PPCallback<NeoEventResult> listener) {
        this.listener = listener;
    }

    @Override
    public void logEvent(EventName eventName, Map<String, Object> params) {
        logger.d("logEvent, %s : %s", eventName, params);

        // Read once into a local, so a listener cleared meanwhile can't become a null call.
        final PPCallback<NeoEventResult> callback = listener;
        if (callback == null) {
            return;
        }

        final NeoEventResult result = new NeoEventResult(eventName,
                params == null ? new HashMap<>() : new HashMap<>(params), System.currentTimeMillis());
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result));
    }
}
