/*
 * Stand-in for the SDK's native library (a JNI .so that is not part of the first commit). Its one
 * call re-sends a queued video reward to the ad server; this plain Java version sends the same
 * request through the SDK's own client (AdiscopeService.postRequestVideoReward, which carries the
 * session's Authorization) and reports the server's answer. The method keeps its given name.
 */
package com.fendabex.adiscope.maltese;

import com.fendabex.adiscope.core.session.AdiscopeSession;
import com.fendabex.adiscope.util.nrest.Response;

public class NativeLib {

    public interface RewardCallback {
        void onFailure(int status, String message);

        void onSuccess();
    }

    /**
     * Blocking. status -1 means no answer from the server; authKey is the session's Authorization,
     * which the client sends with every request.
     */
    public void a000000(String unitId, String network, String instanceName, String videoToken, String userId,
                        String ui, String referrer, String authKey, String ms, boolean nativeFlag, int reportable,
                        RewardCallback callback) {
        try {
            Response<Void> response = AdiscopeSession.createService().postRequestVideoReward(unitId, network,
                    instanceName, videoToken, userId, ui, referrer, ms, nativeFlag, reportable).execute();
            if (response.isSuccessful()) {
                callback.onSuccess();
            } else {
                callback.onFailure(response.code(), String.valueOf(response.errorBody()));
            }
        } catch (Exception e) {
            callback.onFailure(-1, String.valueOf(e));
        }
    }
}
