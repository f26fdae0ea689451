package com.brareno.external;

import com.brareno.base.config.PPConfigAdapter;
import com.brareno.base.config.PPConfigBuilder;

import java.util.Map;

/**
 * The session of an outside platform the app was started from. While one is set, logins go through
 * it instead of the pmang id screens. It lasts as long as the process.
 */
public class PPExternalConfig implements PPConfigAdapter {
    public static final String SESSION_ID = "external_session_id";

    private static volatile String sessionId;

    private final Builder configBuilder;

    PPExternalConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {
        if (configBuilder.mSessionId != null) {
            sessionId = configBuilder.mSessionId;
        }
    }

    /**
     * Null when the app was not started from an outside platform.
     */
    public static String getSessionId() {
        return sessionId;
    }

    public static class Builder extends PPConfigBuilder<PPExternalConfig> {
        private String mSessionId;

        public Builder setSessionId(String sessionId) {
            mSessionId = sessionId;
            return this;
        }

        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            Object sessionId = configMap.get(SESSION_ID);
            if (sessionId instanceof String) {
                setSessionId((String) sessionId);
            }
            return this;
        }

        @Override
        public PPExternalConfig build() {
            return new PPExternalConfig(this);
        }
    }
}
