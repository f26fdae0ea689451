/*
 * Holds the SDK version that AdapterVersionChecker compares adapter versions against.
 */
package com.fendabex.adiscope.core;

public final class Adiscope {
    private static final String SDK_VERSION = "3.9.0";

    private Adiscope() {
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
