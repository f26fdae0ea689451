/*
 * Headless fragment that obtains runtime permissions for its host activity and finishes the
 * activity with the outcome. onCreate reads the required and optional lists from its arguments and
 * finishes with RESULT_OK if nothing is denied; otherwise it asks the system once. After the
 * system answer, or after returning from app settings, only the required permissions are checked
 * again. If a required permission is still denied, the explain dialog opens. Its settings choice
 * opens the app details screen and loops back into the check, and its exit choice finishes with
 * RESULT_CANCELED.
 */
package com.brareno.base.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPPermissionExplainDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPPermissionException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPPermissionManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PPPermissionFragment extends Fragment {

    private static class BundleKey {
        public static final String REQUIRED_PERMISSIONS = "requiredPermissions";
        public static final String OPTIONAL_PERMISSIONS = "optionalPermissions";
    }

    /**
     * Both the save and the restore use this constant, so the flag survives recreation under this
     * key.
     */
    private static final String IS_FIRST_TRY_KEY = "isOnce";

    protected static PPLogger logger = PPLoggerFactory.getLogger(PPPermissionFragment.class);

    private String[] requiredPermissions;
    private String[] optionalPermissions;
    private boolean isFirstTry;
    private ActivityResultLauncher<Intent> appSettingsLauncher;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state is written into the arguments bundle rather than outState, because onCreate
        // reads only the arguments. This carries isFirstTry=false into a recreated fragment.
        requireArguments().putStringArray(BundleKey.REQUIRED_PERMISSIONS, requiredPermissions);
        requireArguments().putStringArray(BundleKey.OPTIONAL_PERMISSIONS, optionalPermissions);
        requireArguments().putBoolean(IS_FIRST_TRY_KEY, isFirstTry);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requiredPermissions = requireArguments().getStringArray(BundleKey.REQUIRED_PERMISSIONS);
        optionalPermissions = requireArguments().getStringArray(BundleKey.OPTIONAL_PERMISSIONS);
        isFirstTry = requireArguments().getBoolean(IS_FIRST_TRY_KEY, true);
        // Both arrays must be present in the arguments, since Arrays.asList on a null array
        // throws. The denied required and optional lists are joined into one request, so the
        // system asks for both at once.
        List<String> permissions = PPPermissionManager.getDeniedPermissions(requireActivity(), new LinkedList<>(Arrays.asList(requiredPermissions)));
        permissions.addAll(PPPermissionManager.getDeniedPermissions(requireActivity(), new LinkedList<>(Arrays.asList(optionalPermissions))));
        if (permissions.isEmpty()) {
            onSuccess();
        } else {
            // The settings launcher is registered only when something was denied, which is the
            // only path that can reach openApplicationDetailSetting.
            appSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                checkPermissions(requiredPermissions);
            });
            // The request's callback is registered on every creation, so a recreated fragment gets
            // the result of a request still showing. The system request is made only on the first
            // creation; after recreation the flag is already false.
            ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                logger.d("after requestPermission, onRequestPermissionsResult");
                checkPermissions(requiredPermissions);
            });
            if (isFirstTry) {
                isFirstTry = false;
                // 아직 권한 동의 요청을 한번도 하지 않은 경우
                permissionLauncher.launch(permissions.toArray(new String[0]));
            }
        }
    }

    /**
     * Callers pass only the required list, so a denied optional permission never blocks success.
     * For example, with CAMERA required and granted and CONTACTS optional and denied, the activity
     * still finishes with RESULT_OK.
     */
    private void checkPermissions(String[] requiredPermissions) {
        List<String> deniedPermissions =PPPermissionManager.getDeniedPermissions(requireActivity(), new LinkedList<>(Arrays.asList(requiredPermissions)));
        if (deniedPermissions.isEmpty()) {
            // 요청한 permission 모두 승인 되었을 경우
            onSuccess();
        } else {
            openPermissionExplainDialog(deniedPermissions);
        }
    }

    private void openPermissionExplainDialog(List<String> deniedPermissions) {
        logger.d("openPermissionExplainDialog");
        // Choosing settings opens the app details screen, and choosing exit finishes the activity
        // with only the denied required permissions in the exception.
        new PPPermissionExplainDialog(requireContext(), deniedPermissions, new PPCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                openApplicationDetailSetting();
            }

            @Override
            public void onFail(PPException exception) {
                PPPermissionFragment.this.onFail(deniedPermissions);
            }
        }).show();
    }

    private void openApplicationDetailSetting() {
        Context targetContext = requireContext().getApplicationContext();
        if (targetContext == null) {
            targetContext = requireContext();
        }

        try {
            // The package: URI opens this app's own details page. If no activity handles that
            // intent, the general manage-applications list is launched instead. Returning from
            // either screen re-runs checkPermissions through appSettingsLauncher.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + targetContext.getPackageName()));
            appSettingsLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            logger.e("openApplicationDetailSetting", e);
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            appSettingsLauncher.launch(intent);
        }
    }

    private void onSuccess() {
        // Success carries no data; failure instead uses RESULT_CANCELED with a
        // PPPermissionException under "exception".
        requireActivity().setResult(Activity.RESULT_OK);
        requireActivity().finish();
    }

    private void onFail(List<String> deniedPermissions) {
        Intent data = new Intent();
        data.putExtra("exception", new PPPermissionException(deniedPermissions));
        requireActivity().setResult(Activity.RESULT_CANCELED, data);
        requireActivity().finish();
    }
}
