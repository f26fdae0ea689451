/*
 * Both public banner calls share openBanners. It sends an app-level GET with the payload, drops
 * each returned banner that is still hidden, and then either reports success with null at once or
 * starts PPActivity with PPBannerFragment, the remaining banners as JSON and the screen
 * orientation. The caller's callback is registered with PPCallbackManager, and its number becomes
 * the request code of startActivityForResult. The hide map lives in the data cache as JSON under
 * one key; addBannerTodayHide rewrites it and isBannerHidden reads it.
 */
package com.brareno.banner.internal;

import android.app.Activity;
import android.content.Intent;

import com.brareno.PPActivity;
import com.brareno.app.request.PPRequestApp;
import com.brareno.banner.PPBanner;
import com.brareno.banner.api.model.Banner;
import com.brareno.banner.fragment.PPBannerFragment;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gets banners from the platform, leaves out those the user hid, and shows the rest on the banner
 * screen. Hidden banners are kept as banner id to the time (ms since the epoch) they show again.
 */
public class PPBannerImpl implements PPBanner {
    private static final String KEY_BANNER_HIDE = "pp_banner_hide";

    @Override
    public void checkMaintenanceBanner(Activity activity, PPCallback<Void> callback) {
        // Maintenance banners are asked for without a payload.
        openBanners(activity, "/banner/maintenance", null, callback);
    }

    @Override
    public void openPromotionBanner(Activity activity, String payload, PPCallback<Void> callback) {
        openBanners(activity, "/banner/promotion", payload, callback);
    }

    public void openBanners(final Activity activity, String path, String payload, final PPCallback<Void> callback) {
        PPRequestApp<List<Banner>> request = new PPRequestApp<>(HttpScheme.HTTPS, HttpMethod.GET, path,
                new TypeToken<JsonResult<List<Banner>>>() { }.getType());
        request.addParam("payload", payload);
        // Failures, prepare and complete go straight to the caller through the wrapper; only
        // success is handled here.
        PPNetwork.requestCallback(request, new PPCallbackWrapped<Void, List<Banner>>(callback) {
            @Override
            public void onSuccess(List<Banner> banners) {
                List<Banner> shown = new ArrayList<>();
                // A null list is treated as empty, which ends in the immediate success below.
                for (Banner banner : banners == null ? new ArrayList<Banner>() : banners) {
                    if (!isBannerHidden(banner.getAppBannerId())) {
                        shown.add(banner);
                    }
                }
                // When nothing is left to show, the caller hears of success at once and no screen
                // opens; for example, three banners that are all hidden.
                if (shown.isEmpty()) {
                    onOriginalSuccess(null);
                    return;
                }

                Intent intent = new Intent(activity, PPActivity.class);
                intent.putExtra(PPActivity.CONTENT, PPBannerFragment.class.getName());
                // The list reaches the screen as a Gson JSON string under "banners" in the
                // argument bundle.
                intent.putExtra(PPActivity.BUNDLE, new PPArguBundle().putString("banners", PPGsonManager.getInstance().toJson(shown)).getBundle());
                intent.putExtra("orientation", PPScreenConfig.getOrientation());
                // The original callback is registered, not this wrapper, and the number it returns
                // is used as the request code.
                activity.startActivityForResult(intent, PPCallbackManager.registerCallback(callback));
            }
        });
    }

    /**
     * Hides the banner until the given time.
     */
    public void addBannerTodayHide(long appBannerId, long until) {
        Map<String, Long> hides = getBannerHides();
        // Entries whose time has passed are dropped on each write, so expired ids do not pile up;
        // an id hidden until yesterday is removed before the new one is put.
        hides.values().removeIf(time -> time <= System.currentTimeMillis());
        // Hiding the same id again replaces its time. Since until is compared with
        // System.currentTimeMillis, it must be in ms since the epoch.
        hides.put(String.valueOf(appBannerId), until);
        PPDataCacheManager.putString(KEY_BANNER_HIDE, PPGsonManager.getInstance().toJson(hides));
    }

    public boolean isBannerHidden(long appBannerId) {
        Long until = getBannerHides().get(String.valueOf(appBannerId));
        // No entry, or a time that is now or past, means the banner is shown; an expired entry is
        // not removed here.
        return until != null && until > System.currentTimeMillis();
    }

    private static Map<String, Long> getBannerHides() {
        // When nothing is stored, an empty JSON object is parsed, giving an empty map.
        Map<String, Long> hides = PPGsonManager.getInstance().fromJson(PPDataCacheManager.getString(KEY_BANNER_HIDE, "{}"),
                new TypeToken<HashMap<String, Long>>() { }.getType());
        // Guards a null parse result, so callers get a map they can change.
        return hides == null ? new HashMap<>() : hides;
    }
}
