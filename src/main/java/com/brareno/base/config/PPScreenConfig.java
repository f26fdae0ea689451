/*
 * Collects three screen orientations, general, csboard and personcert, through Builder setters or
 * a key/value map. The setters translate short codes into ActivityInfo constants before anything
 * is stored. build() wraps the builder, and apply() writes each orientation that was set to
 * PPDataCacheManager under its key. The static getters read those stored ints, so they reflect a
 * config only after it has been built and applied.
 */
package com.brareno.base.config;

import android.content.pm.ActivityInfo;

import com.brareno.base.manager.PPDataCacheManager;

import java.util.Map;

public class PPScreenConfig implements PPConfigAdapter {
    public static final String ORIENTATION = "android_screen_orientation";
    public static final String CSBOARD_ORIENTATION = "android_csboard_orientation";
    public static final String PERSONCERT_ORIENTATION = "android_personcert_orientation";

    private final Builder configBuilder;

    PPScreenConfig(Builder configBuilder) {
        this.configBuilder = configBuilder;
    }

    @Override
    public void apply() {
        // Only orientations that were set are stored; the others keep the values stored before.
        if(configBuilder.mOrientation != null) {
            PPDataCacheManager.putInt(ORIENTATION, configBuilder.mOrientation);
        }

        if(configBuilder.mCsboardOrientation != null) {
            PPDataCacheManager.putInt(CSBOARD_ORIENTATION, configBuilder.mCsboardOrientation);
        }

        if(configBuilder.mPersonCertOrientation != null) {
            PPDataCacheManager.putInt(PERSONCERT_ORIENTATION, configBuilder.mPersonCertOrientation);
        }
    }

    public static int getOrientation() {
        // When nothing has been stored, all three getters return 0, which equals
        // ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
        return PPDataCacheManager.getInt(ORIENTATION, 0);
    }

    public static int getCsboardOrientation() {
        return PPDataCacheManager.getInt(CSBOARD_ORIENTATION, 0);
    }

    public static int getPersonCertOrientation() {
        return PPDataCacheManager.getInt(PERSONCERT_ORIENTATION, 0);
    }

    public static class Builder extends PPConfigBuilder<PPScreenConfig> {
        /**
         * The fields are boxed so that null means "not set", which apply skips.
         */
        private Integer mOrientation;
        private Integer mCsboardOrientation;
        private Integer mPersonCertOrientation;

        // Short codes 2, 3 and 4 stand for sensor landscape, sensor portrait and full sensor
        public Builder setOrientation(int orientation) {
            // Landscape (0) and portrait (1) keep their values, and both short code 2 and
            // SENSOR_LANDSCAPE (6) give 6. Every other value, such as 3 or 4, is stored unchanged,
            // because this setter translates only code 2.
            if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation) {
                mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if(orientation == 2 || ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == orientation) {
                mOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } else {
                mOrientation = orientation;
            }

            return this;
        }

        public Builder setCsboardOrientation(int orientation) {
            // This setter also translates 3 and 4. For example, 3 gives SENSOR_PORTRAIT (7) and 4
            // gives FULL_SENSOR (10); passing 7 or 10 directly gives the same values.
            if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mCsboardOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation) {
                mCsboardOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if(orientation == 2 || ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == orientation) {
                mCsboardOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } else if(orientation == 3 || ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == orientation) {
                mCsboardOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            } else if(orientation == 4 || ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR == orientation) {
                mCsboardOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            } else {
                // Values that match no branch, such as 5 or -1, are stored as they are.
                mCsboardOrientation = orientation;
            }

            return this;
        }

        public Builder setPersonCertOrientation(int orientation) {
            // This uses the same mapping as setOrientation, so 2 becomes 6 while 3 and 4 are
            // stored as 3 and 4.
            if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mPersonCertOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation) {
                mPersonCertOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if(orientation == 2 || ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == orientation) {
                mPersonCertOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } else {
                mPersonCertOrientation = orientation;
            }

            return this;
        }

        @Override
        public Builder setConfigMap(Map<String, Object> configMap) {
            // Non-Integer values are skipped and leave that orientation unset. Integer values go
            // through the setters above, so short codes from the map are translated the same way.
            if(configMap.containsKey(ORIENTATION)) {
                Object orientation = configMap.get(ORIENTATION);

                if(orientation instanceof Integer) {
                    setOrientation((Integer) orientation);
                }
            }

            if(configMap.containsKey(CSBOARD_ORIENTATION)) {
                Object csboardOrientation = configMap.get(CSBOARD_ORIENTATION);

                if(csboardOrientation instanceof Integer) {
                    setCsboardOrientation((Integer) csboardOrientation);
                }
            }

            if(configMap.containsKey(PERSONCERT_ORIENTATION)) {
                Object personCertOrientation = configMap.get(PERSONCERT_ORIENTATION);

                if(personCertOrientation instanceof Integer) {
                    setPersonCertOrientation((Integer) personCertOrientation);
                }
            }

            return this;
        }

        @Override
        public PPScreenConfig build() {
            return new PPScreenConfig(this);
        }
    }
}
