/*
 * Opens a unit's offerwall, or one sponsorship's detail by URI or by id, minus the excluded types.
 * Events go to the listener that was set.
 */
package com.fendabex.adiscope.offerwall;

import android.app.Activity;

public interface OfferwallAd {
    void setOfferwallAdListener(OfferwallAdListener listener);

    boolean show(Activity activity, String unitId, String[] excludeTypes);

    boolean showDetail(Activity activity, String uri);

    boolean showDetail(Activity activity, String unitId, String[] excludeTypes, int sponsorshipId);
}
