/*
 * Tests the offerwall's screen and its config parsing under Robolectric. Each test makes an
 * offerwall on a bare host activity with a config string, shows it, and builds the activity from
 * the intent that `show` started. The listener appends each `onShow` and `onClose` call to
 * `events`, so the tests can check the order of callbacks alongside tab selection, view visibility
 * and fragment state.
 */
package com.tortara.games.npsofferwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NPSOfferwallTest {
    /**
     * JUnit 4 builds a new test instance for each test, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();
    private final NPSOfferwallListener listener = new NPSOfferwallListener() {
        @Override
        public void onClose() {
            events.add("close");
        }

        @Override
        public void onShow(NPSOfferwallActivity.AD_TYPE type) {
            events.add("show " + type);
        }
    };

    private ActivityController<NPSOfferwallActivity> open(String config) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstace keeps its first activity, so each test makes its own offerwall as the game may.
        NPSOfferwall offerwall = new NPSOfferwall(host, config, listener);
        offerwall.setUserId("user-7");
        offerwall.show();
        // Robolectric records the started intent instead of launching it, so the offerwall
        // activity is built here from that intent and taken through its setup.
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(NPSOfferwallActivity.class, started).setup();
    }

    @Test
    public void showsTheMainTabSwitchesTabsAndCloses() {
        ActivityController<NPSOfferwallActivity> controller =
                open("[{ad_company_name:AD, main:false}, {ad_company_name:TN, main:true}, {ad_company_name:AP, main:false}]");
        NPSOfferwallActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offerwall_contents_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_tab_tnk).isSelected());

        activity.findViewById(R.id.btn_tab_appang).performClick();
        // Runs the work the click posted to the main looper, so the new tab is selected before the
        // assertion reads it.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.btn_tab_appang).isSelected());
        // `USER_ID` is static, so the value set through `setUserId` in `open` is visible here.
        assertEquals("user-7", NPSOfferwallProperties.USER_ID);

        activity.findViewById(R.id.offerwall_close_btn_layout).performClick();
        assertTrue(activity.isFinishing());
        // The events are checked only after the whole lifecycle has run, so any callback sent up
        // to destroy is in the list.
        controller.pause().stop().destroy();
        assertEquals(List.of("show TNK", "show APPANG", "close"), events);
    }

    @Test
    public void withoutAMainEntryTheFirstOneShows() {
        open("[{ad_company_name:AP, main:false}]");
        assertEquals(List.of("show APPANG"), events);

        // Each `open` call adds its own show event to the same list, so the first call's event is
        // cleared before the second call.
        events.clear();
        NPSOfferwallActivity activity = open("[{ad_company_name:TN, main:false}, {ad_company_name:AD, main:false}]").get();
        assertTrue(activity.findViewById(R.id.btn_tab_tnk).isSelected());
        assertEquals(List.of("show TNK"), events);
    }

    @Test
    public void aRecreatedOfferwallKeepsItsFragmentsAndShownTab() {
        ActivityController<NPSOfferwallActivity> controller =
                open("[{ad_company_name:AD, main:true}, {ad_company_name:TN, main:false}]");
        controller.get().findViewById(R.id.btn_tab_tnk).performClick();
        ShadowLooper.idleMainLooper();

        // Recreating saves and restores the activity, so the two fragments must come back without
        // duplicates and with the TNK tab still shown.
        NPSOfferwallActivity activity = controller.recreate().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        assertEquals(2, fm.getFragments().size());
        assertTrue(activity.findViewById(R.id.btn_tab_tnk).isSelected());
        assertFalse(fm.findFragmentByTag("TNK").isHidden());

        activity.findViewById(R.id.btn_tab_adpopcorn).performClick();
        ShadowLooper.idleMainLooper();
        // The AD entry's fragment is tagged "IGAW", which matches the type the parsing test
        // expects for AD.
        assertFalse(fm.findFragmentByTag("IGAW").isHidden());
        assertTrue(fm.findFragmentByTag("TNK").isHidden());
    }

    @Test
    public void anEmptyConfigShowsTheNoOfferwallView() {
        NPSOfferwallActivity activity = open("[]").get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_ad_offerwall).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_place).getVisibility());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aSingleEntryHidesTheTabBar() {
        NPSOfferwallActivity activity = open("[{ad_company_name:AP, main:true}]").get();
        assertEquals(View.GONE, activity.findViewById(R.id.offerwall_contents_layout).getVisibility());
        assertEquals(List.of("show APPANG"), events);
    }

    @Test
    public void unknownNamesAndTheMainFlagAreParsedAsTheCommentsSay() {
        NPSOfferwallProperties props = new NPSOfferwallProperties(
                "[{ad_company_name:XX, main:true}, {ad_company_name:AD, main:true}, {ad_company_name:TN, main:false}]");
        // The XX entry is marked main but is expected to be skipped, so the next main entry, AD,
        // gives IGAW; XX still counts as an entry of type NONE_AD_TYPE.
        assertEquals(NPSOfferwallActivity.AD_TYPE.IGAW, props.getMainItemType());
        assertEquals(3, props.getAdListCount());
        assertTrue(props.existAdType(NPSOfferwallActivity.AD_TYPE.NONE_AD_TYPE));
        assertFalse(props.existAdType(NPSOfferwallActivity.AD_TYPE.APPANG));

        NPSOfferwallProperties noMain = new NPSOfferwallProperties("[{ad_company_name:TN, main:false}]");
        assertEquals(NPSOfferwallActivity.AD_TYPE.TNK, noMain.getMainItemType());
        // A null config is expected to give an empty list rather than throw.
        assertEquals(0, new NPSOfferwallProperties(null).getAdListCount());
    }
}
