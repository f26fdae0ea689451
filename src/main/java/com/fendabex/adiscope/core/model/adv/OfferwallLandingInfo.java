package com.fendabex.adiscope.core.model.adv;

/**
 * The answer to a join: the landing URL to open when result is true and code is 1. Otherwise the
 * code says why; a campaign whose reward changed comes back as refreshCampaign with the URL to
 * join it at the new reward.
 */
public class OfferwallLandingInfo {
    private boolean result;
    private int code;
    private String actionUrl;
    private String clientTitle;
    private String clientMessage;
    private OfferwallItem refreshCampaign;
    private String refreshActionUrl;

    public boolean isResult() { return result; }
    public int getCode() { return code; }
    public String getActionUrl() { return actionUrl; }
    public String getClientTitle() { return clientTitle; }
    public String getClientMessage() { return clientMessage; }
    public OfferwallItem getRefreshCampaign() { return refreshCampaign; }
    public String getRefreshActionUrl() { return refreshActionUrl; }
}
