/*
 * Supplies the udid, hardware id and phone number, using the app context from PPBase. The udid
 * depends on the share flag kept in PPDataCacheManager, so setShareUdid changes what later getUdid
 * calls return.
 */
package com.brareno.device.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.device.PPDevice;
import com.brareno.device.util.PPDeviceUtil;

import java.util.UUID;

public class PPDeviceImpl implements PPDevice {
    @Override
    public void setShareUdid(boolean share) {
        PPDataCacheManager.putBoolean(KEY_SHARE_UDID, share);
    }

    @Override
    @SuppressLint("HardwareIds")
    public String getUdid() {
        Context context = PPBase.Factory.getInstance().getAppContext();
        if (PPDataCacheManager.getBoolean(KEY_SHARE_UDID, false)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                // A name-based UUID from ANDROID_ID's bytes: the same input gives the same UUID,
                // so it is not stored.
                return UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
            }
        }

        String udid = PPDataCacheManager.getString(KEY_UDID, null);
        // When not shared, or when ANDROID_ID is null, the first call makes a random UUID and
        // stores it; later such calls reuse it.
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            PPDataCacheManager.putString(KEY_UDID, udid);
        }
        return udid;
    }

    @Override
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public String getDeviceId() {
        Context context = PPBase.Factory.getInstance().getAppContext();
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // A missing telephony service, a denied read or an unsupported device falls
                // through to ANDROID_ID.
                String imei = tm == null ? null : tm.getImei();
                if (imei != null) {
                    return imei;
                }
            } catch (SecurityException | UnsupportedOperationException e) {
                // not handed out to this app
            }
        }
        // May be null if the system holds no ANDROID_ID.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getPhoneNumber() {
        return PPDeviceUtil.getMyNumber(PPBase.Factory.getInstance().getAppContext());
    }
}
