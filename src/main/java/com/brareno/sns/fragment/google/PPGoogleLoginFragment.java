/*
 * Runs Google sign-in as two asynchronous steps, an ID token from Credential Manager and a server
 * auth code from the Identity authorization client, and joins them into one SnsLoginInfo sent as
 * JSON. handleLogin is the hub: each callback stores its result in idTokenCredential or
 * authorizationResult and calls handleLogin again, which starts whichever step is still missing.
 * The authorization step may need a consent screen, launched through startForResult. Failures end
 * in onFail, a user cancel in onCancel, and success in onSuccess with the JSON.
 */
package com.brareno.sns.fragment.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialCustomException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.brareno.base.exception.PPInitException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.task.PPWorkThread;
import com.brareno.sns.exception.PPSnsException;
import com.brareno.sns.model.SnsLoginInfo;
import com.brareno.sns.model.SnsProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PPGoogleLoginFragment extends PPGoogleFragment {

    /**
     * Shared web client ID used as the second attempt for the packages accepted by
     * isRetryCommonGcpApp; it carries the suffix that validateAppId requires.
     */
    private final static String COMMON_GCP_WEB_CLIENT_ID = "YOUR_COMMON_GCP_WEB_CLIENT_ID.apps.googleusercontent.com";
    protected static PPLogger logger = PPLoggerFactory.getLogger(PPGoogleLoginFragment.class);
    /**
     * Both results persist across calls, so a repeated handleLogin skips steps already done.
     */
    private AuthorizationResult authorizationResult;
    private GoogleIdTokenCredential idTokenCredential;
    /**
     * Cached between attempts: built from mSnsAppId on first use, and replaced when the shared-ID
     * retry runs.
     */
    private CredentialOption credentialOption;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<IntentSenderRequest> startForResult =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                // Any result code other than RESULT_OK, including the user backing out of consent,
                // is reported as a failure rather than a cancel.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        authorizationResult = Identity.getAuthorizationClient(requireActivity())
                                .getAuthorizationResultFromIntent(result.getData());
                        handleLogin();
                    } catch (ApiException e) {
                        String errorMsg = String.format(Locale.getDefault(), "Google authCode request failed : %s", e.getMessage());
                        onFail(new PPSnsException(getSnsProvider(), errorMsg));
                    }
                } else {
                    onFail(new PPSnsException(getSnsProvider(), "Google handleLoginResult  Message : result is not OK"));
                }
            });

    @Override
    protected boolean run() {
        // The check runs before any request, so a bad ID fails at once and run returns false;
        // otherwise run returns true immediately and the outcome comes later through callbacks.
        String errorMessage = validateAppId();
        if (errorMessage != null) {
            onFail(new PPInitException(errorMessage));
            return false;
        }

        handleLogin();

        return true;
    }

    private void requestCredential() {
        if (credentialOption == null) {
            credentialOption = new GetSignInWithGoogleOption.Builder(mSnsAppId).build();
        }

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(credentialOption)
                .build();

        // A fresh CredentialManager is created for each request, so this path does not depend on
        // the inherited field; the callbacks run on PPWorkThread's executor.
        CancellationSignal cancellationSignal = new CancellationSignal();
        CredentialManager credentialManager = CredentialManager.create(requireActivity());
        credentialManager.getCredentialAsync(requireContext(), request, cancellationSignal, PPWorkThread.getExecutor(), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse response) {
                Credential credential = response.getCredential();
                // Only a Google ID token credential is accepted; any other credential type fails
                // the login.
                if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                    idTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                    handleLogin();
                } else {
                    logger.e("PPGoogleLoginFragment.this.onResult Invalid credential type, " + credential.getType());
                    onFail(new PPSnsException(getSnsProvider(), "Google Invalid credential type, " + credential.getType()));
                }
            }

            @Override
            public void onError(GetCredentialException e) {
                logger.e("PPGoogleLoginFragment.this.onError", e);
                if (e instanceof GetCredentialCancellationException) {
                    onCancel();
                } else if (e instanceof NoCredentialException && authorizationResult == null) {
                    // With no saved credential, authorization is asked for next. idTokenCredential
                    // is still null, so handleLogin then asks for the credential once more; if
                    // that fails the same way, the login fails below.
                    requestIdentity();
                } else if (e instanceof GetCredentialCustomException) {
                    // Some apps retry once with the shared web client ID
                    if (isRetryCommonGcpApp(requireContext()) && !COMMON_GCP_WEB_CLIENT_ID.equals(mSnsAppId)) {
                        // The equality check stops the retry from looping: after the switch
                        // mSnsAppId equals the shared ID, so a second custom error reaches onFail.
                        // The new ID also flows into the authorization request and into
                        // SnsLoginInfo.
                        mSnsAppId = COMMON_GCP_WEB_CLIENT_ID;
                        credentialOption = new GetGoogleIdOption.Builder()
                                .setFilterByAuthorizedAccounts(true)
                                .setServerClientId(mSnsAppId)
                                .setAutoSelectEnabled(true)
                                .build();
                        requestCredential();
                    } else {
                        String errorMessage = String.format(Locale.getDefault(), "Google credential request failed: %s", e.getMessage());
                        onFail(new PPSnsException(getSnsProvider(), errorMessage));
                    }
                } else {
                    // Other errors, including NoCredentialException once authorization already
                    // exists, fail the login.
                    String errorMessage = String.format(Locale.getDefault(), "Google credential request failed: %s", e.getMessage());
                    onFail(new PPSnsException(getSnsProvider(), errorMessage));
                }
            }
        });
    }

    private void requestIdentity() {
        // Example: with app ID "x.apps.googleusercontent.com", the request asks for email, openid
        // and profile plus an offline server auth code for that same client ID.
        List<Scope> requestedScopes = Arrays.asList(new Scope("email"), new Scope("openid"), new Scope("profile"));
        AuthorizationRequest authorizationRequest = AuthorizationRequest.builder()
                .requestOfflineAccess(mSnsAppId)
                .setRequestedScopes(requestedScopes)
                .build();

        Identity.getAuthorizationClient(requireActivity())
                .authorize(authorizationRequest)
                .addOnSuccessListener(
                        authorizationResult -> {
                            // With a resolution the user must grant consent first, so the result
                            // comes back through startForResult; without one, access is already
                            // granted and the flow continues directly.
                            if (authorizationResult.hasResolution()) {
                                PendingIntent pendingIntent = authorizationResult.getPendingIntent();
                                if (pendingIntent == null) {
                                    onFail(new PPSnsException(getSnsProvider(), "Google handleLoginResult  Message : PendingIntent is null"));
                                } else {
                                    IntentSenderRequest isr = new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build();
                                    startForResult.launch(isr);
                                }
                            } else {
                                // Assigns the field, not the lambda parameter of the same name, so
                                // handleLogin sees the result.
                                this.authorizationResult = authorizationResult;
                                handleLogin();
                            }
                        })
                .addOnFailureListener(e -> {
                    String errorMessage = String.format(Locale.getDefault(), "Google authCode request failed: %s", e.getMessage());
                    onFail(new PPSnsException(getSnsProvider(), errorMessage));
                });
    }

    /**
     * The ID token is sought first, then authorization, and the login finishes only when both are
     * set; this makes the method safe to call again from any callback.
     */
    private void handleLogin() {
        if (idTokenCredential == null) {
            requestCredential();
        } else if (authorizationResult == null) {
            requestIdentity();
        } else {
            onAuthorizationSuccess();
        }
    }

    /**
     * The server auth code goes into authCode and the ID token into accessToken; mSnsAppId here is
     * the shared ID if the retry ran.
     */
    private void onAuthorizationSuccess() {
        SnsLoginInfo loginInfo = new SnsLoginInfo(getSnsProvider(), mSnsAppId);
        loginInfo.setId(idTokenCredential.getId());
        loginInfo.setAuthCode(authorizationResult.getServerAuthCode());
        loginInfo.setAccessToken(idTokenCredential.getIdToken());

        String response = PPGsonManager.getInstance().toJson(loginInfo);

        onSuccess(response);
    }

    /**
     * Returns true for exactly three fixed package names, the only apps allowed the shared-ID
     * retry.
     */
    private static boolean isRetryCommonGcpApp(Context context) {
        String applicationId = context.getPackageName();
        if ("com.tortara.games.newmatgo".equals(applicationId)) {
            return true;
        } else if ("com.tortara.games.poker".equals(applicationId)) {
            return true;
        } else if ("com.tortara.games.sudda".equals(applicationId)) {
            return true;
        }
        return false;
    }

    /**
     * Only the trimmed copy is tested, so an ID with trailing spaces passes while mSnsAppId keeps
     * them. Example: "123-abc.apps.googleusercontent.com" returns null, while "123-abc" returns
     * the error text.
     */
    private String validateAppId() {
        String trimAppId = mSnsAppId.trim();
        if (!trimAppId.endsWith(".apps.googleusercontent.com")) {
            return String.format("Invalid google App ID in AndroidMenifest.xml, must end with %s", ".apps.googleusercontent.com");
        }
        return null;
    }
}
