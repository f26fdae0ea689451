package com.fendabex.adiscope.reward;

/**
 * The rewarded video ad handed out by the SDK.
 */
public interface RewardedVideoAd {
}
