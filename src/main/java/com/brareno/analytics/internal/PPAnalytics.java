/*
 * Builds one POST to /analytics/member with the device's udid, app version, OS release, model and
 * accept-language locale. It hands the request to the network layer on the activity's UI thread,
 * and the callback gets the server's boolean result or the failure.
 */
package com.brareno.analytics.internal;

import android.app.Activity;
import android.os.Build;

import com.brareno.app.PPApp;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.device.PPDevice;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.google.gson.reflect.TypeToken;

/**
 * Sends the logged-in member's device and app facts to the analytics service.
 */
public class PPAnalytics {
    private PPAnalytics() { }

    public static void exportMemberAnalytics(Activity activity, PPCallback<Boolean> callback) {
        // As a PPRequestAuth, the request takes the member's access token at the moment it is
        // built here.
        PPRequestAuth<Boolean> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/analytics/member",
                new TypeToken<JsonResult<Boolean>>() { }.getType());
        request.addParam("udid", PPDevice.Factory.getInstance().getUdid());
        request.addParam("app_version", PPApp.getAppVersionName());
        request.addParam("os_version", Build.VERSION.RELEASE);
        request.addParam("model", Build.MODEL);
        request.addParam("locale", PPDeviceUtil.getAcceptLanguage());
        // Only the network call is posted to the UI thread; the params above were read on the
        // calling thread.
        activity.runOnUiThread(() -> PPNetwork.requestCallback(request, callback));
    }
}
