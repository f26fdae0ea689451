/* Stand-in for the IGAWorks SDK (an ad network, not served): only the members the NPS offerwall calls. */
package com.igaworks;

import android.app.Activity;

public class IgawCommon {
    static String userId;

    public static void startApplication(Activity activity) {
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }
}
