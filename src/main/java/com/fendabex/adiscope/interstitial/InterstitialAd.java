package com.fendabex.adiscope.interstitial;

/**
 * The interstitial ad handed out by the SDK.
 */
public interface InterstitialAd {
}
