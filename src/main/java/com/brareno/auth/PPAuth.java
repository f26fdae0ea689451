/*
 * Declares the authentication service used across the SDK: login state, token and member lookup,
 * identity certification, web login and authenticated requests. Callers get it through
 * Factory.getInstance, which always returns one shared PPAuthImpl.
 */
package com.brareno.auth;

import android.app.Activity;

import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.member.api.model.Member;
import com.brareno.network.task.PPNetworkTask;

import java.util.Map;

/**
 * PP authentication service interface
 */
public interface PPAuth {
    /**
     * 외부와 연동이 가능한 auth 서비스를 리턴한다.
     */
    class Factory {
        /**
         * The holder class is loaded on the first getInstance call, so the implementation is built
         * lazily and exactly once under the JVM's class-initialization locking.
         */
        private static final class InstanceHolder {
            static final PPAuth instance = new PPAuthImpl();
        }

        private Factory() { }

        public static PPAuth getInstance() {
            return InstanceHolder.instance;
        }
    }

    void openExternalWebWithPmangWebLogin(String redirectUri, PPCallback<String> callback);

    boolean isLogin();

    String getAccessToken();

    LoginResult getLoginResult();

    Member getLoginMember();

    void openPersonCert(Activity activity, String eventCode, PPCallback<Void> callback);

    PPNetworkTask<Object> request(String path, String method, Map<String, Object> params, boolean requireAccessToken, PPCallback<String> callback);
}
