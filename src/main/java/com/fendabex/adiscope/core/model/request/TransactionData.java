package com.fendabex.adiscope.core.model.request;

import org.json.JSONObject;

/**
 * One queued request: when it was queued, its event name and its values (a JSON object text).
 */
public class TransactionData {
    private final long timeMillis;
    private final String event;
    private final String data;

    public TransactionData(long timeMillis, String event, String data) {
        this.timeMillis = timeMillis;
        this.event = event;
        this.data = data;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getEvent() {
        return event;
    }

    public String getData() {
        return data;
    }

    private JSONObject values() {
        try {
            return new JSONObject(data);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The value as text, "" when absent.
     */
    public String getSafeString(String key) {
        return values().optString(key, "");
    }

    /**
     * The value as a number, 0 when absent or not a number.
     */
    public int getSafeInt(String key) {
        return values().optInt(key, 0);
    }

    @Override
    public String toString() {
        return "TransactionData{time=" + timeMillis + ", event=" + event + ", data=" + data + "}";
    }
}
