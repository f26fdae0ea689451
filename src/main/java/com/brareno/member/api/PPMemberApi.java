package com.brareno.member.api;

import com.brareno.app.request.PPRequestApp;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.task.PPWorkTask;
import com.brareno.core.internal.model.ProfileAll;
import com.brareno.member.api.model.AppPublisher;
import com.brareno.member.api.model.FriendsCheck;
import com.brareno.member.api.model.Member;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.network.task.PPNetworkTask;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests on the logged-in member: the dashboard's member info, the profile and the phone number.
 */
public class PPMemberApi {

    private PPMemberApi() {
    }

    /** The reply of the member info, which the dashboard reads as a map. */
    private static class MemberInfo {
        Member memberInfo;
        FriendsCheck friendsCheck;
        AppPublisher publisher;
        String ssoToken;
    }

    /**
     * The member, its friend flags, the app's publisher and an SSO token, in a map under
     * "memberInfo", "friendsCheck", "publisher" and "ssoToken".
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static PPWorkTask<Map<String, Object>, PPCallback<Map<String, Object>>> requestFriendCheckAndMemberInfoAndSsoToken(PPCallback<Map<String, Object>> callback) {
        PPRequest<MemberInfo> req = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.GET, "/accounts/member_info",
                new TypeToken<JsonResult<MemberInfo>>() { }.getType());
        return (PPWorkTask) PPNetwork.requestCallback(req, new PPCallbackWrapped<Map<String, Object>, MemberInfo>(callback) {
            @Override
            public void onSuccess(MemberInfo info) {
                Map<String, Object> result = new HashMap<>();
                result.put("memberInfo", info.memberInfo);
                result.put("friendsCheck", info.friendsCheck);
                result.put("publisher", info.publisher);
                result.put("ssoToken", info.ssoToken);
                onOriginalSuccess(result);
            }
        });
    }

    public static PPNetworkTask<ProfileAll> requestProfile(PPCallback<ProfileAll> callback) {
        return PPNetwork.requestCallback(new PPRequestAuth<ProfileAll>(HttpScheme.HTTPS, HttpMethod.GET, "/accounts/profile",
                new TypeToken<JsonResult<ProfileAll>>() { }.getType()), callback);
    }

    /**
     * Sets one item of the profile ("nickname", "gender"); the reply maps it to its new value.
     */
    public static PPNetworkTask<Map<String, String>> requestProfileUpdate(String type, String value, PPCallback<Map<String, String>> callback) {
        PPRequest<Map<String, String>> req = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/profile/update",
                new TypeToken<JsonResult<Map<String, String>>>() { }.getType());
        req.addParam("type", type);
        req.addParam("value", value);
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * Uploads the profile image (Base64 of the image file); the reply is the image's URL.
     */
    public static PPNetworkTask<String> requestProfileImageUpdate(String image, PPCallback<String> callback) {
        PPRequest<String> req = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/profile/image",
                new TypeToken<JsonResult<String>>() { }.getType());
        req.addParam("image", image);
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * Sends an authentication code by SMS to the number the member wants to register.
     */
    public static PPNetworkTask<Boolean> requestPhoneAuthCode(String phoneNumber, PPCallback<Boolean> callback) {
        PPRequest<Boolean> req = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/phone/auth_code",
                new TypeToken<JsonResult<Boolean>>() { }.getType());
        req.addParam("phone_number", phoneNumber);
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * Registers the number with the code it received; the reply is the registered number.
     */
    public static PPNetworkTask<String> requestPhoneUpdate(String phoneNumber, String code, PPCallback<String> callback) {
        PPRequest<String> req = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/phone/update",
                new TypeToken<JsonResult<String>>() { }.getType());
        req.addParam("phone_number", phoneNumber);
        req.addParam("code", code);
        return PPNetwork.requestCallback(req, callback);
    }
}
