package com.brareno.sns;

import android.app.Activity;
import android.content.Intent;

import com.brareno.PPActivity;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.sns.exception.PPSnsException;
import com.brareno.sns.model.SnsLoginInfo;
import com.brareno.sns.model.SnsProvider;

/**
 * Outside providers' sign-in.
 */
public class PPSns {

    private PPSns() {
    }

    /**
     * Opens the provider's sign-in screen and hands back what it signed in; a provider without a
     * sign-in screen fails at once. The caller's activity passes its results to PPCallbackManager.
     */
    public static void loginSns(Activity activity, SnsProvider provider, PPCallback<SnsLoginInfo> callback) {
        if (provider == null || provider.loginFragment == null) {
            callback.onFail(new PPSnsException(provider, "sign-in is not supported"));
            return;
        }

        Intent intent = new Intent(activity, PPActivity.class).putExtra(PPActivity.CONTENT, provider.loginFragment);
        activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<SnsLoginInfo, String>(callback) {
            @Override
            public void onSuccess(String json) {
                onOriginalSuccess(PPGsonManager.getInstance().fromJson(json, SnsLoginInfo.class));
            }
        }));
    }
}
