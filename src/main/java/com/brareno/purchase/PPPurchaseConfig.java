/*
 * Keeps the purchase settings in the data cache under two keys: which store the app sells through,
 * and whether a login retries unfinished purchases. A Builder collects the values, either by
 * setter or from a config map, and build wraps the builder. apply writes only the values that were
 * set, so an unset field leaves the stored value as it was. The static getters read straight from
 * the cache with defaults, so they return something whether or not apply has run.
 */
package com.brareno.purchase;

import com.brareno.base.config.PPConfigAdapter;
import com.brareno.base.config.PPConfigBuilder;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.payment.model.PPStore;

import java.util.Map;

/**
 * Purchase settings: the store the app sells through. apply writes only what a builder set.
 */
public class PPPurchaseConfig implements PPConfigAdapter {
    /**
     * Holds the PPStore constant's name, which getStore turns back into the enum with valueOf.
     */
    public static final String STORE = "android_store";
    public static final String RETRY_UNFINISHED_PURCHASE_ON_LOGIN = "android_retry_unfinished_purchase_on_login";

    /**
     * The builder is kept by reference, so setter calls on it after build but before apply still
     * change what apply writes.
     */
    private final Builder configBuilder;

    PPPurchaseConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {
        // A null store means it was never set, so the stored store is kept rather than cleared.
        if (configBuilder.mStore != null) {
            PPDataCacheManager.putString(STORE, configBuilder.mStore.name());
        }
        if (configBuilder.mRetryOnLogin != null) {
            PPDataCacheManager.putBoolean(RETRY_UNFINISHED_PURCHASE_ON_LOGIN, configBuilder.mRetryOnLogin);
        }
    }

    /**
     * Defaults to GOOGLEPLAY when never stored.
     */
    public static PPStore getStore() {
        // valueOf throws IllegalArgumentException if the stored name is not one of PPStore's
        // constants.
        return PPStore.valueOf(PPDataCacheManager.getString(STORE, PPStore.GOOGLEPLAY.name()));
    }

    /**
     * Whether a login retries the unfinished purchases; off when never stored.
     */
    public static boolean useRetryUnfinishedPurchaseOnlogin() {
        return PPDataCacheManager.getBoolean(RETRY_UNFINISHED_PURCHASE_ON_LOGIN, false);
    }

    public static class Builder extends PPConfigBuilder<PPPurchaseConfig> {
        private PPStore mStore;
        /**
         * Boxed so that null can mean "not set", which apply skips; a primitive would always write
         * false.
         */
        private Boolean mRetryOnLogin;

        public Builder setStore(PPStore store) {
            mStore = store;
            return this;
        }

        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            // Values of the wrong type are skipped rather than cast: the string "GOOGLEPLAY" is
            // not a PPStore, so it sets nothing.
            Object store = configMap.get(STORE);
            if (store instanceof PPStore) {
                setStore((PPStore) store);
            }
            Object retryOnLogin = configMap.get(RETRY_UNFINISHED_PURCHASE_ON_LOGIN);
            if (retryOnLogin instanceof Boolean) {
                mRetryOnLogin = (Boolean) retryOnLogin;
            }
            return this;
        }

        @Override
        public PPPurchaseConfig build() {
            return new PPPurchaseConfig(this);
        }
    }
}
