package com.brareno.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.SdkTests;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.eula.PPEula;
import com.brareno.member.helper.PPLoginHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import platform.PlatformServer;

/** What the login tests share: a clean start, screens opened from the host, their fields and dialogs. */
final class LoginScreens {
    private LoginScreens() {}

    /** The SDK on the server stand-in, nobody logged in, a device never used, the policy agreed. */
    static Activity start() {
        SdkTests.start();
        PPAuthImpl auth = (PPAuthImpl) PPAuth.Factory.getInstance();
        auth.logout();
        auth.setInstanceLogout(false);
        PPLoginHelper.setDeviceUsed(false);
        PlatformServer.usedDevices.clear();
        PPEula.Factory.getInstance().setAgreeAllPolicy(true);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The account logged in as a login leaves it: stored, on a used device. */
    static LoginResult loginAs(PlatformServer.Account account) {
        LoginResult result = PPGsonManager.getInstance().fromJson(PPGsonManager.getInstance()
                .toJson(PlatformServer.login(account, null)), LoginResult.class);
        ((PPAuthImpl) PPAuth.Factory.getInstance()).setLoginResult(result);
        PPLoginHelper.setDeviceUsed(true);
        return result;
    }

    /** The screen the host was asked to open (waiting for it), with its request code kept. */
    static PPActivity open(Activity host) throws Exception {
        SdkTests.waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The SDK's screens: PPActivity, or PPSingleTaskActivity for the certification.
        Class<? extends PPActivity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(PPActivity.class);
        PPActivity screen = Robolectric.buildActivity(type, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.getIntent().putExtra("requestCode", started.requestCode);
        return screen;
    }

    /** Hands the finished screen's result to the SDK, as the host's onActivityResult does. */
    static void deliver(Activity screen) throws InterruptedException {
        SdkTests.waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertTrue(PPCallbackManager.onActivityResult(screen.getIntent().getIntExtra("requestCode", 0),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment top(PPActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentByTag("PP_STACK");
    }

    /** Types into the id and password fields (and the confirmation when given), then taps the button. */
    static void submit(PPActivity screen, String id, String pw, String confirm) {
        if (id != null) {
            ((AutoCompleteTextView) screen.findViewById(R.id.pp_edit_auto)).setText(id);
        }
        ((EditText) screen.findViewById(R.id.pp_edit_pass).findViewById(R.id.pp_edit)).setText(pw);
        if (confirm != null) {
            ((EditText) screen.findViewById(R.id.pp_edit_pass_confirm).findViewById(R.id.pp_edit)).setText(confirm);
        }
        click(screen, R.id.pp_btn_login);
    }

    static void click(PPActivity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog's message, once one with a message shows. */
    static String dialog() throws InterruptedException {
        SdkTests.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Presses a button of the latest dialog (DialogInterface.BUTTON_POSITIVE or _NEGATIVE). */
    static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
    static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
