/*
 * Carries one optional setting, whether analytics are on, from a builder into the data cache,
 * where useAnalytics reads it back. The builder gets it set directly or from a config map. Its
 * Boolean stays null until set, so apply leaves a stored value untouched when the setting was
 * never given.
 */
package com.brareno.analytics;

import com.brareno.base.config.PPConfigAdapter;
import com.brareno.base.config.PPConfigBuilder;
import com.brareno.base.manager.PPDataCacheManager;

import java.util.Map;

/**
 * Whether the member's analytics are sent after a login. apply writes only what a builder set.
 */
public class PPAnalyticsConfig implements PPConfigAdapter {
    /**
     * Serves as the key both in the data cache and in the config map.
     */
    public static final String USE_ANALYTICS = "use_analytics";

    private final Builder configBuilder;

    PPAnalyticsConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {
        // Null means the builder was never told, so a choice stored by an earlier apply survives.
        if (configBuilder.mUseAnalytics != null) {
            PPDataCacheManager.putBoolean(USE_ANALYTICS, configBuilder.mUseAnalytics);
        }
    }

    /**
     * Defaults to false when never stored.
     */
    public static boolean useAnalytics() {
        return PPDataCacheManager.getBoolean(USE_ANALYTICS, false);
    }

    public static class Builder extends PPConfigBuilder<PPAnalyticsConfig> {
        private Boolean mUseAnalytics;

        public Builder setUseAnalytics(boolean use) {
            mUseAnalytics = use;
            return this;
        }

        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            Object use = configMap.get(USE_ANALYTICS);
            // A missing key or a value of another type is ignored without error; for example the
            // string "true" leaves the setting unset.
            if (use instanceof Boolean) {
                setUseAnalytics((Boolean) use);
            }
            return this;
        }

        @Override
        public PPAnalyticsConfig build() {
            return new PPAnalyticsConfig(this);
        }
    }
}
