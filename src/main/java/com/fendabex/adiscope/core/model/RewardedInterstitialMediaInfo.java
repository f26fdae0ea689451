/*
 * A holder with getters only. The maps start empty, so a newly built instance returns empty maps,
 * not null.
 */
package com.fendabex.adiscope.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The media's rewarded-interstitial setup from the server: its units and the networks' limits.
 */
public class RewardedInterstitialMediaInfo {
    private boolean live;
    private Map<String, Object> unitInfo = new HashMap<>();
    private Map<String, NetworkMeta> networks = new HashMap<>();
    /**
     * A whole number of seconds, 0 when not set.
     */
    private int riLoadTimeoutSecond;

    public boolean isLive() {
        return live;
    }

    public Map<String, Object> getUnitInfo() {
        return unitInfo;
    }

    public Map<String, NetworkMeta> getNetworks() {
        return networks;
    }

    public int getRiLoadTimeoutSecond() {
        return riLoadTimeoutSecond;
    }

    /**
     * Per-network limits for the media. It is a different class from the per-instance NetworkMeta
     * in RewardedInterstitialUnitInfo, though both have the same name.
     */
    public static class NetworkMeta {
        private long networkTimeout;
        private int networkLatency;

        public long getNetworkTimeout() {
            return networkTimeout;
        }

        public int getNetworkLatency() {
            return networkLatency;
        }
    }
}
