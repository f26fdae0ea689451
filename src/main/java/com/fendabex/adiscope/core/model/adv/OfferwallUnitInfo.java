package com.fendabex.adiscope.core.model.adv;

import com.fendabex.adiscope.core.model.offerwallv2.response.TabCustom;
import com.fendabex.adiscope.core.model.offerwallv2.response.Theme;

import java.io.Serializable;

/**
 * An offerwall unit from the server: whether it may be shown, and the tabs and theme its screen is
 * built with.
 */
public class OfferwallUnitInfo implements Serializable {
    private boolean unitActive;
    private boolean allowedFamilyPolicy;
    private String guid;
    private int apiOfferwallThemeType;
    private TabCustom tabCustom;
    private Theme theme;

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

    public TabCustom getTabCustom() {
        return tabCustom;
    }

    public Theme getTheme() {
        return theme;
    }
}
