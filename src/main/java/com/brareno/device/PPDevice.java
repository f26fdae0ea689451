package com.brareno.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.device.util.PPDeviceUtil;

import java.util.UUID;

/**
 * Device facts for the platform: the device id the platform knows this install by (udid), the
 * hardware id and the phone number.
 */
public interface PPDevice {
    class Factory {
        private static final class InstanceHolder {
            static final PPDevice instance = new PPDevice() { };
        }

        private Factory() { }

        public static PPDevice getInstance() {
            return InstanceHolder.instance;
        }
    }

    String KEY_UDID = "pp_udid";
    String KEY_SHARE_UDID = "pp_share_udid";

    /**
     * With a shared udid, every app of the same signer on the device has the same udid (the
     * system's ANDROID_ID is per signing key); otherwise the udid is made once for this install.
     */
    static void setShareUdid(boolean share) {
        PPDataCacheManager.putBoolean(KEY_SHARE_UDID, share);
    }

    @SuppressLint("HardwareIds")
    static String getUdid() {
        Context context = PPBase.Factory.getInstance().getAppContext();
        if (PPDataCacheManager.getBoolean(KEY_SHARE_UDID, false)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                return UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
            }
        }

        String udid = PPDataCacheManager.getString(KEY_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            PPDataCacheManager.putString(KEY_UDID, udid);
        }
        return udid;
    }

    /**
     * The IMEI where the app may read it (phone permission, a phone, a system that still hands it
     * out), else the system's ANDROID_ID.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    static String getDeviceId() {
        Context context = PPBase.Factory.getInstance().getAppContext();
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                String imei = tm == null ? null : tm.getImei();
                if (imei != null) {
                    return imei;
                }
            } catch (SecurityException | UnsupportedOperationException e) {
                // not handed out to this app
            }
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getPhoneNumber() {
        return PPDeviceUtil.getMyNumber(PPBase.Factory.getInstance().getAppContext());
    }
}
