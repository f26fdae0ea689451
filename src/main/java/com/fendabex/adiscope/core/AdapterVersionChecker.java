package com.fendabex.adiscope.core;

/**
 * Refuses a network adapter built for another SDK version (the first two parts of the versions
 * must match).
 */
public final class AdapterVersionChecker {
    private AdapterVersionChecker() {
    }

    public static void check(String network, String adapterVersion) throws InvalidVersionException {
        String[] sdk = Adiscope.getSDKVersion().split("\\.");
        String[] adapter = adapterVersion == null ? new String[0] : adapterVersion.split("\\.");
        if (adapter.length < 2 || !sdk[0].equals(adapter[0]) || !sdk[1].equals(adapter[1])) {
            throw new InvalidVersionException(network + " adapter " + adapterVersion + " does not fit sdk " + Adiscope.getSDKVersion());
        }
    }

    public static class InvalidVersionException extends Exception {
        public InvalidVersionException(String message) {
            super(message);
        }
    }
}
