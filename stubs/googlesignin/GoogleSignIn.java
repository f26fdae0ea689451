/*
 * Stand-in for Google's sign-in on the device: Play services' account picker and token issuer,
 * with Credential Manager's Play services provider. In memory: the
 * device's Google accounts, the web client ids set up for this app in Google's console, the
 * accounts that authorized a client, one-time server auth codes and ID tokens. Two doors, as on a
 * device:
 * - Provider: the Credential Manager provider. androidx.credentials finds it through the
 *   manifest's CREDENTIAL_PROVIDER_KEY meta-data (as credentials-play-services-auth declares its
 *   own). "Sign in with Google" picks the first account; a Google ID request with
 *   filterByAuthorizedAccounts only offers accounts that authorized the client.
 * - Authorization: what Play services' Identity.getAuthorizationClient hands out (the test
 *   runtime's shadow googlesignin.ShadowIdentity routes it here): an authorization of the signed-in
 *   account with a server auth code when offline access is asked; no consent screen.
 * The platform server stand-in redeems the codes and checks the ID tokens here, as a server calls
 * Google's token endpoint. Only tests set cancelNext (the user closes the picker).
 */
package googlesignin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialCustomException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public final class GoogleSignIn {

    /** A Google account on the device; sub is Google's user id. */
    public static final class Account {
        public final String email;
        public final String name;
        public final String sub = String.valueOf(100000000000L + (long) (Math.random() * 899999999999L));

        public Account(String email, String name) {
            this.email = email;
            this.name = name;
        }
    }

    /** What Google's token endpoint tells a server about a code or an ID token. */
    public static final class Grant {
        public final Account account;
        public final String clientId;
        public final String accessToken = "ya29." + UUID.randomUUID();
        public final String refreshToken;

        Grant(Account account, String clientId, boolean offline) {
            this.account = account;
            this.clientId = clientId;
            this.refreshToken = offline ? "1//" + UUID.randomUUID() : null;
        }
    }

    public static final List<Account> accounts = new CopyOnWriteArrayList<>(List.of(new Account("matgo.player@gmail.com", "Matgo Player")));
    /** Web client ids set up for this app (the game's pp_google_app_id). */
    public static final Set<String> clientIds = ConcurrentHashMap.newKeySet();
    /** The user closes the account picker at the next sign-in (tests only). */
    public static volatile boolean cancelNext;
    static final Map<String, Set<String>> authorized = new ConcurrentHashMap<>();
    static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    static final Map<String, Grant> idTokens = new ConcurrentHashMap<>();
    private static volatile Account signedIn;

    static {
        clientIds.add("483910227561-newmatgo.apps.googleusercontent.com");
    }

    private GoogleSignIn() {}

    /** Redeems a server auth code once, for the client it was issued to; null otherwise. */
    public static Grant redeem(String code, String clientId) {
        Grant grant = code == null ? null : codes.remove(code);
        return grant != null && grant.clientId.equals(clientId) ? grant : null;
    }

    /** The sign-in an ID token was issued for, when it was issued to that client; null otherwise. */
    public static Grant verifyIdToken(String idToken, String clientId) {
        Grant grant = idToken == null ? null : idTokens.get(idToken);
        return grant != null && grant.clientId.equals(clientId) ? grant : null;
    }

    static GoogleIdTokenCredential signIn(GetCredentialRequest request) throws GetCredentialException {
        for (CredentialOption option : request.getCredentialOptions()) {
            String clientId;
            boolean onlyAuthorized = false;
            if (option instanceof GetSignInWithGoogleOption) {
                clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
            } else if (option instanceof GetGoogleIdOption) {
                clientId = ((GetGoogleIdOption) option).getServerClientId();
                onlyAuthorized = ((GetGoogleIdOption) option).getFilterByAuthorizedAccounts();
            } else {
                continue;
            }
            if (!clientIds.contains(clientId)) {
                throw new GetCredentialCustomException(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, "[28444] Developer console is not set up correctly.");
            }
            if (cancelNext) {
                cancelNext = false;
                throw new GetCredentialCancellationException("activity is cancelled by the user.");
            }
            for (Account account : accounts) {
                if (!onlyAuthorized || authorized.getOrDefault(clientId, Set.of()).contains(account.email)) {
                    signedIn = account;
                    String idToken = "eyJ." + UUID.randomUUID();
                    idTokens.put(idToken, new Grant(account, clientId, false));
                    return new GoogleIdTokenCredential.Builder().setId(account.email).setDisplayName(account.name).setIdToken(idToken).build();
                }
            }
        }
        throw new NoCredentialException("No credentials available");
    }

    /** Credential Manager's provider. */
    public static final class Provider implements CredentialProvider {
        public Provider(Context context) {}

        @Override
        public boolean isAvailableOnDevice() {
            return true;
        }

        @Override
        public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
            executor.execute(() -> {
                try {
                    callback.onResult(new GetCredentialResponse(signIn(request)));
                } catch (GetCredentialException e) {
                    callback.onError(e);
                }
            });
        }

        @Override
        public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
            executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Google sign-in stores no credentials")));
        }

        @Override
        public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor,
                CredentialManagerCallback<Void, ClearCredentialException> callback) {
            signedIn = null;
            executor.execute(() -> callback.onResult(null));
        }
    }

    /** The manifest entry that carries the provider's meta-data; never started. */
    public static final class MetadataHolder extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /** Play services' authorization client. */
    public static final class Authorization implements AuthorizationClient {
        @Override
        public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
            Account account = signedIn != null ? signedIn : accounts.isEmpty() ? null : accounts.get(0);
            if (!clientIds.contains(request.getServerClientId())) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
            } else if (account == null) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            }
            authorized.computeIfAbsent(request.getServerClientId(), id -> ConcurrentHashMap.newKeySet()).add(account.email);
            Grant grant = new Grant(account, request.getServerClientId(), request.isOfflineAccessRequested());
            String code = null;
            if (request.isOfflineAccessRequested()) {
                code = "4/" + UUID.randomUUID();
                codes.put(code, grant);
            }
            List<String> scopes = new ArrayList<>();
            for (Scope scope : request.getRequestedScopes()) {
                scopes.add(scope.getScopeUri());
            }
            return Tasks.forResult(new AuthorizationResult(code, grant.accessToken, null, scopes, null, null));
        }

        /** Only a consent screen's result comes through here, and this sign-in shows none. */
        @Override
        public AuthorizationResult getAuthorizationResultFromIntent(Intent intent) throws ApiException {
            throw new ApiException(Status.RESULT_INTERNAL_ERROR);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public ApiKey getApiKey() {
            return null;
        }
    }
}
