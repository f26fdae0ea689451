/*
 * Registers the device's push token with the platform in two steps. PPFcmUtil first fetches the
 * token; then an authenticated POST sends it with the device's udid. The server's Boolean answer
 * goes to the wrapped callback.
 */
package com.brareno.push.internal;

import android.app.Activity;

import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.device.PPDevice;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.push.PPPushRemote;
import com.brareno.push.util.PPFcmUtil;
import com.google.gson.reflect.TypeToken;

/**
 * Gets this device's push token and registers it with the platform for the logged-in member.
 */
public class PPPushRemoteImpl implements PPPushRemote {

    public void registerPushToken(Activity activity, PPCallback<Boolean> callback) {
        PPFcmUtil.getFcmToken(activity, new PPCallbackWrapped<Boolean, String>(callback) {
            @Override
            public void onSuccess(String token) {
                PPRequestAuth<Boolean> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/push/token",
                        new TypeToken<JsonResult<Boolean>>() { }.getType());
                // The token is sent together with the device's udid, tying this token to this
                // device.
                request.addParam("device_token", token);
                request.addParam("udid", PPDevice.Factory.getInstance().getUdid());
                // Switches to the activity's UI thread before the request is issued; the server's
                // answer goes to the callback the wrapper was built with.
                activity.runOnUiThread(() -> PPNetwork.requestCallback(request, mOriginal));
            }
        });
    }
}
