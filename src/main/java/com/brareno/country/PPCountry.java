package com.brareno.country;

/**
 * Country module; no member of it is called yet.
 */
public interface PPCountry {
    class Factory {
        private static final class InstanceHolder {
            static final PPCountry instance = new PPCountry() { };
        }

        private Factory() { }

        public static PPCountry getInstance() {
            return InstanceHolder.instance;
        }
    }
}
