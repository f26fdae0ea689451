/*
 * Runs the dashboard, profile, contact, friend and invitation features under Robolectric against
 * the in-process PlatformServer. DeviceContacts serves the device's contacts from a static row
 * list, under the contacts authority. setUp clears that list and registers the provider for each
 * test, so rows never leak between tests. shown polls ShadowDialog for the newest dialog of a
 * type, and pick answers the activity a screen started for a result with a chosen URI. Callbacks
 * collect in results and are read by position through result, which waits until that many have
 * arrived.
 */
package com.brareno.member;

import static com.brareno.member.LoginScreens.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brareno.PPActivity;
import com.brareno.PPSdk;
import com.brareno.R;
import com.brareno.SdkTests;
import com.brareno.auth.PPAuth;
import com.brareno.base.PPBase;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPPermissionException;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.member.api.model.Contacts;
import com.brareno.member.dialog.PPFriendBlockDialog;
import com.brareno.member.dialog.PPProfileDialog;
import com.brareno.member.dialog.PPProfilePhoneDialog;
import com.brareno.member.fragment.login.PPLoginTransformFragment;
import com.brareno.member.fragment.login.PPUnregisterPmangFragment;
import com.brareno.member.internal.PPMemberImpl;
import com.brareno.member.util.PPContactPickerHelper;
import com.brareno.network.exception.PPApiException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPDashboardTest {
    /**
     * Shared by every call within a test; its indexes rise in the order the test triggers
     * callbacks.
     */
    private final List<Object> results = new ArrayList<>();
    private final PPAuth auth = PPAuth.Factory.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity host;

    /** The device's contacts provider: rows of name and number, ids from 1. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Each entry is {display name, number}; the list is static, so setUp empties it before
         * each test.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String last = uri.getLastPathSegment();
            for (int i = 0; i < rows.size(); i++) {
                // Example: with one row, a query for .../1 returns it, while .../9 returns an
                // empty cursor, which is the failing pick in pickerResultParsing.
                if (last.matches("\\d+") && Integer.parseInt(last) != i + 1) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // A name column gets the name and a number column gets the number; any other
                    // requested column, such as the id, gets the 1-based row position.
                    row[c] = Phone.DISPLAY_NAME.equals(projection[c]) ? rows.get(i)[0] : Phone.NUMBER.equals(projection[c]) ? rows.get(i)[1] : i + 1;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * These stubs make the provider read-only; nothing in these tests writes contacts through
         * it.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        host = LoginScreens.start();
        DeviceContacts.rows.clear();
        // Binds the provider to the contacts authority, so queries under Phone.CONTENT_URI are
        // answered from rows.
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** The last shown dialog of that type, once one shows. */
    private static <T extends Dialog> T shown(Class<T> type) throws InterruptedException {
        // The wait succeeds once any dialog of the type has been shown. The scan runs from the
        // newest entry back, so a later dialog of the same type wins over an earlier one.
        SdkTests.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(type::isInstance));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i))) {
                return type.cast(dialogs.get(i));
            }
        }
        // Reached only if no dialog of the type is in the shown list when it is read again after
        // the wait.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private Object result(int index) throws InterruptedException {
        SdkTests.waitFor(() -> results.size() > index);
        return results.get(index);
    }

    /** The screen's gallery or contact picker answers with the URI. */
    private static void pick(PPActivity screen, String action, Uri picked) {
        // Takes the next activity the screen started for a result, so each call answers one
        // launch, and it must follow the launch. It checks the action, then returns RESULT_OK with
        // the URI as data.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void dashboardOfAGuestShowsItsNumberAndLogsInThroughMerge() throws Exception {
        PlatformServer.Account guest = PlatformServer.account(null, null);
        // Unlike the uncertified guest in PPAccountTest, this guest already has a CI on record,
        // and logging in goes straight to the transform screen.
        PlatformServer.certs.put(guest.memberId, "CI-D1");
        PlatformServer.Account pmang = PlatformServer.account("dash@example.com", "gostop123");
        LoginScreens.loginAs(guest);

        PPSdk.Member().openDashboard(host, SdkTests.record(results));
        PPActivity dashboard = LoginScreens.open(host);
        SdkTests.waitFor(() -> visibility(dashboard, R.id.pp_tv_copyright) == View.VISIBLE);
        assertEquals(host.getString(R.string.pp_member_number), text(dashboard, R.id.pp_tv_id_guide));
        // A guest is shown by member number where a member would show its email.
        assertEquals(String.valueOf(guest.memberId), text(dashboard, R.id.pp_tv_id));
        assertEquals(PPBase.Factory.getInstance().getSdkVersion(), text(dashboard, R.id.pp_tv_version));
        assertEquals(PlatformServer.PUBLISHER.get("presentString"), text(dashboard, R.id.pp_tv_publisher));
        assertEquals(PlatformServer.PUBLISHER.get("copyRight"), text(dashboard, R.id.pp_tv_copyright));
        assertEquals(View.VISIBLE, visibility(dashboard, R.id.pp_tv_login_guide));
        assertEquals(View.GONE, visibility(dashboard, R.id.pp_btn_logout));

        // Log in: the guest merges into the pmang id; the caller hears "login".
        LoginScreens.click(dashboard, R.id.pp_btn_login);
        PPActivity transform = LoginScreens.open(dashboard);
        assertTrue(LoginScreens.top(transform) instanceof PPLoginTransformFragment);
        LoginScreens.submit(transform, "dash@example.com", "gostop123", null);
        LoginScreens.deliver(transform);
        // The transform screen's result goes back to the dashboard first, and the dashboard's
        // result then reaches the caller.
        LoginScreens.deliver(dashboard);
        assertEquals("login", result(0));
        assertEquals(pmang.memberId, auth.getLoginMember().getMemberId());
        assertTrue(guest.removed);
    }

    @Test
    public void dashboardOfAMemberChangesThePhoneDeletesAndFindsFriendsAndLogsOut() throws Exception {
        PlatformServer.Account me = PlatformServer.account("me@example.com", "gostop123");
        PlatformServer.Account friend = PlatformServer.account("friend@example.com", "gostop123");
        PlatformServer.phones.put(me.memberId, "01011112222");
        PlatformServer.phones.put(friend.memberId, "01033334444");
        PlatformServer.ppFriends.put(me.memberId, Set.of(friend.memberId));
        LoginScreens.loginAs(me);
        PPSdk.Member().openDashboard(host, SdkTests.record(results));
        PPActivity dashboard = LoginScreens.open(host);
        // The friend section becoming visible marks the dashboard as loaded for a member.
        SdkTests.waitFor(() -> visibility(dashboard, R.id.pp_ll_friend) == View.VISIBLE);
        assertEquals("me@example.com", text(dashboard, R.id.pp_tv_id));
        assertEquals("01011112222", text(dashboard, R.id.pp_tv_phone));
        assertEquals(View.VISIBLE, visibility(dashboard, R.id.pp_ll_group_game_delete));
        // The contacts-delete group stays hidden until contacts have been uploaded, as happens
        // later in this test.
        assertEquals(View.GONE, visibility(dashboard, R.id.pp_ll_group_contacts_delete));

        // The phone number: a code sent by SMS registers the new one.
        LoginScreens.click(dashboard, R.id.pp_ll_phone);
        PPProfilePhoneDialog phone = shown(PPProfilePhoneDialog.class);
        ((EditText) phone.findViewById(R.id.pp_edit_phone)).setText("010-5555-6666");
        phone.findViewById(R.id.pp_btn_send).performClick();
        SdkTests.waitFor(() -> phone.findViewById(R.id.pp_ll_code).getVisibility() == View.VISIBLE);
        ((EditText) phone.findViewById(R.id.pp_edit_code)).setText(PlatformServer.phoneCodes.get(me.memberId)[1]);
        phone.findViewById(R.id.pp_btn_confirm).performClick();
        SdkTests.waitFor(() -> !phone.isShowing());
        // The number was typed with dashes, but the dashboard and the server both hold it as
        // digits only.
        assertEquals("01055556666", text(dashboard, R.id.pp_tv_phone));
        assertEquals("01055556666", PlatformServer.phones.get(me.memberId));

        // Game friends, after a confirm.
        LoginScreens.click(dashboard, R.id.pp_btn_friends_game_delete);
        assertEquals(host.getString(R.string.pp_friends_game_delete_message), LoginScreens.dialog());
        LoginScreens.press(OK);
        SdkTests.waitFor(() -> visibility(dashboard, R.id.pp_ll_group_game_delete) == View.GONE);
        assertFalse(PlatformServer.ppFriends.containsKey(me.memberId));
        // The all-delete group is hidden as well once game friends are gone.
        assertEquals(View.GONE, visibility(dashboard, R.id.pp_ll_group_all_delete));

        // Contacts searched again with the picker: the friend's number is sent.
        DeviceContacts.rows.add(new String[]{"친구", "010-3333-4444"});
        LoginScreens.click(dashboard, R.id.pp_btn_friends_research);
        PPActivity picker = LoginScreens.open(dashboard);
        pick(picker, Intent.ACTION_PICK, ContentUris.withAppendedId(Phone.CONTENT_URI, 1));
        LoginScreens.deliver(picker);
        SdkTests.waitFor(() -> visibility(dashboard, R.id.pp_ll_group_contacts_delete) == View.VISIBLE);
        assertEquals(Set.of("01033334444"), PlatformServer.contacts.get(me.memberId));

        // Log out after the server's SSO check and a confirm naming the member.
        LoginScreens.click(dashboard, R.id.pp_btn_logout);
        // The confirm is formatted with "me", which matches the id's part before the @.
        assertEquals(host.getString(R.string.pp_dashboard_logout_confirm, "me"), LoginScreens.dialog());
        LoginScreens.press(OK);
        LoginScreens.deliver(dashboard);
        // Index 0, because the phone and friend actions in this test reported nothing through
        // results.
        assertEquals("logout", result(0));
        assertFalse(auth.isLogin());
    }

    @Test
    public void dashboardButtonsByMemberType() throws Exception {
        // An account signing in by kakao's SSO logs out elsewhere: no confirm. Closing tells nothing.
        PlatformServer.Account kakao = PlatformServer.account("kakao@example.com", "gostop123");
        // Marks the account as signing in through kakao, which changes the logout path checked
        // below.
        kakao.provider = "kakao";
        LoginScreens.loginAs(kakao);
        PPSdk.Member().openDashboard(host, SdkTests.record(results));
        PPActivity dashboard = LoginScreens.open(host);
        SdkTests.waitFor(() -> visibility(dashboard, R.id.pp_tv_copyright) == View.VISIBLE);
        assertEquals(View.GONE, visibility(dashboard, R.id.pp_btn_login));
        assertEquals(View.GONE, visibility(dashboard, R.id.pp_tv_login_guide));
        LoginScreens.click(dashboard, R.id.pp_btn_logout);
        Dialog loading = ShadowDialog.getLatestDialog();
        SdkTests.waitFor(() -> !loading.isShowing());
        // No confirm followed the loading dialog: it is still the latest dialog once it closes.
        assertEquals(loading, ShadowDialog.getLatestDialog());
        dashboard.getOnBackPressedDispatcher().onBackPressed();
        LoginScreens.deliver(dashboard);
        // Backing out of the dashboard sends null, and the SDK session stays logged in.
        assertNull(result(0));
        assertTrue(auth.isLogin());

        // Unregister, for guests and members alike: the unregister screen, then "logout".
        LoginScreens.loginAs(PlatformServer.account(null, null));
        PPSdk.Member().openDashboard(host, SdkTests.record(results));
        PPActivity guestDashboard = LoginScreens.open(host);
        assertEquals(View.VISIBLE, visibility(guestDashboard, R.id.pp_btn_login));
        LoginScreens.click(guestDashboard, R.id.pp_btn_unregister);
        PPActivity unregister = LoginScreens.open(guestDashboard);
        assertTrue(LoginScreens.top(unregister) instanceof PPUnregisterPmangFragment);
        LoginScreens.click(unregister, R.id.pp_btn_unregister);
        // The confirm's text isn't checked here; it only has to appear before it is dismissed.
        LoginScreens.dialog();
        LoginScreens.press(OK);
        LoginScreens.deliver(unregister);
        LoginScreens.deliver(guestDashboard);
        // Index 1 follows the kakao dashboard's null result.
        assertEquals("logout", result(1));
        assertFalse(auth.isLogin());
    }

    @Test
    public void editsAndReadsTheProfileAndItsImage() throws Exception {
        PlatformServer.Account me = PlatformServer.account("profile@example.com", "gostop123");
        LoginScreens.loginAs(me);
        // openProfile returns true for a type it has an editor for, and the callback gets a
        // one-entry map of the type and its new value.
        assertTrue(PPSdk.Member().openProfile(host, "nickname", SdkTests.record(results)));
        PPProfileDialog nickname = shown(PPProfileDialog.class);
        ((EditText) nickname.findViewById(R.id.pp_edit_nickname)).setText("고스톱왕");
        nickname.findViewById(R.id.pp_btn_confirm).performClick();
        assertEquals(Map.of("nickname", "고스톱왕"), result(0));
        assertTrue(PPSdk.Member().openProfile(host, "gender", SdkTests.record(results)));
        // Choosing female is reported as "F".
        shown(PPProfileDialog.class).findViewById(R.id.pp_ll_female).performClick();
        assertEquals(Map.of("gender", "F"), result(1));
        assertTrue(PPSdk.Member().getProfile("nickname", SdkTests.record(results)));
        assertEquals(Map.of("nickname", "고스톱왕"), result(2));
        // A type the profile has no editor for is refused.
        assertFalse(PPSdk.Member().openProfile(host, "area", SdkTests.record(results)));
        assertFalse(PPSdk.Member().getProfile("area", SdkTests.record(results)));

        // The image: without the permission the game's message, else one from the gallery.
        PPSdk.Member().openProfileImage(host, false, "사진 권한이 필요합니다.", SdkTests.record(results));
        assertEquals("사진 권한이 필요합니다.", LoginScreens.dialog());
        LoginScreens.press(OK);
        assertTrue(result(3) instanceof PPPermissionException);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Registers the bytes the content resolver returns for the picked URI, so the image upload
        // has data to read.
        shadowOf(app.getContentResolver()).registerInputStream(photo,
                new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0}));
        PPSdk.Member().openProfileImage(host, true, "", SdkTests.record(results));
        PPActivity gallery = LoginScreens.open(host);
        pick(gallery, Intent.ACTION_PICK, photo);
        LoginScreens.deliver(gallery);
        String url = (String) result(4);
        // The server stores the image under the member's id with a .png name.
        assertTrue(url, url.endsWith("/profile_image/" + me.memberId + ".png"));

        PPSdk.Member().getProfile(SdkTests.record(results));
        // Round-trips the result through Gson into a Map, so its fields can be read without
        // depending on the result's class.
        Map<?, ?> all = PPGsonManager.getInstance().fromJson(PPGsonManager.getInstance().toJson(result(5)), Map.class);
        assertEquals("고스톱왕", all.get("nickname"));
        assertEquals("F", all.get("gender"));
        assertEquals(url, all.get("profileImgUrl"));
    }

    @Test
    public void exportsAPickedContactAndChecksTheDevicesContacts() throws Exception {
        PlatformServer.Account me = PlatformServer.account("contacts@example.com", "gostop123");
        LoginScreens.loginAs(me);
        // With this permission and a line-1 number, exporting contacts also registers the device's
        // own number, stored digits only.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("010-1212-3434");
        DeviceContacts.rows.add(new String[]{"고모", "010-9999-0000"});

        PPSdk.Member().exportContacts(host, SdkTests.record(results));
        PPActivity picker = LoginScreens.open(host);
        pick(picker, Intent.ACTION_PICK, ContentUris.withAppendedId(Phone.CONTENT_URI, 1));
        LoginScreens.deliver(picker);
        // The callback reports 1L after the single picked contact is sent.
        assertEquals(1L, result(0));
        assertEquals(Set.of("01099990000"), PlatformServer.contacts.get(me.memberId));
        assertEquals("01012123434", PlatformServer.phones.get(me.memberId));

        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        PPSdk.Member().checkDeviceContact(host, SdkTests.record(results));
        // With READ_CONTACTS denied, the check fails with a PPPermissionException.
        assertTrue(result(1) instanceof PPPermissionException);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PPSdk.Member().checkDeviceContact(host, SdkTests.record(results));
        // Once granted, the check answers true while the provider has rows, and false after they
        // are cleared.
        assertEquals(true, result(2));
        DeviceContacts.rows.clear();
        PPSdk.Member().checkDeviceContact(host, SdkTests.record(results));
        assertEquals(false, result(3));
    }

    @Test
    public void pickerResultParsing() throws Exception {
        Intent picker = PPContactPickerHelper.createPickerIntent();
        assertEquals(Phone.CONTENT_URI, picker.getData());
        // The picker asks for phone rows one at a time; multiple selection is not requested.
        assertFalse(picker.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        DeviceContacts.rows.add(new String[]{"삼촌", "010-4444-5555"});
        Intent none = new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 9));
        Intent clipOnly = new Intent();
        clipOnly.setClipData(android.content.ClipData.newRawUri("", ContentUris.withAppendedId(Phone.CONTENT_URI, 1)));
        // The cases, in order: a cancelled result, OK without an intent, OK with an id the
        // provider lacks, OK carrying only clip data, and OK with row 1.
        Object[][] cases = {{Activity.RESULT_CANCELED, new Intent().setData(Phone.CONTENT_URI)}, {Activity.RESULT_OK, null},
                {Activity.RESULT_OK, none}, {Activity.RESULT_OK, clipOnly},
                {Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 1))}};
        for (Object[] c : cases) {
            PPContactPickerHelper.handlePickerResult(host, (int) c[0], (Intent) c[1], SdkTests.record(results));
        }
        // Backing out cancels; nothing picked (below Android 17 only the single URI counts) fails.
        assertTrue(results.get(0) instanceof PPCancelException);
        assertTrue(results.get(1) instanceof PPCancelException);
        for (int i = 2; i <= 3; i++) {
            assertFalse(results.get(i) instanceof PPCancelException);
            assertEquals(-1, ((PPException) results.get(i)).getCode());
        }
        // Only the last case yields Contacts; the JSON keeps the number with its dashes, as the
        // provider returned it.
        Contacts contacts = (Contacts) results.get(4);
        String json = PPGsonManager.getInstance().toJson(contacts);
        assertTrue(json, json.contains("\"friend\":[{\"name\":\"삼촌\",\"phoneNumber\":\"010-4444-5555\""));
        // The country code is compared with what PPDeviceUtil reports for the host, so the test
        // doesn't depend on the device's locale.
        assertTrue(json, json.contains("\"countryIso\":\"" + com.brareno.device.util.PPDeviceUtil.getCountryISO(host) + "\""));
    }

    @Test
    public void blocksAFriendAndSendsAndSharesInvitations() throws Exception {
        PlatformServer.Account me = PlatformServer.account("inviter@example.com", "gostop123");
        PlatformServer.Account friend = PlatformServer.account("buddy@example.com", "gostop123");
        PlatformServer.ppFriends.put(me.memberId, Set.of(friend.memberId));
        LoginScreens.loginAs(me);
        PPSdk.Member().blockFriend(host, SdkTests.record(results));
        PPFriendBlockDialog friends = shown(PPFriendBlockDialog.class);
        GridView grid = friends.findViewById(R.id.pp_gridview);
        // The grid is filled asynchronously, so the test waits for the single friend before
        // building its row view.
        SdkTests.waitFor(() -> grid.getAdapter().getCount() == 1);
        View row = grid.getAdapter().getView(0, null, grid);
        // The friend is titled by the part of its id before the @.
        assertEquals("buddy", ((TextView) row.findViewById(R.id.pp_tv_title)).getText().toString());
        // Tapping the friend's image blocks it on the server.
        row.findViewById(R.id.pp_image).performClick();
        SdkTests.waitFor(() -> PlatformServer.blocks.containsKey(me.memberId));
        assertEquals(Set.of(friend.memberId), PlatformServer.blocks.get(me.memberId));
        friends.findViewById(R.id.pp_btn_close).performClick();
        // Closing the block dialog reports null.
        assertNull(result(0));

        // By SMS to the number, with the member's invitation link.
        PPSdk.Member().sendInvitation(host, "01077778888", "srl-1", "reward-1", false, SdkTests.record(results));
        assertNull(result(1));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("01077778888", sms.getDestinationAddress());
        // The SMS goes to the given number and ends with an invite link carrying the inviter's
        // member id.
        assertTrue(sms.getText(), sms.getText().endsWith("/page/invite?inviter=" + me.memberId));
        // The server's newest invitation record carries the given reward id.
        assertEquals("reward-1", PlatformServer.invitations.get(PlatformServer.invitations.size() - 1).get("reward_id"));

        // Shared through an app the user picks.
        PPSdk.Member().shareInvitation(host, true, SdkTests.record(results));
        assertNull(result(2));
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The shared text equals the SMS text, so both paths send the same invitation link.
        assertEquals(sms.getText(), send.getStringExtra(Intent.EXTRA_TEXT));
        // For this share call, the newest invitation record has review_yn set to Y.
        assertEquals("Y", PlatformServer.invitations.get(PlatformServer.invitations.size() - 1).get("review_yn"));
    }

    @Test
    public void unregistersAGuestOnly() throws Exception {
        PlatformServer.Account member = PlatformServer.account("keep@example.com", "gostop123");
        LoginScreens.loginAs(member);
        PPSdk.Member().unregisterAnonymous(host, SdkTests.record(results));
        // A non-guest is refused with result code "10002", and its account stays in place.
        assertEquals("10002", ((PPApiException) result(0)).getResultCode());
        assertFalse(member.removed);

        PlatformServer.Account guest = PlatformServer.account(null, null);
        LoginScreens.loginAs(guest);
        PPSdk.Member().unregisterAnonymous(host, SdkTests.record(results));
        assertEquals(true, result(1));
        assertTrue(guest.removed);
        assertFalse(auth.isLogin());

        // An unregistered account may still withdraw it (the SNS login's path), after a confirm.
        PlatformServer.secureTokens.put("secure-1", guest.memberId);
        ((PPMemberImpl) PPSdk.Member()).unregisterConfirm(host, "secure-1", SdkTests.record(results));
        LoginScreens.dialog();
        LoginScreens.press(OK);
        assertEquals(true, result(2));
        // Confirming reverses the removal: the callback gets true, and the account's removed flag
        // is false again.
        assertFalse(guest.removed);
    }
}
