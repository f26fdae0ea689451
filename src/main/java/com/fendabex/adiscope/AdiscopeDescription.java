/*
 * Fixed text constants that say why a load or show failed, plus one helper that builds the text
 * for a timeout.
 */
package com.fendabex.adiscope;

/**
 * The "desc" texts that go with an error in the load and show events.
 */
public final class AdiscopeDescription {
    /**
     * Each value is a plain string constant, so any code that matches on the text stops matching
     * if a value is edited.
     */
    public static final String ALREADY_LOADING = "already loading";
    /**
     * The media info and unit info groups each give a failed request, a client error and a server
     * error their own text.
     */
    public static final String MEDIA_INFO_FAILURE = "media info request failed";
    public static final String MEDIA_INFO_CLIENT_ERROR = "media info client error";
    public static final String MEDIA_INFO_SERVER_ERROR = "media info server error";
    public static final String MEDIA_INFO_BODY_EMPTY = "media info body is empty";
    public static final String UNIT_INFO_FAILURE = "unit info request failed";
    public static final String UNIT_INFO_CLIENT_ERROR = "unit info client error";
    public static final String UNIT_INFO_SERVER_ERROR = "unit info server error";
    public static final String UNIT_INFO_INACTIVE = "unit is inactive";
    public static final String UNIT_INFO_IS_NOT_LIVE = "unit is not live";
    public static final String TIME_LIMIT = "time limit";
    public static final String ADISCOPE_LOAD_EXCEPTION = "exception while loading";
    public static final String ADISCOPE_SHOW_EXCEPTION = "exception while showing";
    public static final String INSUFFICIENT_MEMORY = "insufficient memory";
    public static final String NO_MORE_ITEM = "no more network to load";
    public static final String NETWORK_NOT_FOUND = "network adapter not found";
    public static final String NOT_LOADED_TO_SHOW = "not loaded to show";
    public static final String NETWORK_TIME_OUT = "network time out";
    public static final String NETWORK_LOAD_PLACEMENT_EMPTY = "network placement is empty";
    public static final String NOT_LOADED_ITEM = "not loaded item";
    public static final String NETWORK_INITIALIZATION_FAILED = "network initialization failed";
    public static final String LOAD_FAILED = "load failed";

    /**
     * Private constructor: only the static members are used, and no instances are made.
     */
    private AdiscopeDescription() {
    }

    /**
     * Puts the given seconds into the text as they are, with no unit conversion: 30 gives "load
     * timed out after 30s", and 0 gives "load timed out after 0s".
     */
    public static String getTimeOutDescription(long seconds) {
        return "load timed out after " + seconds + "s";
    }
}
