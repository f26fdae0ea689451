/*
 * Robolectric tests of PPActivity, which takes a fragment class name and an argument bundle from
 * its intent. The tests cover the title bar, result delivery through PPCallbackManager, and the
 * back order of web history, then the fragment stack, then finishing. They also check that the
 * activity finishes when no content is given. Each test builds a fresh activity through start,
 * which idles the main looper before anything is asserted.
 */
package com.brareno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPFragment;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.model.PPArguBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PPActivityTest {
    /** A screen of the SDK's kind: no content of its own, a result through PPFragment. */
    public static class Screen extends PPFragment {
        @Override
        protected int getContentLayout() {
            return 0;
        }

        /**
         * Exposes PPFragment's protected onFail to the tests.
         */
        void fail(PPException e) {
            onFail(e);
        }

        void next(Bundle args) {
            addContent(Screen.class.getName(), args);
        }
    }

    private static PPActivity start(String content, Bundle bundle) {
        // The intent names PPActivity along with the content class, its bundle and a portrait
        // orientation extra.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.tortara.games.newmatgo", PPActivity.class.getName())
                .putExtra(PPActivity.CONTENT, content).putExtra(PPActivity.BUNDLE, bundle)
                .putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActivityController<PPActivity> controller = Robolectric.buildActivity(PPActivity.class, intent).setup();
        // Idling runs posted work, such as the fragment transaction, before the assertions read
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void showsScreenWithTitleBarAndReportsResultToCallback() {
        // A title of "약관" with isCloseButton true should show the title bar with that text and the
        // close button.
        PPActivity activity = start(Screen.class.getName(), new PPArguBundle().putString("title", "약관").putBoolean("isCloseButton", true).getBundle());

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.getBarTitle().getVisibility());
        assertEquals("약관", ((TextView) activity.findViewById(R.id.pp_tv_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pp_btn_close).getVisibility());
        // With a single screen on the stack, the previous button stays invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pp_btn_prev).getVisibility());

        // The caller's side: the request code ties the screen's result to the callback.
        List<Object> seen = new ArrayList<>();
        // registerCallback returns the request code that onActivityResult later matches.
        int code = PPCallbackManager.registerCallback(new PPCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                seen.add("success");
            }

            @Override
            public void onFail(PPException exception) {
                seen.add(exception);
            }
        });
        // The screen found under the tag PP_STACK fails with code 7 and message "no".
        PPException error = new PPException(7, "no");
        ((Screen) activity.getSupportFragmentManager().findFragmentByTag("PP_STACK")).fail(error);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        // The result code is RESULT_OK even though the screen failed; the failure still reaches
        // onFail and not onSuccess.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Feeding the recorded result back with the registered code dispatches it to the callback
        // exactly once, and the message survives the round trip.
        assertTrue(PPCallbackManager.onActivityResult(code, shadow.getResultCode(), shadow.getResultIntent()));
        assertEquals(1, seen.size());
        assertEquals("no", ((PPException) seen.get(0)).getMessage());
    }

    @Test
    public void backGoesWebHistoryThenStackThenFinishes() {
        PPActivity activity = start(PPWebFragment.class.getName(), new PPArguBundle().putString("address", "about:blank").getBundle());
        // The content class from the intent becomes the PP_STACK fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PP_STACK") instanceof PPWebFragment);

        // The web screen stacks a second screen on top of itself.
        activity.addContent(Screen.class.getName(), new PPArguBundle().putString("title", "둘째").getBundle());
        // Idling lets the added fragment's transaction commit before the stack is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Two back-stack entries exist, the web screen and the added one. The previous button
        // shows once more than one screen is stacked.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pp_btn_prev).getVisibility());

        // The previous button pops one screen without finishing the activity.
        activity.findViewById(R.id.pp_btn_prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());

        // Web history first.
        WebView webView = activity.findViewById(R.id.pp_webView);
        // When the WebView has history, back navigates within it and the activity stays open.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        // With no web history and one screen left, back finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void intentWithoutContentFinishes() {
        // Without a content class, the activity finishes at once.
        PPActivity activity = start(null, null);
        assertTrue(activity.isFinishing());
    }
}
