/*
 * Checks a member's identity-verification status and routes them to the right account screen.
 * requestAuthInfo fetches AuthInfo and, while the server requires adult verification, opens the
 * verification flow and asks again. checkAuthInfo and checkMerge compare the number of linked IDs
 * with the limit and the member's anonymous flag. They then fail, succeed directly, or start
 * PPActivity with a chosen fragment and the AuthInfo. A registered callback carries that
 * activity's LoginResult through the post-login flow and into the caller's PPAccount callback.
 */
package com.brareno.member.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.brareno.PPActivity;
import com.brareno.PPLoginCallback;
import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.PPMember;
import com.brareno.member.api.PPAuthApi;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.member.fragment.login.PPLoginTransformFragment;
import com.brareno.member.fragment.login.PPSignupFragment;
import com.brareno.member.fragment.transform.PPExceedAccountListFragment;
import com.brareno.member.fragment.transform.PPMergeTransformFragment;
import com.brareno.member.model.PPAccount;
import com.brareno.network.api.model.YN;

public class PPCiHelper {

    /**
     * Cache key for the valid-account flag read by isValidAccount and written by setValidAccount.
     */
    public static final String VALID_ACCOUNT = "validAccount";


    private PPCiHelper() {
    }

    public static void checkAuthInfo(@NonNull Activity activity, String eventCode, boolean isClose, @NonNull PPCallback<PPAccount> callback) {

        requestAuthInfo(activity, "custom", eventCode, new PPCallbackWrapped<PPAccount, AuthInfo>(callback) {
            @Override
            public void onSuccess(AuthInfo authInfo) {
                // A CI status of "OK" completes at once with an empty PPAccount, skipping the
                // limit checks.
                if( "OK".equals(authInfo.getCiStatus()) ) {
                    super.onOriginalSuccess(new PPAccount());
                    return;
                }

                // The limit is reached when the ID count is at least getLimitCount(). For example,
                // with a limit of 3, three IDs take this branch and two fall through to plain
                // success.
                if( authInfo.getPmangids() !=null && authInfo.getPmangids().size() >= authInfo.getLimitCount() ) {
                    // Anonymous members cannot switch accounts here. The dialog's confirm reports
                    // failure with an exception message that includes the limit.
                    if( PPAuth.Factory.getInstance().getLoginMember().getAnonymousYn() == YN.Y ) {
                        PPDialogUtil.makeConfirmDialog(activity, activity.getString(R.string.pp_login_approve_exceeded_login),
                                (dialog, which)-> onFail(new PPException(-1, "본인인증한 계정 "+authInfo.getLimitCount()+"개 보유중")));
                        return;
                    }

                    // Only the positive button continues. Any other button ends the check with
                    // PPCancelException.
                    DialogInterface.OnClickListener listener = (dialog, which) -> {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            // Built before logout so the activity result can run the post-login
                            // flow and be turned into a PPAccount for the caller.
                            PPLoginCallback loginCallback = getLoginPostCallback(activity, new PPCallbackWrapped<PPAccount, LoginResult>(callback) {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    super.onOriginalSuccess(new PPAccount(loginResult));
                                }
                            });

                            // The account list is started only after logout reports success, with
                            // the close-button setting taken from isClose.
                            PPMember.Factory.getInstance().logout(activity, new PPCallbackWrapped<PPAccount, Boolean>(callback) {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                    Intent intent = new Intent(activity, PPActivity.class);
                                    intent.putExtra("content", PPExceedAccountListFragment.class.getName());
                                    intent.putExtra("bundle", new PPArguBundle()
                                            .putBoolean("isCloseButton", isClose)
                                            .putSerializable("authInfo", authInfo)
                                            .getBundle());
                                    // The registered callback's request code ties the activity
                                    // result back to it. The result object is cast to LoginResult,
                                    // so the launched screen must deliver one.
                                    activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<LoginResult, Object>(loginCallback) {
                                        @Override
                                        public void onSuccess(Object o) {
                                            super.onOriginalSuccess((LoginResult) o);
                                        }
                                    }));
                                }
                            });
                        } else {
                            onFail(new PPCancelException());
                        }
                    };
                    PPDialogUtil.makeConfirmWithCancelDialog(activity, activity.getString(R.string.pp_auth_member_exceeded)
                            + activity.getString(R.string.pp_auth_another_member), R.string.pp_btn_confirm, listener);
                    return;
                }

                super.onOriginalSuccess(new PPAccount());
            }
        });
    }


    /**
     * Routes by ID count and member type. No IDs goes to the transform login. An anonymous member
     * under the limit goes to signup, and at the limit fails after a dialog. A non-anonymous
     * member at the limit goes to the account list, and under it goes to merge.
     */
    public static void checkMerge(@NonNull Activity activity, @NonNull PPCallback<PPAccount> callback) {
        requestAuthInfo(activity, "pmangid", null, new PPCallbackWrapped<PPAccount, AuthInfo>(callback) {
            @Override
            public void onSuccess(AuthInfo info) {
                Intent intent = new Intent(activity, PPActivity.class);

                if( info.getPmangids() == null || info.getPmangids().isEmpty() ) {
                    intent.putExtra("content", PPLoginTransformFragment.class.getName());

                } else {
                    if( PPAuth.Factory.getInstance().getLoginMember().getAnonymousYn() == YN.Y ) {
                        if (info.getPmangids().size() >= info.getLimitCount()) {
                            PPDialogUtil.makeConfirmDialog(activity, activity.getString(R.string.pp_login_approve_exceeded_login),
                                    (dialog, which)-> onFail(new PPException(-1, "본인인증한 계정 "+info.getLimitCount()+"개 보유중")));
                            // Returns before the Intent is launched, so no activity starts on this
                            // path.
                            return;
                        }
                        intent.putExtra("content", PPSignupFragment.class.getName());

                    } else if( info.getPmangids().size() >= info.getLimitCount() ) {
                        intent.putExtra("content", PPExceedAccountListFragment.class.getName());
                    } else {
                        intent.putExtra("content", PPMergeTransformFragment.class.getName());
                    }
                }

                PPLoginCallback loginCallback = getLoginPostCallback(activity, new PPCallbackWrapped<PPAccount, LoginResult>(callback) {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        super.onOriginalSuccess(new PPAccount(loginResult));
                    }
                });
                // Every route launched here shows a close button and receives the full AuthInfo.
                intent.putExtra("bundle", new PPArguBundle()
                        .putBoolean("isCloseButton", true)
                        .putSerializable("authInfo", info)
                        .getBundle());
                activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<LoginResult, Object>(loginCallback) {
                    @Override
                    public void onSuccess(Object o) {
                        super.onOriginalSuccess((LoginResult)o);
                    }
                }));
            }
        });
    }

    @NonNull
    private static PPLoginCallback getLoginPostCallback(Activity activity, PPCallback<LoginResult> callback) {
        return new PPLoginCallback(activity, callback) {
            @Override
            protected void onLoginComplete(LoginResult loginResult) {
                PPLoginHelper.loginMemberPostFlow(activity, loginResult, new PPCallback<LoginResult>(mCallback) {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onLoginSuccess(loginResult);
                    }
                });
            }
        };
    }

    private static void requestAuthInfo(@NonNull Activity activity, @NonNull String clientId, String eventCode, @NonNull PPCallback<AuthInfo> callback) {
        PPAuthApi.requestMemberAuthInfo( new PPCallback<AuthInfo>(callback) {
            @Override
            public void onSuccess(AuthInfo authInfo) {
                // If no adult verification is required, the AuthInfo is passed on. Otherwise the
                // verification flow opens and, on success, the whole request repeats with the
                // original callback. This loops until the server stops requiring it.
                if( false == authInfo.isRequireAdultAuth() ) {
                    super.onSuccess(authInfo);
                } else {
                    ((PPAuthImpl) PPAuth.Factory.getInstance()).openPersonCert(activity, clientId, null, eventCode, false, new PPCallbackWrapped<AuthInfo, Void>(callback) {
                        @Override
                        public void onSuccess(Void aVoid) {
                            requestAuthInfo(activity, clientId, eventCode, mOriginal);
                        }
                    });
                }
            }
        });
    }


    public static boolean isValidAccount( ) {
        return PPDataCacheManager.getBoolean(VALID_ACCOUNT, false);
    }

    public static void setValidAccount( boolean valid ) {
        // Storing false removes the key instead of writing false, and isValidAccount reads either
        // state as false through its default.
        if( valid ) PPDataCacheManager.putBoolean(VALID_ACCOUNT, true);
        else PPDataCacheManager.remove(VALID_ACCOUNT);
    }
}
