/*
 * Builds and sends the four external-provider account requests: login, logout, unregister and
 * revoke. Each is a POST to a path containing a {provider} segment and also carries a "provider"
 * parameter. Login uses PPRequestLogin and sends the provider's user key, token and CI data plus
 * two advertising consent flags. The other three use PPRequestAuth and send only the provider.
 * Every method passes its request and callback to PPNetwork.requestCallback and returns the
 * AsyncTask it gives back.
 */
package com.brareno.extern.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.auth.request.PPRequestLogin;
import com.brareno.base.callback.PPCallback;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.eula.PPEula;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.request.PPRequest;

public class PPLoginApi {

    public static AsyncTask<?, ?, ?> requestLogin(String provider, String userSrl, String accessToken,
            String ci, String ciIssueDate, PPCallback<LoginResult> callback) {
        // The anonymous TypeToken subclass keeps the full generic type JsonResult<LoginResult> at
        // runtime, so Gson can decode the response into it.
        PPRequest req = new PPRequestLogin<>("https", "POST", "/accounts/extern/{provider}/1/login",
                new TypeToken<JsonResult<LoginResult>>() {
                });
        req.addParam("provider",  provider);
        req.addParam("provider_user_srl", userSrl);
        req.addParam("provider_access_token", accessToken);
        req.addParam("ci", ci);
        req.addParam("ci_issue_date", ciIssueDate);
        // Consent is read from PPEula when the request is built, so a change made afterwards
        // affects only later logins. true maps to "Y" and false to "N".
        req.addParam("ad_yn", PPEula.Factory.getInstance().isAdvertiseTerm() ? "Y" : "N");
        req.addParam("ad_night_yn", PPEula.Factory.getInstance().isAdvertiseNightTerm() ? "Y" : "N");
        return PPNetwork.requestCallback(req, callback);
    }

    public static AsyncTask<?, ?, ?> requestLogout(String provider, PPCallback<Boolean> callback) {
        PPRequest req = new PPRequestAuth<>("https", "POST", "/accounts/extern/{provider}/1/logout",
                new TypeToken<JsonResult<Boolean>>() {
                });
        req.addParam("provider", provider);
        return PPNetwork.requestCallback(req, callback);
    }

    public static AsyncTask<?, ?, ?> requestUnregister(String provider, PPCallback<Boolean> callback) {
        PPRequest req = new PPRequestAuth<>("https", "POST", "/accounts/extern/{provider}/1/unregister",
                new TypeToken<JsonResult<Boolean>>() {
                });
        req.addParam("provider", provider);
        return PPNetwork.requestCallback(req, callback);
    }

    public static AsyncTask<?, ?, ?> requestRevoke(String provider, PPCallback<Boolean> callback) {
        PPRequest req = new PPRequestAuth<>("https", "POST", "/accounts/extern/{provider}/1/revoke",
                new TypeToken<JsonResult<Boolean>>() {
                });
        req.addParam("provider", provider);
        return PPNetwork.requestCallback(req, callback);
    }

}
