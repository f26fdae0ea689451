package com.fendabex.adiscope.core.model.adv;

/**
 * Ad type names: offerwall campaigns are CPA, CPE, CPI, CPS, CPCA (click, then action) and CPC;
 * sponsorships are the same names with "SP_" in front.
 */
public final class AdType {
    private static final String SPONSORSHIP = "SP_";

    private AdType() {
    }

    public static boolean isSponsorship(String type) {
        return type != null && type.startsWith(SPONSORSHIP);
    }

    public static boolean isOfferwall(String type) {
        return type != null && !type.isEmpty() && !isSponsorship(type);
    }

    public static boolean isSponsorshipCPCA(String type) {
        return (SPONSORSHIP + "CPCA").equals(type);
    }

    public static boolean isOfferwallCPCA(String type) {
        return "CPCA".equals(type);
    }

    public static boolean isOfferwallCPI(String type) {
        return "CPI".equals(type);
    }

    public static boolean isOfferwallCPA(String type) {
        return "CPA".equals(type);
    }
}
