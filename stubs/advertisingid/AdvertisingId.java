/*
 * Stand-in for Play services' advertising id on the device (the id service that AdvertisingIdClient
 * asks). The id is made once per install and kept in the app's preferences, so clearing the
 * app's data makes a new one; ad tracking is not limited. On this
 * Android host the test runtime's shadow advertisingid.ShadowAdvertisingIdClient hands it out as
 * AdvertisingIdClient.getAdvertisingIdInfo's answer.
 */
package advertisingid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public final class AdvertisingId {

    private AdvertisingId() {
    }

    /** The install's id, made on the first call. */
    public static synchronized AdvertisingIdClient.Info info(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new AdvertisingIdClient.Info(id, false);
    }
}
