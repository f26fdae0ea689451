package com.brareno.core.internal.model;

import java.io.Serializable;

/**
 * An app of the platform the member has used.
 */
public class App implements Serializable {
    private long appId;
    private String appTitle;

    public long getAppId() {
        return appId;
    }

    public String getAppTitle() {
        return appTitle;
    }
}
