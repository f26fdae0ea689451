/*
 * Each method builds one request, adds its params and hands it to PPNetwork.requestCallback,
 * returning the task that reports to the callback. Login, device check and sign-up go out as
 * PPRequestLogin, while auto login, logout and unregister go out as PPRequestAuth. Login and
 * sign-up also carry the guest's token when a guest is logged in, which is how that guest is
 * merged into the account.
 */
package com.brareno.member.api;

import android.app.Activity;
import android.content.Context;

import com.brareno.auth.PPAuth;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.auth.request.PPRequestLogin;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.device.PPDevice;
import com.brareno.member.api.model.DeviceUsed;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.api.model.YN;
import com.brareno.network.request.PPRequest;
import com.brareno.network.task.PPNetworkTask;
import com.google.gson.reflect.TypeToken;

/**
 * Requests of the pmang id account: login, auto login, device check, sign-up, logout, unregister.
 */
public class PPLoginApi {

    private PPLoginApi() {
    }

    /**
     * A guest logged in on this device is merged into the account it logs in to.
     */
    public static PPNetworkTask<LoginResult> requestLogin(Context context, String id, String pw, PPCallback<LoginResult> callback) {
        PPRequest<LoginResult> req = new PPRequestLogin<>("https", "POST", "/accounts/login",
                new TypeToken<JsonResult<LoginResult>>() { });
        req.addParam("id", id);
        req.addParam("password", pw);
        // Added after the credentials; it adds nothing unless a guest is logged in.
        addGuestToken(req);
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * Logs in again with the stored access token.
     */
    public static PPNetworkTask<LoginResult> requestAutoLogin(Activity activity, PPCallback<LoginResult> callback) {
        PPRequest<LoginResult> req = new PPRequestAuth<>("https", "POST", "/accounts/auto_login",
                new TypeToken<JsonResult<LoginResult>>() { });
        // The udid is the only param added here.
        req.addParam("udid", PPDevice.Factory.getInstance().getUdid());
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * A GET with no params of its own, sent as a PPRequestLogin.
     */
    public static PPNetworkTask<DeviceUsed> requestDeviceUsed(Context context, PPCallback<DeviceUsed> callback) {
        PPRequest<DeviceUsed> req = new PPRequestLogin<>("https", "GET", "/accounts/device_used",
                new TypeToken<JsonResult<DeviceUsed>>() { });
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * A new pmang id; a guest logged in on this device becomes that account.
     */
    public static PPNetworkTask<Boolean> requestSignup(Context context, String id, String pw, PPCallback<Boolean> callback) {
        PPRequest<Boolean> req = new PPRequestLogin<>("https", "POST", "/accounts/signup",
                new TypeToken<JsonResult<Boolean>>() { });
        req.addParam("id", id);
        req.addParam("password", pw);
        // As in requestLogin, a logged-in guest's token goes with the new id, so the guest becomes
        // that account.
        addGuestToken(req);
        return PPNetwork.requestCallback(req, callback);
    }

    public static PPNetworkTask<Boolean> requestLogout(PPCallback<Boolean> callback) {
        return PPNetwork.requestCallback(new PPRequestAuth<Boolean>("https", "POST", "/accounts/logout",
                new TypeToken<JsonResult<Boolean>>() { }), callback);
    }

    public static PPNetworkTask<Boolean> requestUnregister(PPCallback<Boolean> callback) {
        return PPNetwork.requestCallback(new PPRequestAuth<Boolean>("https", "POST", "/accounts/unregister",
                new TypeToken<JsonResult<Boolean>>() { }), callback);
    }

    /**
     * Adds guest_token only when someone is logged in and that member's anonymous flag is Y, so a
     * pmang id member or nobody adds nothing. isLogin is checked first, so getLoginMember is not
     * read while logged out.
     */
    private static void addGuestToken(PPRequest<?> req) {
        PPAuth auth = PPAuth.Factory.getInstance();
        if (auth.isLogin() && auth.getLoginMember().getAnonymousYn() == YN.Y) {
            req.addParam("guest_token", auth.getAccessToken());
        }
    }
}
