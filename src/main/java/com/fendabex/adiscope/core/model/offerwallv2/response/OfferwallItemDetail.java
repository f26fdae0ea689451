/*
 * Read-only holder for the detail response of one offerwall campaign or sponsorship, returned by
 * postOfferwallV2ItemDetail; it has no setters, so callers only read it through the getters.
 */
package com.fendabex.adiscope.core.model.offerwallv2.response;

/**
 * 오퍼월 캠페인 또는 후원 상세. A server notice (clientTitle and clientMessage both set) takes the
 * place of the item. A sponsorship's campaignKey is "itemId|creativesId".
 */
public class OfferwallItemDetail {
    /**
     * network, groupId and campaignKey are the same keys that postOfferwallV2ItemDetail and
     * postCampaignDoneResult take, so a shown detail can be passed straight back to those calls.
     */
    private String network;
    private int groupId;
    private String campaignKey;
    /**
     * When this and clientMessage are both set, the screen shows them as a notice instead of the
     * item's other fields.
     */
    private String clientTitle;
    private String clientMessage;
    private String adType;
    private String adSubType;
    private String adCategory;
    private String packageName;
    /**
     * Same type that postCampaignDoneResult returns, so one view can show a finished state from
     * either source.
     */
    private CampaignDoneResult doneInfo;
    private String title;
    private String instruction;
    private String iconUrl;
    private String actionDesc;
    private String desc;
    private String landingUrl;
    private String rewardText;
    private String prefixReward;
    /**
     * Both amounts are primitives, so a missing value reads as 0.0, not null; rewardUnit names the
     * unit of either amount.
     */
    private double rewardAmount;
    private double clickRewardAmount;
    private String rewardUnit;

    public String getNetwork() { return network; }
    public int getGroupId() { return groupId; }
    public String getCampaignKey() { return campaignKey; }
    public String getClientTitle() { return clientTitle; }
    public String getClientMessage() { return clientMessage; }
    public String getAdType() { return adType; }
    public String getAdSubType() { return adSubType; }
    public String getAdCategory() { return adCategory; }
    public String getPackageName() { return packageName; }
    public CampaignDoneResult getDoneInfo() { return doneInfo; }
    public String getTitle() { return title; }
    public String getInstruction() { return instruction; }
    public String getIconUrl() { return iconUrl; }
    public String getActionDesc() { return actionDesc; }
    public String getDesc() { return desc; }
    public String getLandingUrl() { return landingUrl; }
    public String getRewardText() { return rewardText; }
    public String getPrefixReward() { return prefixReward; }
    public double getRewardAmount() { return rewardAmount; }
    public double getClickRewardAmount() { return clickRewardAmount; }
    public String getRewardUnit() { return rewardUnit; }
}
