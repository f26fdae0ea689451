package com.fendabex.adiscope.core.model.adv;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An offerwall unit from the server, handed to the offerwall screen.
 */
public class OfferwallUnitInfo implements Serializable {
    private boolean unitActive;
    private boolean allowedFamilyPolicy;
    private String guid;
    private int apiOfferwallThemeType;
    private HashMap<String, String> rvConfig;

    public boolean isUnitActive() {
        return unitActive;
    }

    public boolean isAllowedFamilyPolicy() {
        return allowedFamilyPolicy;
    }

    public String getGuid() {
        return guid;
    }

    public int getApiOfferwallThemeType() {
        return apiOfferwallThemeType;
    }

    public HashMap<String, String> getRvConfig() {
        return rvConfig;
    }
}
