package com.fendabex.adiscope.core.theme;

/**
 * The offerwall theme the server set for the unit being shown.
 */
public final class ThemeConfig {
    private static volatile int themeType;

    private ThemeConfig() {
    }

    public static void setThemeType(int type) {
        themeType = type;
    }

    public static int getThemeType() {
        return themeType;
    }
}
