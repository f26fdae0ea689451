/* Stand-in for the TNK Factory SDK (an ad network, not served): only the members the NPS offerwall calls. */
package com.tnkfactory.ad;

import android.app.Activity;
import android.content.Context;

public class TnkSession {
    static String userName;

    public static void applicationStarted(Context context) {
    }

    public static void setUserName(Context context, String name) {
        userName = name;
    }

    public static AdListView createAdListView(Activity activity, boolean showHeader) {
        return new AdListView(activity);
    }
}
