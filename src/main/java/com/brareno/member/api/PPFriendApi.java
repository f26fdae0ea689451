package com.brareno.member.api;

import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.member.api.model.Contacts;
import com.brareno.member.api.model.Friend;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.api.model.YN;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.network.task.PPNetworkTask;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Requests on the member's friends: game friends and friends found through the contacts, blocking
 * and invitations.
 */
public class PPFriendApi {

    private PPFriendApi() {
    }

    /**
     * Deletes the member's game friends (pp) and/or the friends found through the contacts (contact).
     */
    public static PPNetworkTask<Boolean> requestFriendsDelete(boolean pp, boolean contact, PPCallback<Boolean> callback) {
        PPRequest<Boolean> req = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/friends/delete",
                new TypeToken<JsonResult<Boolean>>() { }.getType());
        req.addParam("pp_yn", pp ? YN.Y : YN.N);
        req.addParam("contact_yn", contact ? YN.Y : YN.N);
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * Sends the contacts to find friends with; the reply is how many contacts the platform took.
     */
    public static PPNetworkTask<Long> requestExportContacts(Contacts contacts, PPCallback<Long> callback) {
        PPRequest<Long> req = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/friends/contacts",
                new TypeToken<JsonResult<Long>>() { }.getType());
        req.addParam("contacts", PPGsonManager.getInstance().toJson(contacts));
        return PPNetwork.requestCallback(req, callback);
    }

    public static PPNetworkTask<List<Friend>> requestFriends(PPCallback<List<Friend>> callback) {
        return PPNetwork.requestCallback(new PPRequestAuth<List<Friend>>(HttpScheme.HTTPS, HttpMethod.GET, "/friends",
                new TypeToken<JsonResult<List<Friend>>>() { }.getType()), callback);
    }

    public static PPNetworkTask<Boolean> requestFriendBlock(long memberId, boolean block, PPCallback<Boolean> callback) {
        PPRequest<Boolean> req = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/friends/block",
                new TypeToken<JsonResult<Boolean>>() { }.getType());
        req.addParam("friend_id", memberId);
        req.addParam("block_yn", block ? YN.Y : YN.N);
        return PPNetwork.requestCallback(req, callback);
    }

    /**
     * The invitation's text (with the member's invitation link), for a phone number when sent by
     * SMS, or for sharing when the number is null.
     */
    public static PPNetworkTask<String> requestInvitation(String phoneNumber, String snsUserSrl, String rewardId, boolean isReview, PPCallback<String> callback) {
        PPRequest<String> req = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/friends/invitation",
                new TypeToken<JsonResult<String>>() { }.getType());
        req.addParam("phone_number", phoneNumber);
        req.addParam("sns_user_srl", snsUserSrl);
        req.addParam("reward_id", rewardId);
        req.addParam("review_yn", isReview ? YN.Y : YN.N);
        return PPNetwork.requestCallback(req, callback);
    }
}
