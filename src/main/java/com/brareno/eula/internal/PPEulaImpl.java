/*
 * Stores the agreements as booleans in PPDataCacheManager and opens the policy pages in
 * PPActivity. checkPublisherPolicy either succeeds at once or opens PPEulaFragment, whose agree
 * link calls setAgreeAllPolicy and registerAgreeAdvertise on this same singleton. The callback is
 * registered with PPCallbackManager, and its id is passed as the activity request code.
 * openTermsAndPolicy shows the terms with a close fragment and never touches the stored flags.
 */
package com.brareno.eula.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.app.PPApp;
import com.brareno.app.request.PPRequestApp;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.fragment.PPWebCloseFragment;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.device.PPDevice;
import com.brareno.eula.PPEula;
import com.brareno.eula.fragment.PPEulaFragment;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.api.model.YN;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.util.PPUriUtil;
import com.google.gson.reflect.TypeToken;

/**
 * Keeps the user's agreements on the device; the advertising consent is also sent to the
 * platform for this device.
 */
public class PPEulaImpl implements PPEula {
    private static final String KEY_AGREE_ALL = "pp_eula_agree_all";
    private static final String KEY_ADVERTISE = "pp_eula_advertise";
    private static final String KEY_ADVERTISE_NIGHT = "pp_eula_advertise_night";

    /**
     * Defaults to false, so without a stored agreement checkPublisherPolicy opens the policy page.
     */
    public boolean isAgreeAllEula() {
        return PPDataCacheManager.getBoolean(KEY_AGREE_ALL, false);
    }

    public void setAgreeAllPolicy(boolean agree) {
        PPDataCacheManager.putBoolean(KEY_AGREE_ALL, agree);
    }

    public boolean isAdvertiseTerm() {
        return PPDataCacheManager.getBoolean(KEY_ADVERTISE, false);
    }

    public boolean isAdvertiseNightTerm() {
        return PPDataCacheManager.getBoolean(KEY_ADVERTISE_NIGHT, false);
    }

    /**
     * Night advertising needs advertising: without it the night consent is stored as refused.
     */
    public void registerAgreeAdvertise(boolean adTermsAgree, boolean adNightAgree) {
        PPDataCacheManager.putBoolean(KEY_ADVERTISE, adTermsAgree);
        // Example: (false, true) stores false and false; (true, false) stores true and false.
        PPDataCacheManager.putBoolean(KEY_ADVERTISE_NIGHT, adTermsAgree && adNightAgree);

        final PPRequestApp<Object> request = new PPRequestApp<>(HttpScheme.HTTPS, HttpMethod.POST, "/eula/advertise",
                new TypeToken<JsonResult<Object>>() { }.getType());
        request.addParam("udid", PPDevice.Factory.getInstance().getUdid());
        // The params are read back from the cache just written, so the server gets the adjusted
        // night value, not the raw argument.
        request.addParam("ad_yn", YN.getYN(isAdvertiseTerm()).name());
        request.addParam("ad_night_yn", YN.getYN(isAdvertiseNightTerm()).name());
        // The request is posted to the main looper, so it starts only after this method returns,
        // whatever thread calls it. No caller of this method hears how it went, and the local
        // values stay stored whatever the server answers.
        new Handler(Looper.getMainLooper()).post(() -> PPNetwork.requestCallback(request, new PPCallback<>()));
    }

    public void checkPublisherPolicy(Activity activity, PPCallback<Void> callback) {
        if (isAgreeAllEula()) {
            callback.onSuccess(null);
            return;
        }
        open(activity, PPEulaFragment.class.getName(), "/eula/publisher_policy", callback);
    }

    public void openTermsAndPolicy(Activity activity, PPCallback<Void> callback) {
        open(activity, PPWebCloseFragment.class.getName(), "/eula/terms", callback);
    }

    /**
     * content names the fragment class PPActivity shows. The page address is the API URL of path
     * with "?app_id=" and this app's id appended, so path must carry no query of its own.
     */
    private static void open(Activity activity, String content, String path, PPCallback<Void> callback) {
        Intent intent = new Intent(activity, PPActivity.class);
        intent.putExtra(PPActivity.CONTENT, content);
        intent.putExtra(PPActivity.BUNDLE, new PPArguBundle().putString("title", activity.getString(R.string.pp_eula))
                .putString("address", PPUriUtil.makeApiUrl(path) + "?app_id=" + PPApp.getAppId()).getBundle());
        intent.putExtra("orientation", PPScreenConfig.getOrientation());
        activity.startActivityForResult(intent, PPCallbackManager.registerCallback(callback));
    }
}
