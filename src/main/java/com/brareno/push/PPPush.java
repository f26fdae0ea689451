package com.brareno.push;

import com.brareno.push.internal.PPPushImpl;

/**
 * Shows pushes as notifications and reports them and their clicks to the app's listeners
 * (PPSdk.setOnPushReceivedListener, setOnPushClickedListener).
 */
public interface PPPush {
    class Factory {
        private static final class InstanceHolder {
            static final PPPush instance = new PPPushImpl();
        }

        private Factory() { }

        public static PPPush getInstance() {
            return InstanceHolder.instance;
        }
    }
}
