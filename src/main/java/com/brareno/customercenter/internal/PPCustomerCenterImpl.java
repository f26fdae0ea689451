/*
 * Opens the customer centre page in PPActivity's web fragment, with app and device facts as the
 * query. It registers the callback so the activity result can reach it.
 */
package com.brareno.customercenter.internal;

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
import com.brareno.customercenter.PPCustomerCenter;
import com.brareno.device.PPDevice;
import com.brareno.network.util.PPUriUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class PPCustomerCenterImpl implements PPCustomerCenter {
    @Override
    public void openCustomerCenter(Activity activity, PPCallback<Void> callback) {
        // Insertion order keeps the query parameters in the order they are put.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app_id", PPApp.getAppId());
        params.put("app_version", PPApp.getAppVersionName());
        params.put("udid", PPDevice.Factory.getInstance().getUdid());
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("model", Build.MODEL);

        Intent intent = new Intent(activity, PPActivity.class);
        intent.putExtra(PPActivity.CONTENT, PPWebCloseFragment.class.getName());
        intent.putExtra(PPActivity.BUNDLE, new PPArguBundle()
                .putString("address", PPUriUtil.makeApiUrl("/cs/customer_center") + "?" + PPUriUtil.appendUrlParam(params)).getBundle());
        // The orientation comes from the screen config's setting for the cs board page.
        intent.putExtra("orientation", PPScreenConfig.getCsboardOrientation());
        // registerCallback's return value serves as the request code, tying the activity's result
        // to this callback.
        activity.startActivityForResult(intent, PPCallbackManager.registerCallback(callback));
    }
}
