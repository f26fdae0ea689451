package com.brareno.customercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.brareno.PPActivity;
import com.brareno.app.PPApp;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.fragment.PPWebCloseFragment;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.device.PPDevice;
import com.brareno.network.util.PPUriUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The platform's customer centre (inquiry board), a web page told which app and device ask.
 */
public interface PPCustomerCenter {
    class Factory {
        private static final class InstanceHolder {
            static final PPCustomerCenter instance = new PPCustomerCenter() { };
        }

        private Factory() { }

        public static PPCustomerCenter getInstance() {
            return InstanceHolder.instance;
        }
    }

    /**
     * The callback succeeds when the user closes the page.
     */
    static void openCustomerCenter(Activity activity, PPCallback<Void> callback) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app_id", PPApp.getAppId());
        params.put("app_version", PPApp.getAppVersionName());
        params.put("udid", PPDevice.getUdid());
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("model", Build.MODEL);

        Intent intent = new Intent(activity, PPActivity.class);
        intent.putExtra(PPActivity.CONTENT, PPWebCloseFragment.class.getName());
        intent.putExtra(PPActivity.BUNDLE, new PPArguBundle()
                .putString("address", PPUriUtil.makeApiUrl("/cs/customer_center") + "?" + PPUriUtil.appendUrlParam(params)).getBundle());
        intent.putExtra("orientation", PPScreenConfig.getCsboardOrientation());
        activity.startActivityForResult(intent, PPCallbackManager.registerCallback(callback));
    }
}
