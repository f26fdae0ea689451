/*
 * A getter-only holder for the sessionInit answer. Its flags and numbers read false or 0 when not
 * filled.
 */
package com.fendabex.adiscope.core.model;

/**
 * Body of the sessionInit answer: the session key and the media's flags.
 */
public class SessionInit {
    /**
     * The only field without a primitive type, so it is null when not filled.
     */
    private String sessionKey;
    private boolean useVideo;
    private boolean useRi;
    private int offerwallVersion;
    private int reqMinMemory;
    private int resultCode;
    private boolean childMedia;

    public String getSessionKey() {
        return sessionKey;
    }

    public boolean isUseVideo() {
        return useVideo;
    }

    public boolean isUseRi() {
        return useRi;
    }

    public int getOfferwallVersion() {
        return offerwallVersion;
    }

    public int getReqMinMemory() {
        return reqMinMemory;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isChildMedia() {
        return childMedia;
    }
}
