package googlesignin;

import androidx.credentials.CredentialProviderFrameworkImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * This Android host (Robolectric) has no working Credential Manager system service: its calls are
 * never answered. Credential Manager then takes the provider the app's manifest names, as on a
 * device without that service: the Google sign-in stand-in (stubs/googlesignin).
 */
@Implements(CredentialProviderFrameworkImpl.class)
public class ShadowCredentialProviderFrameworkImpl {

    @Implementation
    public boolean isAvailableOnDevice() {
        return false;
    }
}
