package com.brareno.base.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public class PPGsonManager {
    /** Untyped JSON numbers stay whole where they are whole (a Long), not a Double. */
    private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private PPGsonManager() {}

    public static Gson getInstance() {
        return gson;
    }
}
