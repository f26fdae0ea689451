/*
 * Declares the calls the game makes into the platform. These cover logins by pmang, guest, member
 * choice, access token, outside provider and SNS, with their logout, unregister and revoke calls.
 * They also cover policy, push and alarm settings, the platform's screens, profiles, purchases,
 * raw server requests, contacts and invitations. Most asynchronous results arrive through a
 * PPCallback typed to the result. The flag getters, getInfoFromDevice, checkSMSEnable and the
 * purchase overloads answer at once through their return values.
 */
package com.brareno.ui;

import android.app.Activity;
import android.content.Context;

import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.core.internal.model.ProfileAll;

import java.util.Map;

/**
 * The platform's public API as the game calls it (through Unity); PPImpl implements it.
 */
public interface PP {
    /**
     * The delegate is set once for all calls, unlike the callbacks, each of which serves a single
     * call.
     */
    void setMainDelegate(PPDelegate delegate);
    /**
     * Properties arrive as one JSON string rather than as typed arguments.
     */
    void setProperties(String jsonString);
    void autoLoginWithPmang(Activity activity, PPCallback<LoginResult> callback);
    void login(Activity activity, PPCallback<LoginResult> callback);
    void openMergeToPmangID(Activity activity, PPCallback<LoginResult> callback);
    void logout(Activity activity, PPCallback<Boolean> callback);
    void unregisterAnonymousUser(Activity activity, PPCallback<Boolean> callback);
    void checkPublisherPolicy(Activity activity, PPCallback<Void> callback);
    void setPublisherPolicy(boolean agree);
    /**
     * The two ad flags are set together but read back separately, by isAdvertiseTerm and
     * isAdvertiseNightTerm.
     */
    void setAdvertisePolicy(boolean adTermsAgree, boolean adNightAgree);
    boolean isAdvertiseTerm();
    boolean isAdvertiseNightTerm();
    void openTermsAndPolicy(Activity activity, PPCallback<Void> callback);
    void openPersonCert(Activity act, String eventCode, PPCallback<Void> callback);
    void checkMaintenanceBanner(Activity activity, PPCallback<Void> callback);
    void openPromotionBanner(Activity activity, String payload, PPCallback<Void> callback);
    void openCustomerCenter(Activity activity, PPCallback<Void> callback);
    void openDashboard(Activity activity, PPCallback<Void> callback);
    /**
     * The open variants take a Context to show a screen, while getProfile and getProfileAll take
     * none. For openProfile and getProfile, profileType picks which profile comes back as string
     * pairs.
     */
    void openProfile(Context ctx, String profileType, PPCallback<Map<String,String>> callback);
    void openProfileImage(Context ctx, boolean isPermissionAllow, String noPermissionMessage, PPCallback<String> callback);
    void getProfileAll(PPCallback<ProfileAll> callback);
    void getProfile(String profileType, PPCallback<Map<String,String>> callback);
    void openFriendBlock(Context context, PPCallback<Void> callback);
    void setPushAllow(boolean allow);
    boolean isPushAllow();
    void setLocalPushAllow(boolean allow);
    boolean isLocalPushAllow();
    /**
     * alarmId is the only key cancelAlarm takes, so the caller has to keep the id it registered
     * with.
     */
    void registerAlarm(int alarmId, long intervalTime, String jsonMessage);
    void cancelAlarm(int alarmId);
    /**
     * The four purchase overloads answer with a boolean at once instead of a callback, and only
     * the longest one carries ci and ciIssueDate.
     */
    boolean purchase(Activity act, String storeInAppId);
    boolean purchase(Activity act, String storeInAppId, boolean isFirstPay);
    boolean purchase(Activity act, String storeInAppId, String userPayload);
    boolean purchase(Activity act, String storeInAppId, boolean isFirstPay, String userPayload, String ci, String ciIssueDate);
    /**
     * Takes com.brareno.core.PPCallback, unlike every other callback parameter here, each of which
     * uses the imported PPCallback.
     */
    void retryUnfinishedPurchase(com.brareno.core.PPCallback callback);
    /**
     * A finished purchase is named either by one purchase id or by a transaction id together with
     * a pay id.
     */
    void finishPurchase(String purchaseId);
    void finishPurchase(String transactionId, String payId);
    /**
     * Takes its parameters as a JSON string and the HTTP method by name, and hands back the
     * response as a String.
     */
    void request(String path, String jsonParam, String method, boolean requireAccessToken, String extraInfo, PPCallback<String> callback);
    void exportContacts(Context context, PPCallback<Long> callback);
    void checkDeviceContacts(Activity activity, PPCallback<Boolean> callback);
    void sendInvitation(Activity activity, String phoneNumber, String snsUserSrl, String rewardId, boolean isReview, PPCallback<Void> callback);
    void shareInvitation(Activity activity, boolean isReview, PPCallback<Void> callback);
    String getInfoFromDevice(String itemKey);
    boolean checkSMSEnable(Activity activity);
    void setExternReferrer(Activity activity);
    void resetDevice();
    /**
     * Outside providers are named by a string, and this login also takes that provider's own user
     * id and access token.
     */
    void loginByExternProvider(Activity activity, String provider, String providerUserSrl, String providerAccessToken, String ci, String ciIssueDate, PPCallback<LoginResult> callback);
    void logoutByExternProvider(Activity activity, String provider, PPCallback<Boolean> callback);
    void unregisterMemberByExternProvider(Activity activity, String provider, PPCallback<Boolean> callback);
    /**
     * Revoke needs no Activity, unlike logout and unregister for the same provider; the SNS
     * unregister and revoke below are the same.
     */
    void revokeMemberByExternProvider(String provider, PPCallback<Boolean> callback);
    void autologinWithSNS(Activity activity, PPCallback<LoginResult> callback);
    void loginByGuest(Activity activity, PPCallback<LoginResult> callback);
    void loginByMemberChoice(Activity activity, long targetMemberId, PPCallback<LoginResult> callback);
    void loginBySNS(Activity activity, String provider, PPCallback<LoginResult> callback);
    /**
     * This overload adds an accessToken to the SNS login.
     */
    void loginBySNS(Activity activity, String provider, String accessToken, PPCallback<LoginResult> callback);
    void loginByAccessToken(Activity activity, String accessToken, PPCallback<LoginResult> callback);
    void logoutWithSNS(Activity activity, PPCallback<Boolean> callback);
    void unregisterBySNS(PPCallback<Boolean> callback);
    void revokeBySNS(PPCallback<Boolean> callback);
    boolean isAvailableGuestLogin();
    /**
     * Asks for several permissions in one call, named in an array.
     */
    void grantPermission(Activity act, String[] permissions, PPCallback<Void> callback);
}
