package com.brareno.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration of the older core: the app's id, key and secret, the API server and the options
 * the game sets through its properties.
 */
public class PPConfig {
    public enum ApiServer {
        DEV, QA, REAL, TQ, REAL_GLOBAL
    }

    public enum ScreenOrientation {
        LANDSCAPE, PORTRAIT, SENSOR_LANDSCAPE
    }

    /** The store a purchase goes through. */
    public enum PG {
        GOOGLEPLAY, TSTORE, OLLEHMARKET, OZMARKET, NSTORE
    }

    public static class OptionalConfig {
        public LogLevel logLevel = LogLevel.WARN;
        public ScreenOrientation screenOrientation = ScreenOrientation.LANDSCAPE;
        public ScreenOrientation csboardOrientation = ScreenOrientation.LANDSCAPE;
        public boolean allowVm;
        public boolean useMarketingNight;
        public boolean shareUdid;
        public boolean useAnalytics;
        public boolean useImei;
        public boolean checkCrackTools = true;
        public boolean useRetryUnfinishedPurchaseOnlogin;
        public String gcmSenderId;
        /** Host, port and path prefix of the development server (ApiServer.DEV). */
        public String developEnvServerHost = "dev.service.example";
        public int developEnvServerPort = 80;
        public String developEnvUrlPrefix = "";
        public PG pg = PG.GOOGLEPLAY;
    }

    public final long appId;
    public final String appKey;
    public final String appSecret;
    public final ApiServer targetServer;
    public final OptionalConfig optionalConfig;

    public PPConfig(long appId, String appKey, String appSecret, ApiServer targetServer, OptionalConfig optionalConfig) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.targetServer = targetServer;
        this.optionalConfig = optionalConfig != null ? optionalConfig : new OptionalConfig();
    }

    /**
     * The app's identity as request headers. The secret is never sent: it only signs the
     * timestamp (fp header).
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("app_id", String.valueOf(appId));
        map.put("app_key", appKey);
        return map;
    }
}
