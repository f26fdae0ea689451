package com.fendabex.adiscope.core.model.adv;

/** A campaign's reward, as the server sends it with a refreshed campaign. */
public class OfferwallItem {
    private double rewardAmount;
    private String rewardUnit;

    public double getRewardAmount() { return rewardAmount; }
    public String getRewardUnit() { return rewardUnit; }
}
