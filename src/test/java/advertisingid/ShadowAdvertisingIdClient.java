package advertisingid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services' advertising id on this Android host (Robolectric, src/test/resources/
 * robolectric.properties): the answer is the advertising id stand-in's (stubs/advertisingid), as
 * Play services would give it on a device.
 */
@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        return AdvertisingId.info(context);
    }
}
