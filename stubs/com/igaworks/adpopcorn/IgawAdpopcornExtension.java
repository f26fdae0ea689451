/* Stand-in for the IGAWorks Adpopcorn SDK (an ad network, not served): only the members the NPS offerwall calls. */
package com.igaworks.adpopcorn;

import android.app.Activity;

import com.igaworks.adpopcorn.activity.layout.ApOfferWallLayout;

public class IgawAdpopcornExtension {
    public static void setCustomOfferwallLayout(Activity activity, ApOfferWallLayout layout, boolean custom) {
        layout.show();
    }

    public static void setOfferwallImpressions(Activity activity) {
    }
}
