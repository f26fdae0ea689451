/*
 * Wraps a caller's login callback and runs the client-side work that must follow a successful
 * login before the caller hears of it. A result with no member is turned into a failure. A
 * different member than the last one triggers clearing the earlier user's data. The result is then
 * stored in the auth singleton, and the wrapped callback's onSuccess fires only after push-token
 * registration ends, whether it succeeds or fails. Analytics export, invitation-referrer
 * registration and pending rewards run afterwards on a separate thread via run(), which reads the
 * stored loginResult.
 */
package com.brareno;

import android.app.Activity;

import com.brareno.analytics.PPAnalyticsConfig;
import com.brareno.analytics.internal.PPAnalytics;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.eula.PPEula;
import com.brareno.member.helper.PPLoginHelper;
import com.brareno.purchase.PPPurchaseConfig;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushRemote;
import com.brareno.push.helper.PPLocalPushHelper;
import com.brareno.push.internal.PPPushImpl;
import com.brareno.push.internal.PPPushRemoteImpl;
import com.brareno.referrer.PPReferrer;

public class PPLoginCallback extends PPCallback<LoginResult> implements Runnable
{
    protected static final PPLogger logger = PPLoggerFactory.getLogger(PPLoginCallback.class);

    protected final Activity    activity;
    /**
     * Written in onSuccess before the worker thread starts; run() relies on it being set.
     */
    protected       LoginResult loginResult;

    public PPLoginCallback(Activity activity, PPCallback<LoginResult> callback)
    {
        super(callback);

        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult result)
    {
        if (result == null)
        {
            logger.e("LoginResult is null");
            // Reported through this class's onFail, so the wrapped callback gets a failure with
            // code -1 instead of a null result.
            onFail(new PPException(-1, "LoginResult is null"));
            return;
        }

        if (result.getMember() == null)
        {
            logger.e("LoginResult.getMember() is null");
            onFail(new PPException(-1, "LoginResult.getMember() is null"));
            return;
        }

        logger.d("Login succeeded. : %s", result);

        PPAuthImpl auth = (PPAuthImpl) PPAuth.Factory.getInstance();

        // A stored id of 0 means no earlier login and clears nothing. For example, last id 42 and
        // new id 57 clear data, while 42 and 42 keep it.
        if (auth.getLastLoginMemberId().longValue() != 0L && auth.getLastLoginMemberId().longValue() != result.getMember().getMemberId())
        {
            // Done before the new result is stored, so the clearing happens first and the new
            // login is written after it.
            clearUserData();
        }

        loginResult = result;

        auth.setLoginResult(result);
        auth.setInstanceLogout(false);
        PPLoginHelper.setDeviceUsed(true);

        onLoginComplete(result);

        // Runs on a fresh thread, not the main thread; run() must not touch UI.
        new Thread(this).start();
    }

    protected void clearUserData()
    {
        PPLogoutCallback.clearUserData(activity, true);
    }

    /**
     * Hook for subclasses to run extra steps; by default it goes straight to onLoginSuccess.
     */
    protected void onLoginComplete(LoginResult result)
    {
        onLoginSuccess(result);
    }

    protected void onLoginSuccess(LoginResult result)
    {
        ((PPPushRemoteImpl) PPPushRemote.Factory.getInstance()).registerPushToken(activity, new PPCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean success)
            {
                // Both outcomes report success, so a push-token failure never fails the login. The
                // wrapped callback is notified once, when registration finishes.
                PPLoginCallback.super.onSuccess(result);
            }

            @Override
            public void onFail(PPException e)
            {
                PPLoginCallback.super.onSuccess(result);
            }
        });

        if (PPPurchaseConfig.useRetryUnfinishedPurchaseOnlogin())
        {
            // Retries pending purchases without a callback, so their outcome is not reported here.
            PPSdk.Purchase().retryUnfinishedPurchase(activity, null);
        }

        // Local-push registration happens only for users who accepted the advertising term, and
        // its failure is only logged.
        if (PPEula.Factory.getInstance().isAdvertiseTerm())
        {
            PPLocalPushHelper.checkAndRegisterLocalPushOnFirstLogin(activity, new PPCallback<Void>() {
                @Override
                public void onSuccess(Void result)
                {
                    PPLoginCallback.logger.i("Local push registration succeeded");
                }

                @Override
                public void onFail(PPException e)
                {
                    PPLoginCallback.logger.w("Local push registration failed but continuing login: " + e.getMessage());
                }
            });
        }
    }

    @Override
    public void onFail(PPException e)
    {
        // Logs and forwards the exception unchanged to the wrapped callback.
        logger.e("Login failed.");
        super.onFail(e);
    }

    @Override
    public void run()
    {
        registerAnalytics();
        PPReferrer.registerInvitationReferrer(activity, loginResult.isNewbie());
        ((PPPushImpl) PPPush.Factory.getInstance()).sendPendingReward();
    }

    private void registerAnalytics()
    {
        // With analytics disabled in config, nothing is exported and no callback is made.
        if (!PPAnalyticsConfig.useAnalytics())
        {
            return;
        }

        PPAnalytics.exportMemberAnalytics(activity, new PPCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean success)
            {
                PPLoginCallback.logger.d("register analytics success %s", success);
            }

            @Override
            public void onFail(PPException e)
            {
                PPLoginCallback.logger.d("register analytics error : ", e);
            }
        });
    }
}
