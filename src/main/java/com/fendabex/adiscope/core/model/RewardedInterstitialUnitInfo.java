/*
 * Pairs a unit's server fields, which have getters only, with load state in transient fields that
 * have setters. Serializers that honour Java's transient modifier skip the second group, so it
 * starts at false, zero or null on each new instance. NetworkMeta keeps the same split for each
 * network instance, and the unit holds its instances in two lists, waterfall and bidding.
 */
package com.fendabex.adiscope.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A rewarded-interstitial unit from the server (its reward, popup and network instances), plus the
 * load state the SDK keeps on it.
 */
public class RewardedInterstitialUnitInfo {
    private String adUnitId;
    private String xb3TraceId;
    private String desc;
    private int timer;
    private String rewardUnit;
    private long rewardAmount;
    private String token;
    private boolean active;
    private boolean live;
    private boolean timeLimited;
    /**
     * Both lists start empty, so a unit built without instances iterates nothing instead of
     * failing on null.
     */
    private List<NetworkMeta> waterfallInstances = new ArrayList<>();
    private List<NetworkMeta> biddingInstances = new ArrayList<>();

    /**
     * Each of these starts at false or 0 and changes only through the setters below.
     */
    private transient long elapsedTime;
    private transient boolean expired;
    private transient boolean loadTimeout;
    private transient boolean viewed;
    private transient boolean requireGetUnitInfo;

    public String getAdUnitId() { return adUnitId; }
    public String getXb3TraceId() { return xb3TraceId; }
    public String getDesc() { return desc; }
    public int getTimer() { return timer; }
    public String getRewardUnit() { return rewardUnit; }
    public long getRewardAmount() { return rewardAmount; }
    public String getToken() { return token; }
    public boolean isActive() { return active; }
    public boolean isLive() { return live; }
    public boolean isTimeLimited() { return timeLimited; }
    /**
     * Returns the live list, not a copy, so a caller's changes show in the unit.
     */
    public List<NetworkMeta> getWaterfallInstances() { return waterfallInstances; }
    public List<NetworkMeta> getBiddingInstances() { return biddingInstances; }

    public long getElapsedTime() { return elapsedTime; }
    public void setElapsedTime(long elapsedTime) { this.elapsedTime = elapsedTime; }
    public boolean isExpired() { return expired; }
    public void setExpired(boolean expired) { this.expired = expired; }
    public boolean isLoadTimeout() { return loadTimeout; }
    public void setLoadTimeout(boolean loadTimeout) { this.loadTimeout = loadTimeout; }
    public boolean isViewed() { return viewed; }
    public void setViewed(boolean viewed) { this.viewed = viewed; }
    public boolean isRequireGetUnitInfo() { return requireGetUnitInfo; }
    public void setRequireGetUnitInfo(boolean requireGetUnitInfo) { this.requireGetUnitInfo = requireGetUnitInfo; }

    /**
     * One network instance of the unit.
     */
    public static class NetworkMeta {
        private String networkName;
        private String instanceName;
        private String adiscopeTraceId;
        private Map<String, String> serverParameters = new HashMap<>();
        /**
         * Has no initializer, so it is null when nothing fills it, while serverParameters starts
         * as an empty map.
         */
        private Map<String, Object> biddingInfo;
        private boolean clientReward;
        private double ecpm;

        /**
         * These repeat fields the owning unit also has. Nothing in this class fills them, so they
         * stay null until a caller sets them.
         */
        private transient String unitId;
        private transient String xb3TraceId;
        /**
         * This is not among the server fields, even though the unit already sorts its instances
         * into waterfall and bidding lists.
         */
        private transient boolean bidding;
        private transient boolean timeout;
        private transient int loadOrder;
        /**
         * Separate from the unit's own elapsedTime: each instance keeps its own value.
         */
        private transient long elapsedTime;
        /**
         * A boxed Boolean, so null stands for not known, apart from true and false.
         */
        private transient Boolean isVolumeOff;

        public String getNetworkName() { return networkName; }
        public String getInstanceName() { return instanceName; }
        public String getAdiscopeTraceId() { return adiscopeTraceId; }
        public Map<String, String> getServerParameters() { return serverParameters; }
        public Map<String, Object> getBiddingInfo() { return biddingInfo; }
        public boolean isClientReward() { return clientReward; }
        public double getEcpm() { return ecpm; }

        public String getUnitId() { return unitId; }
        public void setUnitId(String unitId) { this.unitId = unitId; }
        public String getXb3TraceId() { return xb3TraceId; }
        public void setXb3TraceId(String xb3TraceId) { this.xb3TraceId = xb3TraceId; }
        public boolean isBidding() { return bidding; }
        public void setBidding(boolean bidding) { this.bidding = bidding; }
        public boolean isTimeout() { return timeout; }
        public void setTimeout(boolean timeout) { this.timeout = timeout; }
        public int getLoadOrder() { return loadOrder; }
        public void setLoadOrder(int loadOrder) { this.loadOrder = loadOrder; }
        public long getElapsedTime() { return elapsedTime; }
        public void setElapsedTime(long elapsedTime) { this.elapsedTime = elapsedTime; }
        public Boolean getIsVolumeOff() { return isVolumeOff; }
        public void setIsVolumeOff(Boolean isVolumeOff) { this.isVolumeOff = isVolumeOff; }
    }
}
