package com.brareno.base.util;

import android.text.TextUtils;

import com.brareno.base.manager.PPGsonManager;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class PPJsonUtil {
    private PPJsonUtil() {}

    /**
     * A JSON object's text as a map; empty text gives an empty map.
     */
    public static Map<String, Object> convertJSONString(String json) {
        if (TextUtils.isEmpty(json)) {
            return new HashMap<>();
        }
        return PPGsonManager.getInstance().fromJson(json, new TypeToken<HashMap<String, Object>>() {}.getType());
    }
}
