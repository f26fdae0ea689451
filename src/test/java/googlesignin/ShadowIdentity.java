package googlesignin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.Identity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services' Identity on this Android host (Robolectric, src/test/resources/
 * robolectric.properties): its authorization client is the Google sign-in stand-in's
 * (stubs/googlesignin), as Play services would serve it on a device.
 */
@Implements(Identity.class)
public class ShadowIdentity {

    @Implementation
    protected static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new GoogleSignIn.Authorization();
    }

    @Implementation
    protected static AuthorizationClient getAuthorizationClient(Context context) {
        return new GoogleSignIn.Authorization();
    }
}
