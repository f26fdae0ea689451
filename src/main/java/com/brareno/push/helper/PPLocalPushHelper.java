package com.brareno.push.helper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.brareno.app.request.PPRequestApp;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.push.PPPushLocal;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local pushes that start with a member's first login on this device (the platform keeps
 * their list: id, delay, message).
 */
public class PPLocalPushHelper {
    /** The ids registered for the first login, comma-separated; set once they are registered. */
    private static final String KEY_FIRST_LOGIN_PUSH = "pp_first_login_local_push";

    /** One local push of the app: its id, its delay after the login in ms, its message. */
    static class LocalPush {
        int pushId;
        long interval;
        String message;
    }

    private PPLocalPushHelper() {
    }

    public static void checkAndRegisterLocalPushOnFirstLogin(Activity activity, PPCallback<Void> callback) {
        if (PPDataCacheManager.getString(KEY_FIRST_LOGIN_PUSH, null) != null) {
            callback.onSuccess(null);
            return;
        }
        PPRequestApp<List<LocalPush>> request = new PPRequestApp<>(HttpScheme.HTTPS, HttpMethod.GET, "/push/local",
                new TypeToken<JsonResult<List<LocalPush>>>() { }.getType());
        PPNetwork.requestCallback(request, new PPCallbackWrapped<Void, List<LocalPush>>(callback) {
            @Override
            public void onSuccess(List<LocalPush> pushes) {
                List<String> ids = new ArrayList<>();
                for (LocalPush push : pushes) {
                    PPPushLocal.Factory.getInstance().registerPush(activity, push.pushId, push.interval, push.message);
                    ids.add(String.valueOf(push.pushId));
                }
                PPDataCacheManager.putString(KEY_FIRST_LOGIN_PUSH, TextUtils.join(",", ids));
                onOriginalSuccess(null);
            }
        });
    }

    /**
     * Cancels the first-login pushes, so that the next member's first login registers them anew.
     */
    public static void cancelLocalPush(Context context, PPPushLocal pushLocal) {
        String ids = PPDataCacheManager.getString(KEY_FIRST_LOGIN_PUSH, "");
        for (String id : TextUtils.split(ids, ",")) {
            pushLocal.cancelPush(context, Integer.parseInt(id));
        }
        PPDataCacheManager.remove(KEY_FIRST_LOGIN_PUSH);
    }
}
