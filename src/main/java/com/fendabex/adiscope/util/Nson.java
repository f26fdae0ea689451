package com.fendabex.adiscope.util;

import android.os.Bundle;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * JSON for the SDK: Gson for the server's bodies, and a Bundle's values as a JSON object text.
 */
public class Nson {
    private final Gson gson = new Gson();

    public Object fromJson(String json, Class<?> type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public static String getJsonFromBundle(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (Exception ignored) {
                    // a value JSON cannot hold is left out
                }
            }
        }
        return json.toString();
    }
}
