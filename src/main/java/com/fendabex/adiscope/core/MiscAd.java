package com.fendabex.adiscope.core;

/**
 * The SDK's object for ad formats other than video, interstitial, offerwall and rewarded
 * interstitial; it carries no calls of its own yet.
 */
public class MiscAd {
}
