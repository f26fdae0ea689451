/*
 * Tests PPPermissionManager's flow. A request from a plain host activity starts a PPActivity for
 * result, the test answers the runtime permission request on that screen, and deliver passes the
 * screen's result to PPCallbackManager, which calls the callback ask registered. That callback
 * records "granted" on success or the exception on failure, so each test reads the outcome from
 * results after delivery. The last test checks, on its own, how PPCallbackManager maps request
 * codes and result codes to callback calls.
 */
package com.brareno.base.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPPermissionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PPPermissionManagerTest {
    /**
     * JUnit builds a new test instance per test, so every test gets a fresh host and an empty
     * results list.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> results = new ArrayList<>();
    /**
     * Set by ask and read by deliver, so deliver must follow an ask call.
     */
    private int requestCode;
    /**
     * Kept from ask so a test can recreate the permission screen.
     */
    private ActivityController<PPActivity> controller;

    /** Asks as the SDK's facade does and opens the permission screen the request started. */
    private PPActivity ask(boolean required, String... permissions) {
        PPPermissionManager manager = new PPPermissionManager(host);
        manager.setPermission(permissions);
        manager.setRequired(required);
        manager.checkPermission(new PPCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                results.add("granted");
            }

            @Override
            public void onFail(PPException exception) {
                results.add(exception);
            }
        });
        // Read without a null check: a screen is started even when the permission is already held,
        // as grantedPermissionReturnsOk relies on.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(PPActivity.class, started.intent).setup();
        PPActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        requestCode = started.requestCode;
        return screen;
    }

    /** The host passes the screen's result on, as the caller contract says. */
    private void deliver(PPActivity screen) {
        // The screen must have finished, and onActivityResult returns true only for a code it has
        // registered.
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(PPCallbackManager.onActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent()));
    }

    /**
     * Answers the screen's last permission request with the same grant value for every permission,
     * as if the user had responded to the system dialog.
     */
    private static void answer(PPActivity screen, int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(grants, grant);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionReturnsOk() {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        deliver(ask(true, Manifest.permission.CAMERA));
        assertEquals(List.of("granted"), results);
    }

    @Test
    public void deniedRequiredPermissionExplainsThenFails() {
        PPActivity screen = ask(true, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        // Denying a required set leaves the screen open and shows an explanation dialog.
        answer(screen, PackageManager.PERMISSION_DENIED);

        Dialog explain = ShadowDialog.getLatestDialog();
        String listed = ((TextView) explain.findViewById(R.id.pp_tv_permission)).getText().toString();
        // The dialog lists each denied permission's display name on its own line, in the order
        // asked.
        assertEquals("카메라\n연락처", listed);

        // "Settings" opens the app's settings page; coming back still denied explains again.
        explain.findViewById(R.id.pp_btn_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings button starts the app's details page for result on the permission screen.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.tortara.games.newmatgo", settings.getDataString());
        // Coming back while still denied shows the explanation again, which is why the latest
        // dialog is fetched anew below.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Exit ends the request with a PPPermissionException that lists every denied permission in
        // the order asked.
        ShadowDialog.getLatestDialog().findViewById(R.id.pp_btn_exit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deliver(screen);
        PPPermissionException denied = (PPPermissionException) results.get(0);
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS), denied.getDeniedPermissions());
    }

    @Test
    public void screenRecreatedDuringTheRequestGetsItsAnswer() {
        // The request was made by the first screen instance; the answer goes to the recreated one,
        // which must still finish and report success.
        ShadowActivity.PermissionsRequest request = shadowOf(ask(true, Manifest.permission.CAMERA)).getLastRequestedPermission();
        PPActivity screen = controller.recreate().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        deliver(screen);
        assertEquals(List.of("granted"), results);
    }

    @Test
    public void deniedOptionalPermissionStillReturnsOk() {
        PPActivity screen = ask(false, Manifest.permission.CAMERA);
        // Because the permission is optional, a denial still finishes with success.
        answer(screen, PackageManager.PERMISSION_DENIED);
        deliver(screen);
        assertEquals(List.of("granted"), results);
    }

    @Test
    public void callbackManagerMapsResults() {
        List<Object> seen = new ArrayList<>();
        PPCallback<Object> callback = new PPCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                seen.add(result == null ? "null" : result);
            }

            @Override
            public void onFail(PPException exception) {
                seen.add(exception.getClass());
            }
        };
        int value = PPCallbackManager.registerCallback(callback);
        int plainOk = PPCallbackManager.registerCallback(callback);
        int cancel = PPCallbackManager.registerCallback(callback);
        // Each registration gets its own code, and every code fits in 16 bits.
        assertTrue(value != plainOk && plainOk != cancel && cancel <= 0xFFFF);

        // OK with a "value" extra passes that string, OK with no data passes null, and CANCELED
        // fails with PPCancelException.
        assertTrue(PPCallbackManager.onActivityResult(value, Activity.RESULT_OK, new Intent().putExtra("value", "v")));
        assertTrue(PPCallbackManager.onActivityResult(plainOk, Activity.RESULT_OK, null));
        assertTrue(PPCallbackManager.onActivityResult(cancel, Activity.RESULT_CANCELED, null));
        assertEquals(List.of("v", "null", PPCancelException.class), seen);
        // Each code answers once; unknown codes are left to the activity.
        assertEquals(false, PPCallbackManager.onActivityResult(value, Activity.RESULT_OK, null));
        assertEquals(3, seen.size());
    }
}
