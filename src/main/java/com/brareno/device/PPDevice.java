package com.brareno.device;

import com.brareno.device.internal.PPDeviceImpl;

/**
 * Device facts for the platform: the device id the platform knows this install by (udid), the
 * hardware id and the phone number.
 */
public interface PPDevice {
    class Factory {
        private static final class InstanceHolder {
            static final PPDevice instance = new PPDeviceImpl();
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
    void setShareUdid(boolean share);

    String getUdid();

    /**
     * The IMEI where the app may read it (phone permission, a phone, a system that still hands it
     * out), else the system's ANDROID_ID.
     */
    String getDeviceId();

    String getPhoneNumber();
}
