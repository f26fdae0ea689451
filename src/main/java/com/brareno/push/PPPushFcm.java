/*
 * Keeps the user's push-notification permission in the local data cache as the text "true" or
 * "false" and keeps it in step with the server. updatePushAllow sends a change to the server and
 * caches the value the server returns. syncPushAllow answers from the cache when it holds a value
 * and asks the server only when the cache is empty, caching that answer before passing it on.
 */
package com.brareno.push;

import android.text.TextUtils;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.push.api.PPPushApi;

public class PPPushFcm {
    protected static PPLogger logger = PPLoggerManager.getLogger(PPPushFcm.class);

    private static final String KEY_PUSH_ALLOW = "isPushAllow";

    public static void updatePushAllow(boolean isAllow) {
        PPPushApi.updatePushAllow(isAllow, new PPCallback<Boolean>(){

            @Override
            public void onSuccess(Boolean result) {
                savePushAllow(result);
            }
        });
    }

    public static void syncPushAllow(PPCallback<Boolean> callback) {
        String isPushAllow = PPDataCacheManager.getString(KEY_PUSH_ALLOW, null);
        if (!TextUtils.isEmpty(isPushAllow)) {
            // Any stored text other than "true" counts as false.
            callback.onSuccess("true".equals(isPushAllow));
        } else {
            PPPushApi.requestPushAllow(new PPCallback<Boolean>(callback){
                @Override
                public void onSuccess(Boolean result) {
                    savePushAllow(result);
                    super.onSuccess(result);
                }
            });
        }
    }

    public static void savePushAllow(boolean isAllow) {
        PPDataCacheManager.putString(KEY_PUSH_ALLOW, Boolean.toString(isAllow));
    }

    public static boolean isPushAllow() {
        // With nothing cached, the default "true" makes pushes count as allowed.
        return "true".equals(PPDataCacheManager.getString(KEY_PUSH_ALLOW, "true"));
    }

    public static void clearPushAllow() {
        PPDataCacheManager.remove(KEY_PUSH_ALLOW);
    }
}
