package com.brareno.analytics;

/**
 * Install and event tracking module; no member of it is called yet.
 */
public interface PPTracking {
    class Factory {
        private static final class InstanceHolder {
            static final PPTracking instance = new PPTracking() { };
        }

        private Factory() { }

        public static PPTracking getInstance() {
            return InstanceHolder.instance;
        }
    }
}
