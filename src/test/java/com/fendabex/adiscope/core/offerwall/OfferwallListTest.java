/*
 * Exercises the offerwall list screen in Robolectric against AdServer: the entry refusal dialog,
 * show and close events, image binding, shows that fail, tabs, the sorting sheet and paging,
 * impression records, the OfferwallViewModel on its own, and the big banner carousel. setUp loads
 * a 45-campaign BASIC sample for unit OW and builds a fresh SDK through offerwallOn. Most tests
 * then call initialize and show, which builds the list activity from the intent the show records
 * on the host. The static helpers offerwallOn, await, rows, text and save are also used by
 * OfferwallDetailTest, so a change to them affects both classes.
 */
package com.fendabex.adiscope.core.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.CoreManager;
import com.fendabex.adiscope.core.carousel.OfferwallViewModel;
import com.fendabex.adiscope.core.image.ImageLoader;
import com.fendabex.adiscope.core.image.ImageType;
import com.fendabex.adiscope.core.model.offerwallv2.response.CampaignItem;
import com.fendabex.adiscope.core.offerwall.adv.widget.RoundedImageView;
import com.fendabex.adiscope.core.offerwallv2.ui.main.AdiscopeOfferwallActivity;
import com.fendabex.adiscope.core.result.OfferwallResult;
import com.fendabex.adiscope.core.uimodel.SortingOption;
import com.fendabex.adiscope.model.AdiscopeUserType;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.offerwall.OfferwallAdListener;
import com.fendabex.adiscope.sdk.R;
import com.google.android.material.tabs.TabLayout;

