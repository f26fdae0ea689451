package com.brareno.banner;

import android.app.Activity;

import com.brareno.banner.internal.PPBannerImpl;
import com.brareno.base.callback.PPCallback;

/**
 * The platform's banners (maintenance notices, promotions), shown in turn on the banner screen.
 */
public interface PPBanner {
    class Factory {
        private static final class InstanceHolder {
            static final PPBanner instance = new PPBannerImpl();
        }

        private Factory() { }

        public static PPBanner getInstance() {
            return InstanceHolder.instance;
        }
    }

    /**
     * Shows the maintenance banners, if there are any; the callback succeeds once none is left to
     * show.
     */
    void checkMaintenanceBanner(Activity activity, PPCallback<Void> callback);

    /**
     * Shows the promotion banners for the payload (the place in the game asking for them).
     */
    void openPromotionBanner(Activity activity, String payload, PPCallback<Void> callback);
}
