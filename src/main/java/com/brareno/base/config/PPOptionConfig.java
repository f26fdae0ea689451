/*
 * Collects three options, the crack-tool check, VM allowance and log level, through Builder
 * setters or a key/value map. build() wraps the builder, and apply() then writes the two flags to
 * PPDataCacheManager and passes the log level to PPLoggerImpl. The static readers fetch the stored
 * flags, so what they return changes only after a built config has been applied.
 */
package com.brareno.base.config;

import android.util.Log;

import com.brareno.base.logger.PPLoggerImpl;
import com.brareno.base.manager.PPDataCacheManager;

import java.util.Map;

public class PPOptionConfig implements PPConfigAdapter {
    public static final String CHECK_CRACK_TOOLS = "android_check_crack_tools";
    public static final String ALLOW_VM = "allow_vm";
    public static final String LOG_LEVEL = "log_level";

    private final Builder configBuilder;

    PPOptionConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {
        // Only options that were set are written, so unset ones keep whatever value was stored
        // before.
        if(configBuilder.mCheckCrackTools != null) {
            PPDataCacheManager.putBoolean(CHECK_CRACK_TOOLS, configBuilder.mCheckCrackTools);
        }

        if(configBuilder.mAllowVm != null) {
            PPDataCacheManager.putBoolean(ALLOW_VM, configBuilder.mAllowVm);
        }

        if(configBuilder.mLogLevel != null) {
            PPLoggerImpl.setLogLevel(configBuilder.mLogLevel);
        }
    }

    public static boolean checkCrackApp() {
        // Both readers return true when nothing has been stored for their key.
        return PPDataCacheManager.getBoolean(PPOptionConfig.CHECK_CRACK_TOOLS, true);
    }

    public static boolean allowVm() {
        return PPDataCacheManager.getBoolean(PPOptionConfig.ALLOW_VM, true);
    }

    public static class Builder extends PPConfigBuilder<PPOptionConfig> {
        /**
         * The fields are boxed so that null means "not set", which apply skips.
         */
        private Boolean mCheckCrackTools;
        private Boolean mAllowVm;

        private Integer mLogLevel;

        public Builder setCheckCrackApp(boolean check) {
            mCheckCrackTools = check;
            return this;
        }

        public Builder setAllowVm(boolean allow) {
            mAllowVm = allow;
            return this;
        }

        public Builder setLogLevel(int logLevel) {
            // Short codes map to Android priorities as follows: 0 is verbose, 1 is debug, 3 is
            // warn, and 4 and 5 are error. Code 2 and any unlisted value, such as 7 or -1, fall to
            // INFO.
            switch (logLevel) {
                case 0:
                    mLogLevel = Log.VERBOSE;
                    break;
                case 1:
                    mLogLevel = Log.DEBUG;
                    break;
                case 3:
                    mLogLevel = Log.WARN;
                    break;
                case 4:
                case 5:
                    mLogLevel = Log.ERROR;
                    break;
                case 6:
                    // Above every log priority, so nothing is logged
                    mLogLevel = 99;
                    break;
                default:
                    mLogLevel = Log.INFO;
                    break;
            }
            return this;
        }

        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            // Each value is used only when its type matches. A Long log level or the string "true"
            // for a flag is ignored and leaves that option unset.
            if(configMap.containsKey(LOG_LEVEL)) {
                Object logLevel = configMap.get(LOG_LEVEL);

                if(logLevel instanceof Integer) {
                    setLogLevel((Integer) logLevel);
                }
            }

            if(configMap.containsKey(CHECK_CRACK_TOOLS)) {
                Object checkCrackTools = configMap.get(CHECK_CRACK_TOOLS);

                if(checkCrackTools instanceof Boolean) {
                    setCheckCrackApp((Boolean) checkCrackTools);
                }
            }

            if(configMap.containsKey(ALLOW_VM)) {
                Object allowVm = configMap.get(ALLOW_VM);

                if(allowVm instanceof Boolean) {
                    setAllowVm((Boolean) allowVm);
                }
            }

            return this;
        }

        @Override
        public PPOptionConfig build() {
            return new PPOptionConfig(this);
        }
    }
}
