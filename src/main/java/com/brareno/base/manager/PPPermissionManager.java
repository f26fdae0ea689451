/*
 * Builds a request for the permission screen and offers static checks. checkPermission puts the
 * set permissions into the fragment's arguments, under the required or the optional key according
 * to the flag. It then starts PPActivity for a result, using a code from PPCallbackManager.
 * getDeniedPermissions filters a list down to those not granted. converterGroup turns permission
 * names into readable group labels from a static table filled once at class load.
 */
package com.brareno.base.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.fragment.PPPermissionFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks runtime permissions and asks for them through PPPermissionFragment in a PPActivity. The
 * permissions are required unless setRequired(false) was called, in which case they are optional.
 */
public class PPPermissionManager {
    private final Activity activity;
    /**
     * Empty until setPermission, so a check with nothing set sends two empty arrays.
     */
    private String[] permissions = new String[0];
    private boolean required = true;

    public PPPermissionManager(Activity activity) {
        this.activity = activity;
    }

    public void setPermission(String[] permissions) {
        this.permissions = permissions;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * The result comes through PPCallbackManager, so the activity must pass its results there.
     */
    public void checkPermission(PPCallback<Void> callback) {
        Bundle args = new Bundle();
        // Exactly one of the two arrays carries the permissions and the other is empty; with
        // required false, they all go under optionalPermissions.
        args.putStringArray("requiredPermissions", required ? permissions : new String[0]);
        args.putStringArray("optionalPermissions", required ? new String[0] : permissions);

        Intent intent = new Intent(activity, PPActivity.class);
        intent.putExtra(PPActivity.CONTENT, PPPermissionFragment.class.getName());
        intent.putExtra(PPActivity.BUNDLE, args);
        // Registering before starting means the code exists by the time any result can arrive.
        activity.startActivityForResult(intent, PPCallbackManager.registerCallback(callback));
    }

    public static boolean hasPermission(Context context, String permission) {
        // Context.checkSelfPermission needs API level 23 or higher.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static List<String> getDeniedPermissions(Activity activity, List<String> permissions) {
        // Keeps the given order; an empty list gives an empty list.
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * The labels of the permission groups, one per line, each group once. A permission outside the
     * known groups is shown by its name.
     */
    public static String converterGroup(Context context, List<String> permissions) {
        // LinkedHashSet keeps first-seen order and drops duplicate labels, so READ_SMS and
        // SEND_SMS give one SMS line.
        Set<String> labels = new LinkedHashSet<>();
        for (String permission : permissions) {
            Integer label = GROUPS.get(permission);
            labels.add(label != null ? context.getString(label) : permission);
        }
        return TextUtils.join("\n", labels);
    }

    /**
     * Filled by the static block below, which comes after this field in the file, so the map
     * exists when the block runs.
     */
    private static final Map<String, Integer> GROUPS = new HashMap<>();

    /**
     * Keys are full names built by adding the android.permission. prefix, so CAMERA becomes
     * android.permission.CAMERA.
     */
    private static void group(int label, String... permissions) {
        for (String permission : permissions) {
            GROUPS.put("android.permission." + permission, label);
        }
    }

    static {
        group(R.string.pp_permission_contacts, "READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS");
        group(R.string.pp_permission_phone, "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "CALL_PHONE", "ANSWER_PHONE_CALLS", "ADD_VOICEMAIL", "USE_SIP");
        group(R.string.pp_permission_call_log, "READ_CALL_LOG", "WRITE_CALL_LOG", "PROCESS_OUTGOING_CALLS");
        group(R.string.pp_permission_storage, "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE");
        group(R.string.pp_permission_calendar, "READ_CALENDAR", "WRITE_CALENDAR");
        group(R.string.pp_permission_camera, "CAMERA");
        group(R.string.pp_permission_location, "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        group(R.string.pp_permission_microphone, "RECORD_AUDIO");
        group(R.string.pp_permission_sensors, "BODY_SENSORS");
        group(R.string.pp_permission_sms, "SEND_SMS", "RECEIVE_SMS", "READ_SMS", "RECEIVE_WAP_PUSH", "RECEIVE_MMS");
    }
}