import kotlin.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * The offerwall list screen from the public offerwall calls, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class OfferwallListTest {
    /**
     * Listener events in the order the SDK reports them, filled by the listener offerwallOn
     * installs.
     */
    private final List<String> events = new ArrayList<>();
    private Activity host;
    private OfferwallAd offerwall;

    @Before
    public void setUp() throws Exception {
        // 45 campaigns in the BASIC layout for unit OW; the titles, rewards and page counts
        // asserted below come from this sample.
        AdServer.offerwallSample("OW", 45, "BASIC");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        offerwall = offerwallOn(host, events);
    }

    /**
     * A fresh ad SDK on the host, pointed at the ad server stand-in with the manifest's media (no
     * media flags) and nothing refused; the offerwall's events go to the list.
     */
    static OfferwallAd offerwallOn(Activity host, List<String> events) throws Exception {
        OfferwallAd offerwall;
        // AdServer's maps are static, so media 1001 is registered again and its flags and refused
        // paths from an earlier test are cleared.
        AdServer.MEDIA.put("1001", "newmatgo-media-secret");
        AdServer.MEDIA_FLAGS.remove("1001");
        AdServer.REFUSING.clear();
        // Writes AdServer's base URL into the app's manifest meta-data under adiscope_sub_domain,
        // which is how these tests point the SDK at AdServer.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData.putString("adiscope_sub_domain", AdServer.start());
        // Clearing CoreManager's private static instance by reflection makes getInstance build a
        // new manager, so nothing carries over between tests; that manager starts uninitialized,
        // which aShowFailsWithTheErrorOfItsCause relies on.
        Field instance = CoreManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        offerwall = CoreManager.getInstance().getOfferwallAd(host);
        // Each callback appends one string: the event, the unit id, and for a failure the error's
        // code, so a null unit id reads as "null".
        offerwall.setOfferwallAdListener(new OfferwallAdListener() {
            @Override
            public void onOfferwallAdOpened(String unitId) {
                events.add("opened " + unitId);
            }

            @Override
            public void onOfferwallAdClosed(String unitId) {
                events.add("closed " + unitId);
            }

            @Override
            public void onOfferwallAdFailedToShow(String unitId, AdiscopeError error) {
                events.add("failed " + unitId + " " + error.getCode());
            }
        });
        return offerwall;
    }

    /**
     * Checks up to 500 times, idling the main looper and sleeping 10 ms between checks, about five
     * seconds in all. The sleeps let threads off the main looper, such as requests to AdServer,
     * make progress. The last check fails with "timed out".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Unlike the detail test's setUp, this asserts that initialization succeeded before the user
     * type is set.
     */
    private void initialize() throws Exception {
        List<Boolean> result = new ArrayList<>();
        CoreManager.getInstance().initialize(host, result::add);
        await(() -> !result.isEmpty());
        assertTrue(result.get(0));
        CoreManager.getInstance().setUserType("user-1", AdiscopeUserType.ADULT);
    }

    /** Shows the unit and opens the screen the show started, once its list is on screen. */
    private ActivityController<AdiscopeOfferwallActivity> show(String unitId) throws Exception {
        assertTrue(offerwall.show(host, unitId, new String[0]));
        await(() -> events.contains("opened " + unitId));
        // The show only records the list's intent on the host, and Robolectric does not launch it,
        // so the controller is built from it here.
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityController<AdiscopeOfferwallActivity> controller =
                Robolectric.buildActivity(AdiscopeOfferwallActivity.class, started).setup();
        await(() -> !rows(controller.get(), 5).isEmpty());
        return controller;
    }

    @Test
    public void aRefusedEntryShowsTheServersMessageAndClosesTheScreen() throws Exception {
        // blockRestricted makes unit OW refuse entries marked restricted.
        AdServer.OFFERWALL_UNITS.get("OW").put("blockRestricted", true);
        initialize();
        assertTrue(offerwall.show(host, "OW", new String[0]));
        await(() -> events.contains("opened OW"));
        AdiscopeOfferwallActivity screen = Robolectric.buildActivity(AdiscopeOfferwallActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The refusal arrives as a dialog once the entry request has been answered.
        await(() -> ShadowDialog.getLatestDialog() != null);
        List<AdServer.Request> entries = AdServer.received("/v2/offerwall/OW/entry");
        // Robolectric's app was installed by no store: a restricted entry, refused by this unit.
        assertEquals("true", entries.get(entries.size() - 1).field("restricted"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Entry restricted", shadowOf(dialog).getTitle().toString());
        // OK on the refusal dialog finishes the list screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        // The closed screen reports an offerwallView event whose JSON data carries result 0; await
        // scans everything AdServer has received.
        await(() -> AdServer.received("/v2/event").stream().anyMatch(r -> r.field("name").equals("offerwallView")
                && r.field("data").contains("\"result\":0")));
    }

    static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.nps_offerwall_v2_rcv);
    }

    /** The list's rows on screen of a view type (0 carousel, 2 curation, 3 tabs, 4 sorting, 5 campaign). */
    static List<View> rows(Activity screen, int viewType) {
        // Only attached children are scanned, so rows scrolled away or not yet laid out are
        // missing, and a child on its way out has NO_POSITION and is skipped.
        RecyclerView rv = list(screen);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            int position = rv.getChildAdapterPosition(rv.getChildAt(i));
            if (position != RecyclerView.NO_POSITION && rv.getAdapter().getItemViewType(position) == viewType) {
                rows.add(rv.getChildAt(i));
            }
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showOpensTheListOfTheUnitAndClosingIsHeard() throws Exception {
        initialize();
        ActivityController<AdiscopeOfferwallActivity> controller = show("OW");
        AdiscopeOfferwallActivity screen = controller.get();
        // A second show while the list is open is refused.
        assertFalse("one show at a time", offerwall.show(host, "OW", new String[0]));

        assertEquals("Free Gold", ((TextView) screen.findViewById(R.id.nps_offerwall_v2_toolbar_title)).getText().toString());
        TabLayout tabs = (TabLayout) rows(screen, 3).get(0);
        // Three tabs, the second titled Games, with the first selected on open.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Games", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals("Today's picks", text(rows(screen, 0).get(0), R.id.nps_top_carousel_title));
        View curation = rows(screen, 2).get(0);
        assertEquals("Picked for you", text(curation, R.id.nps_curation_tv_title));
        // The curated (0, 1) and carousel (2 to 5) campaigns are not repeated in the tab's list.
        View first = rows(screen, 5).get(0);
        // The first tab row is all-6, whose icon request is checked below.
        assertEquals("Pet Story 7", text(first, R.id.nps_offerwall_v2_tv_campaign_title));
        // The action text is shown with non-breaking spaces in place of ordinary ones.
        assertEquals("Install\u00A0and\u00A0open", text(first, R.id.nps_offerwall_v2_tv_campaign_action_desc));
        assertEquals("2,300 Gold", text(first, R.id.nps_offerwall_v2_tv_campaign_reward));
        // A BitmapDrawable appears only after the icon has been downloaded and set, so the wait
        // covers image loading.
        await(() -> ((ImageView) rows(screen, 5).get(0).findViewById(R.id.nps_offerwall_v2_iv_campaign_img)).getDrawable() instanceof BitmapDrawable);
        assertTrue(AdServer.received("/img/icon-all-6").size() > 0);

        save(screen, "offerwall-list");
        // Destroying the screen reports the close, so the events hold exactly one opened and one
        // closed.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("opened OW", "closed OW"), events);
    }

    @Test
    public void aRowReboundWithoutAnImageKeepsThePlaceholder() throws Exception {
        initialize();
        AdiscopeOfferwallActivity screen = show("OW").get();
        // The first campaign row's image view, reused as the target of the two loads below.
        RoundedImageView image = rows(screen, 5).get(0).findViewById(R.id.nps_offerwall_v2_iv_campaign_img);
        // The row's image is still loading when the row is bound to a campaign without one.
        String url = AdServer.start() + "/img/icon-rebound";
        ImageLoader.INSTANCE.loadInto(image, url, R.drawable.nps_thumb_null_60, ImageType.LIST_ICON);
        // The null load comes right after the first one, while that download may still be running.
        ImageLoader.INSTANCE.loadInto(image, null, R.drawable.nps_thumb_null_60, ImageType.LIST_ICON);
        // Waits until AdServer has served the first image and the job tag is cleared; the view
        // must still hold the placeholder, not the downloaded bitmap.
        await(() -> !AdServer.received("/img/icon-rebound").isEmpty() && image.getTag(R.id.nps_offerwall_image_job_tag) == null);
        assertFalse(image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aShowFailsWithTheErrorOfItsCause() throws Exception {
        // Before initialize the show is refused with false, and NOT_INITIALIZED is posted, hence
        // the idle before initialize.
        assertFalse(offerwall.show(host, "OW", new String[0]));
        ShadowLooper.idleMainLooper();
        initialize();
        // Three failing shows in turn: an inactive unit gives SERVER_SETTING_ERROR, a CHILD user
        // GOOGLE_FAMILY_ERROR, and an unknown unit INTERNAL_ERROR. Each is awaited by event count,
        // and each failure frees the one-show slot for the next.
        AdServer.OFFERWALL_UNITS.get("OW").put("active", false);
        offerwall.show(host, "OW", new String[0]);
        await(() -> events.size() == 2);
        AdServer.OFFERWALL_UNITS.get("OW").put("active", true);
        CoreManager.getInstance().setUserType("user-1", AdiscopeUserType.CHILD);
        offerwall.show(host, "OW", new String[0]);
        await(() -> events.size() == 3);
        CoreManager.getInstance().setUserType("user-1", AdiscopeUserType.ADULT);
        offerwall.show(host, "NONE", new String[0]);
        await(() -> events.size() == 4);
        assertEquals(List.of("failed OW " + AdiscopeError.NOT_INITIALIZED.getCode(),
                "failed OW " + AdiscopeError.SERVER_SETTING_ERROR.getCode(),
                "failed OW " + AdiscopeError.GOOGLE_FAMILY_ERROR.getCode(),
                "failed NONE " + AdiscopeError.INTERNAL_ERROR.getCode()), events);
        // No exclude types (null) excludes nothing.
        assertTrue(offerwall.show(host, "OW", null));
        await(() -> events.size() == 5);
        assertEquals("opened OW", events.get(4));
    }

    @Test
    public void tabsSortingSheetAndPaging() throws Exception {
        initialize();
        AdiscopeOfferwallActivity screen = show("OW").get();
        TabLayout tabs = (TabLayout) rows(screen, 3).get(0);
        // Selecting the second tab requests the game tab, whose name reaches AdServer as the
        // tabName path variable.
        tabs.getTabAt(1).select();
        await(() -> firstTitle(screen).equals("Puzzle Land 1"));
        assertEquals("game", AdServer.received("/v2/offerwall/OW/tab/game").get(0).vars.get("tabName"));
        tabs.getTabAt(2).select();
        // The third tab has no campaigns and shows the empty row, view type 7.
        await(() -> !rows(screen, 7).isEmpty());
        assertEquals("No campaigns yet", text(rows(screen, 7).get(0), R.id.nps_offerwall_empty_list_title));
        ((TabLayout) rows(screen, 3).get(0)).getTabAt(0).select();
        await(() -> firstTitle(screen).equals("Pet Story 7"));

        // Opens the sorting sheet; its second item is Highest reward.
        rows(screen, 4).get(0).findViewById(R.id.nps_btn_sorting_option).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        await(() -> firstTitle(screen).equals("Puzzle Land 28"));
        assertEquals("5,000 Gold", text(rows(screen, 5).get(0), R.id.nps_offerwall_v2_tv_campaign_reward));
        assertEquals("Highest reward", text(rows(screen, 4).get(0), R.id.nps_btn_sorting_option));
        // The item count before paging, headers included, so that the pages added can be counted
        // exactly.
        int shown = list(screen).getAdapter().getItemCount();

        // Paging: a refused page shows the toast once, then the pages follow until a short one.
        String path = "/v2/offerwall/OW/tab/all";
        AdServer.REFUSING.add(path);
        int requests = AdServer.received(path).size();
        scrollToEnd(screen);
        // The first refused page shows one toast and adds no rows.
        await(() -> ShadowToast.shownToastCount() == 1 && list(screen).getAdapter().getItemCount() == shown);
        scrollToEnd(screen);
        // The second scroll sends another request, which is refused too, yet the toast count stays
        // at 1, as asserted below.
        await(() -> AdServer.received(path).size() > requests + 1 && list(screen).getAdapter().getItemCount() == shown);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("More campaigns could not be loaded.", ShadowToast.getTextOfLatestToast());
        AdServer.REFUSING.clear();
        scrollToEnd(screen);
        // With paging allowed again, a full page of 20 is added.
        await(() -> list(screen).getAdapter().getItemCount() == shown + 20);
        scrollToEnd(screen);
        // A page of 5 follows. It is shorter than the size of 20, which ends the paging.
        await(() -> list(screen).getAdapter().getItemCount() == shown + 25);
        List<AdServer.Request> sent = AdServer.received(path);
        AdServer.Request last = sent.get(sent.size() - 1);
        // The last request asked for page 2 of size 20 in highReward order.
        assertEquals(List.of("highReward", "2", "20"), List.of(last.field("sort"), last.field("page"), last.field("size")));
        scrollToEnd(screen);
        ShadowLooper.idleMainLooper();
        // After the short page, a further scroll sends no request.
        assertEquals(sent.size(), AdServer.received(path).size());
    }

    @Test
    public void visibleRowsAndCarouselPagesAreRecordedUnderTheirKeys() throws Exception {
        initialize();
        AdiscopeOfferwallActivity screen = show("OW").get();
        SharedPreferences prefs = screen.getSharedPreferences("adiscope", Context.MODE_PRIVATE);
        // Keys in the offerwall2AdImp set join a section (top, tabC, tabL), the tab, the sort, two
        // numbers and the campaign key with "|"; a long stored under each key counts how often it
        // was seen.
        await(() -> prefs.getStringSet("offerwall2AdImp", Set.of()).contains("tabL|all|recommend|1|1|all-6"));
        Set<String> keys = prefs.getStringSet("offerwall2AdImp", Set.of());
        assertTrue(keys.toString(), keys.containsAll(List.of("top|all|recommend|1|3|all-2",
                "tabC|all|recommend|1|1|all-0", "tabC|all|recommend|2|2|all-1", "tabL|all|recommend|2|2|all-7")));
        assertEquals(1, prefs.getLong("tabL|all|recommend|1|1|all-6", 0));

        // The carousel loops over its four campaigns; a swipe records the page shown.
        ViewPager2 pager = rows(screen, 0).get(0).findViewById(R.id.nps_top_carousel_vp);
        // The carousel reports Integer.MAX_VALUE items to loop; its current item modulo its 4
        // campaigns is 0, so it opens on the first campaign.
        assertEquals(Integer.MAX_VALUE, pager.getAdapter().getItemCount());
        assertEquals(0, pager.getCurrentItem() % 4);
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        // Advancing the clock by a second lets the smooth page change settle before the record is
        // awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> prefs.getStringSet("offerwall2AdImp", Set.of()).contains("top|all|recommend|2|1|all-3"));
        assertEquals("Book Club 4", text(((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(
                pager.getCurrentItem()).itemView, R.id.nps_top_carousel_tv_campaign_title));

        // Rows scrolled out and back in are counted again.
        RecyclerView rv = list(screen);
        // Scrolling the first row out of view and back in records it a second time, so its count
        // goes from 1 to 2.
        rv.scrollBy(0, 3000);
        rv.scrollBy(0, -3000);
        ShadowLooper.idleMainLooper();
        assertEquals(2, prefs.getLong("tabL|all|recommend|1|1|all-6", 0));
    }

    @Test
    public void theViewModelKeepsPagesPerTabAndSortOrder() throws Exception {
        initialize();
        // A view model built without a screen; results takes every emission of its four LiveData
        // in the order they arrive.
        OfferwallViewModel vm = new OfferwallViewModel();
        List<Object> results = new ArrayList<>();
        vm.getTabItems().observeForever(results::add);
        vm.getCampaignList().observeForever(results::add);
        vm.getPagingResult().observeForever(results::add);
        vm.getRefreshTrigger().observeForever(results::add);
        String path = "/v2/offerwall/OW/tab/all";
        int sent = AdServer.received(path).size();

        vm.loadCampaigns("OW", "all", SortingOption.LOW_REWARD, null, false);
        // The loading flag is set as soon as the call returns and cleared once the first page
        // arrives.
        assertTrue(vm.isDataLoading("all", SortingOption.LOW_REWARD));
        await(() -> results.size() == 1);
        assertFalse(vm.isDataLoading("all", SortingOption.LOW_REWARD));
        assertEquals(List.of("all-0", "all-1"), keys(vm.getTabCampaigns("all")));
        // Two fetches, each adding one emission; after the second, paging has ended.
        for (int page = 1; page <= 2; page++) {
            assertFalse(vm.isEnded());
            vm.fetchCampaigns("OW", "all", SortingOption.LOW_REWARD, true);
            int n = page + 1;
            await(() -> results.size() == n);
        }
        assertTrue(vm.isEnded());
        List<CampaignItem> low = vm.getSortedCampaigns("all", SortingOption.LOW_REWARD);
        // All 45 campaigns are loaded in this order, and the loop checks they ascend by reward.
        assertEquals(45, low.size());
        for (int i = 1; i < low.size(); i++) {
            assertTrue(low.get(i - 1).getRewardAmount() <= low.get(i).getRewardAmount());
        }
        // Emission 2 is the second fetch, whose page held 5 campaigns, the remainder of the 45.
        assertEquals(5, ((Pair<?, List<?>>) ((OfferwallResult.Success<?>) results.get(2)).getData()).getSecond().size());

        // Another order loads from its first page; an order already loaded is shown from memory.
        vm.fetchCampaigns("OW", "all", SortingOption.LATEST, false);
        await(() -> results.size() == 4);
        assertFalse(vm.isEnded());
        assertEquals("all-25", vm.getSortedCampaigns("all", SortingOption.LATEST).get(0).getCampaignKey());
        vm.fetchCampaigns("OW", "all", SortingOption.LOW_REWARD, false);
        ShadowLooper.idleMainLooper();
        // LOW_REWARD is already in memory, so it emits TRUE on the refresh trigger with no
        // request: the 4 requests are the load, the two fetches and the LATEST page.
        assertEquals(Boolean.TRUE, results.get(4));
        assertEquals(sent + 4, AdServer.received(path).size());

        // A reload of the tab forgets its orders; a refused page is a failure of the paging.
        vm.loadCampaigns("OW", "all", SortingOption.RECOMMENDED, "all-9", false);
        await(() -> results.size() == 6);
        assertEquals("all-9", AdServer.received(path).get(sent + 4).field("itemKey"));
        AdServer.REFUSING.add(path);
        vm.fetchCampaigns("OW", "all", SortingOption.RECOMMENDED, true);
        await(() -> results.size() == 7);
        // With the path refused, the paging fetch emits a Failure; RECOMMENDED keeps its 20
        // campaigns, while LOW_REWARD was forgotten by the reload.
        assertTrue(results.get(6) instanceof OfferwallResult.Failure);
        assertEquals(20, vm.getSortedCampaigns("all", SortingOption.RECOMMENDED).size());
        assertTrue(vm.getSortedCampaigns("all", SortingOption.LOW_REWARD).isEmpty());
    }

    static List<String> keys(List<CampaignItem> items) {
        List<String> keys = new ArrayList<>();
        items.forEach(c -> keys.add(c.getCampaignKey()));
        return keys;
    }

    @Test
    public void aBigBannerCarouselPeeksAndNumbersItsPages() throws Exception {
        // Unit OW2 with 8 campaigns in the BIG_BANNER layout, shown as view type 1.
        AdServer.offerwallSample("OW2", 8, "BIG_BANNER");
        initialize();
        AdiscopeOfferwallActivity screen = show("OW2").get();
        View row = rows(screen, 1).get(0);
        ViewPager2 pager = row.findViewById(R.id.nps_top_carousel_vp);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // The 280dp page is centred: the rest of the 360dp width is split on its sides.
        assertEquals(40 * screen.getResources().getDisplayMetrics().density, pages.getPaddingLeft(), 1);
        View page = pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
        assertEquals("Star Racer 3", text(page, R.id.nps_top_carousel_tv_campaign_title));
        // The page numbers its position among the carousel's 4 campaigns.
        assertEquals("1 / 4", text(page, R.id.nps_top_carousel_tv_pagination));
        // Two campaigns are left after the curation and the carousel: too few for the sorting header.
        assertTrue(rows(screen, 4).isEmpty());
    }

    static String firstTitle(Activity screen) {
        List<View> campaigns = rows(screen, 5);
        // An empty string when no campaign row is on screen lets await compare titles while the
        // list reloads.
        return campaigns.isEmpty() ? "" : text(campaigns.get(0), R.id.nps_offerwall_v2_tv_campaign_title);
    }

    static void scrollToEnd(Activity screen) {
        RecyclerView rv = list(screen);
        // Stepping back 200 px before the smooth scroll makes a real scroll happen even when the
        // list already sits at its end, which repeated calls need.
        rv.scrollBy(0, -200);
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        // At least 3 clock steps of 50 ms, then more until the scroll is idle, up to 200 steps.
        for (int i = 0; i < 200 && (i < 3 || rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A bitmap the size of the whole window; NATIVE graphics mode makes draw render real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes into the target directory, which has to exist already.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
