package com.brareno.customercenter;

import android.app.Activity;

import com.brareno.base.callback.PPCallback;
import com.brareno.customercenter.internal.PPCustomerCenterImpl;

/**
 * The platform's customer centre (inquiry board), a web page told which app and device ask.
 */
public interface PPCustomerCenter {
    class Factory {
        private static final class InstanceHolder {
            static final PPCustomerCenter instance = new PPCustomerCenterImpl();
        }

        private Factory() { }

        public static PPCustomerCenter getInstance() {
            return InstanceHolder.instance;
        }
    }

    /**
     * The callback succeeds when the user closes the page.
     */
    void openCustomerCenter(Activity activity, PPCallback<Void> callback);
}
