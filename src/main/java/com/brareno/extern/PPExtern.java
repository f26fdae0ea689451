package com.brareno.extern;

import android.app.Activity;

import com.brareno.PPLoginCallback;
import com.brareno.PPLogoutCallback;
import com.brareno.auth.PPAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.extern.api.PPLoginApi;

/**
 * Static entry points for accounts tied to an outside auth provider. Each call returns at once and
 * reports its result only through the callback.
 */
public class PPExtern {

    /**
     * 외부 인증에 의해 로그인하는 경우 이 API를 사용합니다.
     *
     * @param provider 인증 서비스 공급업체
     * @param userSrl 인증 서비스에서 발급한 사용자 키
     * @param accessToken 인증 서비스에서 발급한 사용자 토큰
     * @param ci 인증 서비스에서 발급한 사용자 CI(ConnectId)
     * @param ciIssueDate 인증 서비스에서 CI(ConnectId)를 받은 일시
     * @param callback Callback
     */
    public static void login(Activity activity, String provider, String userSrl, String accessToken,
            String ci, String ciIssueDate, PPCallback<LoginResult> callback) {
        PPLoginApi.requestLogin(provider, userSrl, accessToken, ci, ciIssueDate, new PPLoginCallback(activity, callback));
    }


    /**
     * 로그아웃할 때는 이 API를 사용합니다.
     *
     * @param callback Callback
     */
    public static void logout(Activity activity, String provider, final PPCallback<Boolean> callback) {
        // With no session there is nothing to end on the server, so success is reported at once
        // and no request is sent.
        if (!PPAuth.Factory.getInstance().isLogin()) {
            callback.onSuccess(true);
        } else {
            PPLoginApi.requestLogout(provider, new PPLogoutCallback(activity, callback));
        }
    }

    /**
     * 회원 탈퇴를 진행 합니다.<br>
     * 탈퇴 후에는 자동 로그아웃 됩니다.
     *
     * @param callback Callback
     */
    public static void unregister(final Activity activity, final String provider,
            final PPCallback<Boolean> callback) {
        // Only onSuccess is overridden. Once the account is removed, logout follows, so the local
        // session ends together with the account.
        PPLoginApi.requestUnregister(provider, new PPCallback<Boolean>(callback) {
            @Override
            public void onSuccess(Boolean result) {
                PPExtern.logout(activity, provider, mCallback);
            }
        });
    }

    /**
     * 권한 해지 신호를 전송합니다.
     *
     * @param provider 인증 서비스 공급업체
     * @param callback Callback
     */
    public static void revoke(String provider, PPCallback<Boolean> callback) {
        PPLoginApi.requestRevoke(provider, callback);
    }


}
