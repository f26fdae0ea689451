/*
 * Drives the offerwall detail screen in Robolectric against AdServer: joining a campaign picked in
 * the list, the join button following the server's done state and ad type, the dialogs for join
 * and sponsorship error codes, sponsorship links through showDetail, and the help page. setUp
 * resets AdServer's participation records, loads a 12-campaign BASIC sample for unit OW, builds a
 * fresh SDK on a host activity and initializes it for an adult user. The detail helpers open the
 * screen, press join and fetch the landing URL over HTTP to act as the user. OfferwallListTest
 * supplies the looper-pumping await and the row reader. Tests edit AdServer's campaign maps in
 * place, so each edit has to come before the detail(...) call that should see it.
 */
package com.fendabex.adiscope.core.offerwall;

import static com.fendabex.adiscope.core.offerwall.OfferwallListTest.await;
import static com.fendabex.adiscope.core.offerwall.OfferwallListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.CoreManager;
import com.fendabex.adiscope.core.model.offerwallv2.response.CampaignItem;
import com.fendabex.adiscope.core.model.offerwallv2.response.Theme;
import com.fendabex.adiscope.core.offerwallv2.ui.detail.AdiscopeOfferwallDetailActivity;
import com.fendabex.adiscope.core.offerwallv2.ui.document.AdiscopeDocumentActivity;
import com.fendabex.adiscope.core.offerwallv2.ui.main.AdiscopeOfferwallActivity;
import com.fendabex.adiscope.model.AdiscopeUserType;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import adserver.AdServer;

