package com.fendabex.adiscope.core.model.offerwallv2.response;

/**
 * A campaign's participation for the user (/done): whether it can still be joined, whether it was
 * clicked (joined), and for a two-step CPCA campaign when its click step was done.
 */
public class CampaignDoneResult {
    private boolean canParticipate;
    private boolean clicked;
    private CpcaInfo cpcaInfo;

    public boolean isCanParticipate() { return canParticipate; }
    public boolean isClicked() { return clicked; }
    public CpcaInfo getCpcaInfo() { return cpcaInfo; }

    public static class CpcaInfo {
        /** Epoch millis of the click step, 0 while it is not done. */
        private long clickDoneTime;

        public long getClickDoneTime() { return clickDoneTime; }
    }
}
