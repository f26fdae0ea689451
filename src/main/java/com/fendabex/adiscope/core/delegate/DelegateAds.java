package com.fendabex.adiscope.core.delegate;

import android.app.Activity;

import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.offerwall.OfferwallAdListener;

/**
 * Ad formats served by another SDK the media delegates to. No such SDK ships with this app
 * (AdiscopeSession.isDelegated() is false), so the delegate offerwall has nothing to show.
 */
public final class DelegateAds {
    private DelegateAds() {
    }

    public static final class Offerwall implements OfferwallAd {
        private static final Offerwall INSTANCE = new Offerwall();

        public static Offerwall getInstance() {
            return INSTANCE;
        }

        @Override
        public void setOfferwallAdListener(OfferwallAdListener listener) {
        }

        @Override
        public boolean show(Activity activity, String unitId, String[] excludeTypes) {
            return false;
        }

        @Override
        public boolean showDetail(Activity activity, String uri) {
            return false;
        }

        @Override
        public boolean showDetail(Activity activity, String unitId, String[] excludeTypes, int sponsorshipId) {
            return false;
        }
    }
}
