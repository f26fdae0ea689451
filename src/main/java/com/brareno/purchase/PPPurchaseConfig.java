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
    public static final String STORE = "android_store";

    private final Builder configBuilder;

    PPPurchaseConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {
        if (configBuilder.mStore != null) {
            PPDataCacheManager.putString(STORE, configBuilder.mStore.name());
        }
    }

    /**
     * Defaults to GOOGLEPLAY when never stored.
     */
    public static PPStore getStore() {
        return PPStore.valueOf(PPDataCacheManager.getString(STORE, PPStore.GOOGLEPLAY.name()));
    }

    public static class Builder extends PPConfigBuilder<PPPurchaseConfig> {
        private PPStore mStore;

        public Builder setStore(PPStore store) {
            mStore = store;
            return this;
        }

        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            Object store = configMap.get(STORE);
            if (store instanceof PPStore) {
                setStore((PPStore) store);
            }
            return this;
        }

        @Override
        public PPPurchaseConfig build() {
            return new PPPurchaseConfig(this);
        }
    }
}
