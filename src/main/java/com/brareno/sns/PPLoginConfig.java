package com.brareno.sns;

import com.brareno.base.config.PPConfigAdapter;
import com.brareno.base.config.PPConfigBuilder;
import com.brareno.base.manager.PPDataCacheManager;

import java.util.Map;

/**
 * Login screen settings: whether the login opens straight on the id and password screen, without
 * the welcome screen. apply writes only what a builder set.
 */
public class PPLoginConfig implements PPConfigAdapter {
    public static final String SKIP_WELCOME_SCREEN = "skip_welcome_screen";

    private final Builder configBuilder;

    PPLoginConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {
        if (configBuilder.mSkipWelcomeScreen != null) {
            PPDataCacheManager.putBoolean(SKIP_WELCOME_SCREEN, configBuilder.mSkipWelcomeScreen);
        }
    }

    /**
     * Defaults to false when never stored.
     */
    public static boolean isSkipWelcomeScreen() {
        return PPDataCacheManager.getBoolean(SKIP_WELCOME_SCREEN, false);
    }

    public static class Builder extends PPConfigBuilder<PPLoginConfig> {
        private Boolean mSkipWelcomeScreen;

        public Builder setSkipWelcomeScreen(boolean skip) {
            mSkipWelcomeScreen = skip;
            return this;
        }

        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            Object skip = configMap.get(SKIP_WELCOME_SCREEN);
            if (skip instanceof Boolean) {
                setSkipWelcomeScreen((Boolean) skip);
            }
            return this;
        }

        @Override
        public PPLoginConfig build() {
            return new PPLoginConfig(this);
        }
    }
}
