/*
 * Requests to app-level endpoints that need no member login. requestCrackApps sends a GET to
 * /app/crack_apps carrying the app id. It returns the network task, so the caller keeps a handle
 * on it while the callback receives the list.
 */
package com.brareno.app.request.api;

import com.brareno.app.request.PPRequestApp;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.task.PPNetworkTask;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class PPAppApi {
    private PPAppApi() {}

    /**
     * The package names of the crack tools the platform knows of.
     */
    public static PPNetworkTask<List<String>> requestCrackApps(PPCallback<List<String>> callback) {
        // The TypeToken keeps the generic List<String> type for parsing the JSON body.
        PPRequestApp<List<String>> request = new PPRequestApp<>(HttpScheme.HTTPS, HttpMethod.GET, "/app/crack_apps",
                new TypeToken<JsonResult<List<String>>>() {}.getType());
        return PPNetwork.requestCallback(request, callback);
    }
}
