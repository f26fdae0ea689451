package com.brareno.push;

import com.brareno.push.internal.PPPushRemoteImpl;

/**
 * Server push: registers this device's push token with the platform.
 */
public interface PPPushRemote {
    class Factory {
        private static final class InstanceHolder {
            static final PPPushRemote instance = new PPPushRemoteImpl();
        }

        private Factory() { }

        public static PPPushRemote getInstance() {
            return InstanceHolder.instance;
        }
    }
}