/**
 * The offerwall detail (join, complete, done, sponsorships, links, help page) from the list screen
 * and the public offerwall calls, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class OfferwallDetailTest {
    /**
     * Listener events as strings such as "opened OW" or "failed OW <code>", appended by
     * offerwallOn in the order the SDK reports them.
     */
    private final List<String> events = new ArrayList<>();
    private Activity host;
    private OfferwallAd offerwall;

    @Before
    public void setUp() throws Exception {
        // AdServer's maps are static, so participation recorded by an earlier test is cleared
        // before this test's campaigns are served.
        AdServer.PARTICIPATION.clear();
        // Seeds unit OW with 12 campaigns; the keys used below (all-0, all-6, all-7, all-9) and
        // the titles and rewards asserted on screen come from this sample.
        AdServer.offerwallSample("OW", 12, "BASIC");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // offerwallOn replaces the CoreManager singleton, so initialize has to come after it or it
        // would act on the previous test's manager.
        offerwall = OfferwallListTest.offerwallOn(host, events);
        List<Boolean> result = new ArrayList<>();
        // Initialization is asynchronous: its boolean lands in result, and await pumps the main
        // looper until it arrives. Unlike OfferwallListTest.initialize, success is not asserted
        // here.
        CoreManager.getInstance().initialize(host, result::add);
        await(() -> !result.isEmpty());
        // Shows and joins run for this user id as an adult; with a CHILD type a show fails with
        // GOOGLE_FAMILY_ERROR (see OfferwallListTest).
        CoreManager.getInstance().setUserType("user-1", AdiscopeUserType.ADULT);
    }

    /** The list screen the show (or link) started, once its rows are on screen. */
    private ActivityController<AdiscopeOfferwallActivity> openList() throws Exception {
        // Robolectric records the activity the show starts on the host without launching it, so
        // the list is built by hand from that recorded intent.
        await(() -> events.contains("opened OW"));
        ActivityController<AdiscopeOfferwallActivity> list = Robolectric.buildActivity(AdiscopeOfferwallActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // View type 5 is the campaign row, so the wait ends only once the first tab's page has
        // been bound.
        await(() -> !rows(list.get(), 5).isEmpty());
        return list;
    }

    /** The detail as the list opens it for a campaign of the "all" tab. */
    private ActivityController<AdiscopeOfferwallDetailActivity> detail(String campaignKey) throws Exception {
        // Only the campaign key and a source are filled in. The detail then shows what AdServer
        // returns for that key, which is why server-side edits such as clickRewardAmount appear on
        // screen.
        CampaignItem item = new CampaignItem(1, campaignKey, "adiscope", 0, null, null, null, "", null, null, 0.0, "", "", null, null);
        // THEME, UNIT_ID and CAMPAIGN_ITEM are the extras the list passes; a sponsorship opens
        // with SHOW_DETAIL_SPONSORSHIP_ID in place of CAMPAIGN_ITEM.
        return detail(new Intent(host, AdiscopeOfferwallDetailActivity.class).putExtra("THEME", new Theme())
                .putExtra("UNIT_ID", "OW").putExtra("CAMPAIGN_ITEM", item));
    }

    private ActivityController<AdiscopeOfferwallDetailActivity> detail(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so loading has begun when
        // it returns.
        ActivityController<AdiscopeOfferwallDetailActivity> detail = Robolectric.buildActivity(AdiscopeOfferwallDetailActivity.class, intent).setup();
        // Either the content scroll view becoming visible or a dialog showing counts as ready, so
        // a load that ends in a dialog does not time out here.
        await(() -> detail.get().findViewById(R.id.nps_offerwall_detail_scroll).getVisibility() == View.VISIBLE
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return detail;
    }

    private static Map<String, Object> campaign(String key) {
        // Returns the live map AdServer serves for the campaign, so a put on it changes what later
        // requests receive; get() throws if the key is not in OW's all tab.
        return AdServer.OFFERWALL_CAMPAIGNS.get("OW/all").stream().filter(c -> key.equals(c.get("campaignKey"))).findFirst().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static TextView joinButton(Activity screen) {
        return screen.findViewById(R.id.nps_offerwall_detail_btn_join);
    }

    /** Presses join and returns the link the detail opened outside the app. */
    private static String join(ActivityController<AdiscopeOfferwallDetailActivity> detail) throws Exception {
        // Drains intents the detail has already started, such as the landing page of an earlier
        // join, so the wait below sees only the one this click starts.
        while (shadowOf(detail.get()).getNextStartedActivity() != null) {
            // earlier screens
        }
        joinButton(detail.get()).performClick();
        List<Intent> opened = new ArrayList<>();
        // The click first goes to the server, and the page opens only when the answer arrives, so
        // the recorded intents are polled while the looper runs.
        await(() -> {
            Intent next = shadowOf(detail.get()).getNextStartedActivity();
            if (next != null) {
                opened.add(next);
            }
            return !opened.isEmpty();
        });
        // The landing page has to open outside the app as ACTION_VIEW; its data string is the URL
        // visitAndReturn then fetches.
        assertEquals(Intent.ACTION_VIEW, opened.get(0).getAction());
        return opened.get(0).getDataString();
    }

    /** The user does the campaign's action on the opened page, then comes back to the detail. */
    private static void visitAndReturn(ActivityController<AdiscopeOfferwallDetailActivity> detail, String url) throws Exception {
        // Pausing and stopping first plays the user leaving for the browser, so the restart and
        // resume that follow reach the detail as a return, after which the tests wait for the
        // button to change.
        detail.pause().stop();
        // Fetching the landing URL plays the user's action on the page. The body is read fully,
        // and 200 is asserted so that a bad URL fails here rather than as a later timeout.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
        assertEquals(200, connection.getResponseCode());
        detail.restart().resume();
    }

    private static AlertDialog dialog() throws Exception {
        // getLatestDialog keeps the last dialog created even after it closes, so isShowing is also
        // required; otherwise a dialog already dismissed by an earlier case would be returned.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Closes the showing dialog with OK; returns whether that closed the screen too. */
    private static boolean dismiss(Activity screen) throws Exception {
        // The positive button is used for every dialog in these tests.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posts, so any finish() has already happened when isFinishing is
        // read.
        ShadowLooper.idleMainLooper();
        return screen.isFinishing();
    }

    /**
     * Registers both a package and a launcher activity for it in the shadow package manager, so
     * the app is found whether the install check queries packages or launch intents.
     */
    private static void installLaunchable(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolve);
    }

    @Test
    public void aCampaignOfTheListIsJoinedAndTheListRefreshesOnReturn() throws Exception {
        // show returns at once whether the request was accepted; the opened event and the list
        // screen follow asynchronously.
        assertTrue(offerwall.show(host, "OW", new String[0]));
        AdiscopeOfferwallActivity list = openList().get();
        // The second campaign row, which the landing URL below shows to be all-7.
        View row = rows(list, 5).get(1);
        assertEquals("Music Box 8", OfferwallListTest.text(row, R.id.nps_offerwall_v2_tv_campaign_title));
        row.performClick();
        // The list starts the detail for a result, so the intent is taken from the for-result
        // queue and answered later through receiveResult.
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<AdiscopeOfferwallDetailActivity> detail = detail(opened);
        AdiscopeOfferwallDetailActivity screen = detail.get();
        assertEquals("Music Box 8", text(screen, R.id.nps_offerwall_detail_tv_title));
        assertEquals("1,000 Gold", text(screen, R.id.nps_offerwall_detail_tv_reward));
        assertEquals("Join now", joinButton(screen).getText().toString());
        // Writes a PNG of the screen under target for looking at; it asserts nothing.
        OfferwallListTest.save(screen, "offerwall-detail");

        String landing = join(detail);
        // The landing URL names the campaign key in its path and begins its query with the user
        // id.
        assertTrue(landing, landing.startsWith(AdServer.start() + "/v2/offerwall/landing/all-7?userId="));
        visitAndReturn(detail, landing);
        await(() -> joinButton(screen).getText().toString().equals("Completed"));
        assertFalse(joinButton(screen).isEnabled());
        // sub3 on the join request names the list the campaign was picked from, here the tab list.
        assertEquals("tabList", AdServer.received("/v2/offerwall/join").get(0).field("sub3"));

        String path = "/v2/offerwall/OW/tab/all";
        // The count taken before back lets the wait below tell the refresh request apart from the
        // pages already fetched.
        int pages = AdServer.received(path).size();
        screen.getOnBackPressedDispatcher().onBackPressed();
        // Back finishes the detail with RESULT_OK and the joined campaign's key as ITEM_KEY.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("all-7", shadowOf(screen).getResultIntent().getStringExtra("ITEM_KEY"));
        // Robolectric does not deliver activity results between screens built by hand, so the
        // detail's result is handed to the list here.
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        await(() -> AdServer.received(path).size() > pages);
        // The list reloads the all tab on the result and sends the returned key as itemKey on that
        // request.
        assertEquals("all-7", AdServer.received(path).get(pages).field("itemKey"));
    }

    @Test
    public void theJoinStateFollowsTheDoneInfoAndTheAdType() throws Exception {
        // A click-then-action campaign: the first visit is the click step, the second the action.
        campaign("all-9").put("adType", "CPCA");
        // clickRewardAmount is the reward for the click step, shown on the first CPCA reward line
        // as 50 Gold.
        campaign("all-9").put("clickRewardAmount", 50);
        ActivityController<AdiscopeOfferwallDetailActivity> cpca = detail("all-9");
        AdiscopeOfferwallDetailActivity screen = cpca.get();
        // Before the click step the button offers a visit, and the first step's done tag is
        // hidden.
        assertEquals("Visit now", joinButton(screen).getText().toString());
        assertEquals("50 Gold", text(screen, R.id.nps_offerwall_detail_tv_cpca_reward1));
        assertEquals(View.GONE, screen.findViewById(R.id.nps_offerwall_detail_tv_cpca_tag1).getVisibility());
        // First round trip: the click step is done, so the button moves on to the action step and
        // tag1 appears while tag2 stays hidden.
        visitAndReturn(cpca, join(cpca));
        await(() -> joinButton(screen).getText().toString().equals("Join now"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nps_offerwall_detail_tv_cpca_tag1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.nps_offerwall_detail_tv_cpca_tag2).getVisibility());
        // Second round trip: the action step is done, so the campaign completes and tag2 appears.
        visitAndReturn(cpca, join(cpca));
        await(() -> joinButton(screen).getText().toString().equals("Completed"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nps_offerwall_detail_tv_cpca_tag2).getVisibility());

        // An install: joined, then checked; once the app is there, the check completes it.
        ActivityController<AdiscopeOfferwallDetailActivity> cpi = detail("all-6");
        // all-6 is an install campaign; after the join the button waits for the app with Check
        // installation.
        assertEquals("Install now", joinButton(cpi.get()).getText().toString());
        visitAndReturn(cpi, join(cpi));
        await(() -> joinButton(cpi.get()).getText().toString().equals("Check installation"));
        // The package has to match the one AdServer gives all-6, or the check would not find the
        // app.
        installLaunchable("com.example.all.6");
        joinButton(cpi.get()).performClick();
        await(() -> joinButton(cpi.get()).getText().toString().equals("Completed"));
        // No earlier step in this test sends a complete request, so the single one comes from this
        // install check.
        assertEquals(1, AdServer.received("/v2/offerwall/complete").size());

        // An app already installed completes at once, without a join; reopened, the detail shows it done.
        installLaunchable("com.example.all.0");
        ActivityController<AdiscopeOfferwallDetailActivity> installed = detail("all-0");
        joinButton(installed.get()).performClick();
        await(() -> joinButton(installed.get()).getText().toString().equals("Completed"));
        // No join was sent for all-0; the installed app completed it directly.
        assertTrue(AdServer.received("/v2/offerwall/join").stream().noneMatch(r -> r.field("campaignKey").equals("all-0")));
        // A second detail for all-0 reads the done state back from the server and opens with join
        // disabled.
        assertFalse(joinButton(detail("all-0").get()).isEnabled());
    }

    @Test
    public void joinAndSponsorshipErrorCodesShowTheirDialogs() throws Exception {
        // No advertising id: the user is told, nothing is asked of the server.
        String gaid = CoreManager.getInstance().getGaid();
        CoreManager.getInstance().setGaid("00000000-0000-0000-0000-000000000000");
        ActivityController<AdiscopeOfferwallDetailActivity> detail = detail("all-7");
        joinButton(detail.get()).performClick();
        assertEquals("Advertising ID needed", shadowOf(dialog()).getTitle().toString());
        // This dialog leaves the screen open.
        assertFalse(dismiss(detail.get()));
        CoreManager.getInstance().setGaid(gaid);

        // Code, server text, whether dismissing the dialog closes the screen.
        Object[][] cases = {
                {4700, null, "Not eligible", true},
                {4000, null, "Unknown error", false},
                {3200, "Oops", "Oops", true},
                {1000, "Oops", "Oops", false},
                {7777, null, "Unknown error", true},
        };
        // Each case rewrites all-7's joinCode on the live map and opens a fresh detail. Closing
        // does not follow the title: 3200 and 1000 both show the server's "Oops", but only 3200
        // closes the screen; 4000 and 7777 both fall back to "Unknown error", but only 7777
        // closes.
        for (Object[] c : cases) {
            campaign("all-7").put("joinCode", c[0]);
            // When the server sends a title, the dialog uses it; without one, the detail falls
            // back to its own title for the code.
            if (c[1] != null) {
                campaign("all-7").put("joinTitle", c[1]);
                campaign("all-7").put("joinMessage", "No record of it");
            } else {
                campaign("all-7").remove("joinTitle");
            }
            detail = detail("all-7");
            joinButton(detail.get()).performClick();
            // The code is the assertion message, so a failure names its case.
            assertEquals(String.valueOf(c[0]), c[2], shadowOf(dialog()).getTitle().toString());
            assertEquals(String.valueOf(c[0]), c[3], dismiss(detail.get()));
        }
        campaign("all-7").remove("joinCode");
        // A closed campaign answers the join with Campaign ended, and closing that dialog finishes
        // the screen.
        campaign("all-7").put("closed", true);
        detail = detail("all-7");
        joinButton(detail.get()).performClick();
        assertEquals("Campaign ended", shadowOf(dialog()).getTitle().toString());
        assertTrue(dismiss(detail.get()));

        // A changed reward: the detail shows it and joins at it when the dialog is closed.
        campaign("all-7").remove("closed");
        // refreshReward makes the join answer with a new amount, and the detail updates the reward
        // text before the user confirms.
        campaign("all-7").put("refreshReward", 900);
        ActivityController<AdiscopeOfferwallDetailActivity> refreshed = detail("all-7");
        joinButton(refreshed.get()).performClick();
        assertEquals("This campaign now gives 900 Gold. Press OK to join.", shadowOf(dialog()).getMessage().toString());
        assertEquals("900 Gold", text(refreshed.get(), R.id.nps_offerwall_detail_tv_reward));
        // OK keeps the screen and carries on with the join, so the landing page opens without join
        // being pressed again.
        assertFalse(dismiss(refreshed.get()));
        assertTrue(shadowOf(refreshed.get()).getNextStartedActivity().getDataString().contains("/v2/offerwall/landing/all-7?userId="));

        // Sponsorship validation: codes 1001 to 1006 close the screen, the others keep it.
        Intent sponsorship = new Intent(host, AdiscopeOfferwallDetailActivity.class).putExtra("THEME", new Theme())
                .putExtra("UNIT_ID", "OW").putExtra("SHOW_DETAIL_SPONSORSHIP_ID", 7);
        // A detail opened by sponsorship id validates the sponsorship on join, and errorCode on
        // AdServer's sponsorship 7 makes that validation fail. 1003 lies inside the closing range
        // and 1008 outside it, one case of each.
        Object[][] refusals = {{1003, "Sponsorship ended", true}, {1008, "Could not prepare the join", false}};
        for (Object[] c : refusals) {
            AdServer.OFFERWALL_SPONSORSHIPS.get("7").put("errorCode", c[0]);
            detail = detail(sponsorship);
            joinButton(detail.get()).performClick();
            assertEquals(c[1], shadowOf(dialog()).getTitle().toString());
            assertEquals(c[2], dismiss(detail.get()));
        }
    }

    @Test
    public void aSponsorshipLinkOpensItsDetailAndABadLinkFails() throws Exception {
        // A valid link has the adiscope scheme and four segments after offerwall: media, unit, and
        // two more, the last becoming SHOW_DETAIL_SPONSORSHIP_ID. Three segments or another scheme
        // fails with INVALID_REQUEST.
        assertFalse(offerwall.showDetail(host, "adiscope://offerwall/1001/OW/3"));
        assertFalse(offerwall.showDetail(host, "unknown://offerwall/1001/OW/3/7"));
        // Links without a unit: one path segment, no path.
        assertFalse(offerwall.showDetail(host, "adiscope://offerwall/1001"));
        assertFalse(offerwall.showDetail(host, "adiscope:offerwall"));
        // Failure events are posted to the main looper, so it is idled before they are read.
        ShadowLooper.idleMainLooper();
        String invalid = "failed OW " + AdiscopeError.INVALID_REQUEST.getCode();
        String noUnit = "failed null " + AdiscopeError.INVALID_REQUEST.getCode();
        // The first two links carry unit OW and report it in the failure; the last two have none
        // and report null.
        assertEquals(List.of(invalid, invalid, noUnit, noUnit), events);

        assertTrue(offerwall.showDetail(host, "adiscope://offerwall/1001/OW/3/7"));
        // One show at a time: a link while the first still waits for its unit is refused.
        assertFalse(offerwall.showDetail(host, "adiscope://offerwall/1001/OW/3/8"));
        await(() -> events.contains("opened OW"));
        // peek leaves the intent queued, so the getNextStartedActivity call below still returns
        // it.
        Intent started = shadowOf(host).peekNextStartedActivity();
        assertEquals(7, started.getIntExtra("SHOW_DETAIL_SPONSORSHIP_ID", -1));
        ActivityController<AdiscopeOfferwallActivity> list = Robolectric.buildActivity(AdiscopeOfferwallActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // Once the entry is checked, the list opens the sponsorship's detail by its id.
        List<Intent> opened = new ArrayList<>();
        await(() -> {
            // idleFor moves the clock forward, so work the list posts with a delay runs; the plain
            // idle then runs whatever that work posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowLooper.idleMainLooper();
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(list.get()).getNextStartedActivityForResult();
            if (next != null) {
                opened.add(next.intent);
            }
            return !opened.isEmpty();
        });
        // The list passes the link's sponsorship id on to the detail unchanged.
        assertEquals(7, opened.get(0).getIntExtra("SHOW_DETAIL_SPONSORSHIP_ID", -1));
        ActivityController<AdiscopeOfferwallDetailActivity> detail = detail(opened.get(0));
        AdiscopeOfferwallDetailActivity screen = detail.get();
        assertEquals("Sponsor a Tree", text(screen, R.id.nps_offerwall_detail_tv_title));
        // Title and join text come from AdServer's sponsorship 7.
        assertEquals("Open the page and press Plant.", text(screen, R.id.nps_offerwall_detail_tv_join_content));

        // Validated, then its page is opened with who joins and where it was picked.
        String landing = join(detail);
        // Validation is sent with the sponsorship id as groupId.
        assertEquals("7", AdServer.received("/v2/offerwall/sponsorship/validate").get(0).field("groupId"));
        // The item key joins the sponsorship id and creative id with "|", which appears
        // URL-encoded as %7C here; the back result below carries it unencoded as "7|70".
        assertTrue(landing, landing.startsWith(AdServer.start() + "/v2/offerwall/landing/7%7C70?userId="));
        // The query tells the landing page the unit, the item and creative ids, and the theme.
        assertTrue(landing, landing.contains("&unitId=OW&itemId=7&creativesId=70&theme="));
        visitAndReturn(detail, landing);
        await(() -> joinButton(screen).getText().toString().equals("Completed"));
        screen.getOnBackPressedDispatcher().onBackPressed();
        // After a completed join, back returns the item key just as it does for a campaign.
        assertEquals("7|70", shadowOf(screen).getResultIntent().getStringExtra("ITEM_KEY"));

        // Opened by its id again: done, and back returns the id.
        AdiscopeOfferwallDetailActivity again = detail(opened.get(0)).get();
        // Opened again with the same intent, the detail shows the sponsorship as done.
        assertFalse(joinButton(again).isEnabled());
        again.getOnBackPressedDispatcher().onBackPressed();
        // Back from this already completed sponsorship returns the sponsorship id under
        // SPONSORSHIP_ID.
        assertEquals(7, shadowOf(again).getResultIntent().getIntExtra("SPONSORSHIP_ID", -1));
    }

    @Test
    public void theHelpPageOpensFromTheToolbarOfTheListAndTheDetail() throws Exception {
        assertTrue(offerwall.show(host, "OW", new String[0]));
        AdiscopeOfferwallActivity list = openList().get();
        // clickMenuItem fires the toolbar item without needing the menu drawn.
        shadowOf(list).clickMenuItem(R.id.menu_item_document);
        Intent help = shadowOf(list).getNextStartedActivity();
        assertEquals(AdiscopeDocumentActivity.class.getName(), help.getComponent().getClassName());
        // The WebView is found by position, as the second child of the first child of the content
        // view, so a layout change in the document screen breaks this lookup.
        WebView page = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) Robolectric.buildActivity(
                AdiscopeDocumentActivity.class, help).setup().get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // The help page is OW's document URL on AdServer, loaded with a Bearer Authorization
        // header.
        assertEquals(AdServer.start() + "/v2/offerwall/OW/document", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer "));

        AdiscopeOfferwallDetailActivity detail = detail("all-7").get();
        shadowOf(detail).clickMenuItem(R.id.menu_item_document);
        // From the detail, only the unit id handed to the help screen is checked.
        assertEquals("OW", shadowOf(detail).getNextStartedActivity().getStringExtra("UNIT_ID"));
    }
}
