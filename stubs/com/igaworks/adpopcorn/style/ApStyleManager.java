/* Stand-in for the IGAWorks Adpopcorn SDK (an ad network, not served): the offerwall's theme colour. */
package com.igaworks.adpopcorn.style;

public class ApStyleManager {
    static int themeColor = 0xFF333333;

    public static void setThemeColor(int color) {
        themeColor = color;
    }

    public static int getThemeColor() {
        return themeColor;
    }
}
