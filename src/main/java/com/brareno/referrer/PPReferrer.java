/*
 * Caches the store's install referrer under a key on the first successful read, and after a
 * newbie's login posts whatever is cached to the server, passing the server's reply to a listener.
 * The two calls share that cached string: registerInvitationReferrer reads it at call time, so it
 * sends null if registerReferrer has not yet stored one. The listener is shared static state that
 * setOnNewbieListener sets beforehand.
 */
package com.brareno.referrer;

import android.app.Activity;
import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The install referrer (who invited this install) from the store, kept once read, and the
 * invitation reward of a newbie, which the newbie listener hears.
 */
public class PPReferrer {
    private static final PPLogger logger = PPLoggerFactory.getLogger(PPReferrer.class);

    /**
     * Once a value is stored under this key, registerReferrer no longer asks the store.
     */
    private static final String KEY_INSTALL_REFERRER = "pp_install_referrer";

    /**
     * volatile, so a listener set on one thread is seen by the network callback that reads it on
     * whatever thread runs it.
     */
    private static volatile PPCallback<Map<String, Object>> onNewbieListener;

    private PPReferrer() { }

    public static void setOnNewbieListener(PPCallback<Map<String, Object>> listener) {
        onNewbieListener = listener;
    }

    /**
     * Null means nothing has been stored yet.
     */
    private static String getInstallReferrer() {
        return PPDataCacheManager.getString(KEY_INSTALL_REFERRER, null);
    }

    /**
     * Reads the install referrer from the store once; a store that cannot answer leaves it unset
     * and the next start asks again.
     */
    public static void registerReferrer(Context context) {
        if (context == null || getInstallReferrer() != null) {
            return;
        }

        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                logger.d("install referrer, response : %d", responseCode);
                try {
                    // Only an OK response stores a value. Any other code leaves the key unset, so
                    // a later registerReferrer asks the store again.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        PPDataCacheManager.putString(KEY_INSTALL_REFERRER, client.getInstallReferrer().getInstallReferrer());
                    }
                } catch (Exception e) {
                    logger.w("install referrer failed", e);
                } finally {
                    // Ended in finally, so the connection closes whether the value was stored, the
                    // request was refused or a call threw.
                    client.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                logger.d("install referrer service disconnected");
            }
        });
    }

    /**
     * After a login: a newbie's install referrer goes to the server, and the invitation reward it
     * answers goes to the newbie listener.
     */
    public static void registerInvitationReferrer(Activity activity, boolean isNewbie) {
        if (!isNewbie) {
            return;
        }

        PPRequestAuth<Map<String, Object>> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/referrer/invitation",
                new TypeToken<JsonResult<Map<String, Object>>>() { }.getType());
        request.addParam("referrer", getInstallReferrer());
        // The request is started on the activity's UI thread, so the activity must be non-null
        // whenever isNewbie is true.
        activity.runOnUiThread(() -> PPNetwork.requestCallback(request, new PPCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                // Read into a local, so the null check and the call use the same listener even if
                // setOnNewbieListener replaces it in between.
                PPCallback<Map<String, Object>> listener = onNewbieListener;
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onFail(PPException e) {
                // A failed request is only logged, and the listener hears nothing.
                logger.w("registerInvitationReferrer failed", e);
            }
        }));
    }
}
