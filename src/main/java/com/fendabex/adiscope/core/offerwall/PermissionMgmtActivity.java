package com.fendabex.adiscope.core.offerwall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Asks for the permissions the offerwall needs ("Permission"), then tells OfferwallAdImpl by its
 * broadcast, which opens the offerwall if they were granted.
 */
public class PermissionMgmtActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra("Permission");
        requestPermissions(permissions == null ? new String[0] : permissions.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        sendBroadcast(new Intent(OfferwallAdImpl.class.getName()).setPackage(getPackageName())
                .putExtra("BUNDLE_UNIT_ID", getIntent().getStringExtra("BUNDLE_UNIT_ID")));
        finish();
    }
}
