/*
 * Drives the payment module end to end under Robolectric and plays each screen the SDK opens by
 * hand, building it from the intent its parent started. Each test starts the SDK, logs in MEMBER,
 * gives that member a certification entry on PlatformServer and clears their payment total.
 * InAppBillingService.paid decides whether the store screen reports success, and
 * InAppBillingService.held keeps the purchases the store still holds; both are static, so tearDown
 * resets them along with the retry listener. Results and failures reach the shared results list
 * through SdkTests.record and are taken off its front in order, so each step must consume what it
 * produced before the next step waits.
 */
package com.brareno.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.brareno.PPActivity;
import com.brareno.PPSdk;
import com.brareno.PPSingleTaskActivity;
import com.brareno.SdkTests;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.util.PPUriUtil;
import com.brareno.payment.api.model.GoogleIAPResult;
import com.brareno.payment.exception.PPPaymentException;
import com.brareno.payment.google.PPPaymentGoogle;
import com.brareno.payment.google.util.IabHelper;
import com.brareno.payment.google.util.IabResult;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.callback.PPPayPossibleCallback;
import com.brareno.ui.R;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPPaymentTest {
    /**
     * Key for the login, the certification entry and the payment total; one test logs in MEMBER +
     * 1 to act as a different member.
     */
    private static final long MEMBER = 5001;
    /**
     * Filled in arrival order by SdkTests.record callbacks, and helpers remove index 0, so an
     * entry left unread here would be picked up by the next assertion.
     */
    private final List<Object> results = new ArrayList<>();
    private Context app;
    private Activity host;
    /**
     * Kept for its access token, which the certification page request needs.
     */
    private LoginResult login;

    @Before
    public void setUp() {
        app = SdkTests.start();
        login = SdkTests.login(MEMBER);
        // Without this entry the purchase asks for certification first, as payLimitBranches shows
        // by removing it.
        PlatformServer.certs.put(MEMBER, "CI-" + MEMBER);
        // Clears the total so the first-pay check and the 1_100 totals start with no entry for
        // this member.
        PlatformServer.payments.remove(MEMBER);
        // A plain activity acts as the host, so every screen the SDK opens is recorded in the
        // host's shadow rather than launched.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // These fields outlive the test: a paid flag or a held purchase left here would make the
        // next test's store succeed or its retry return items.
        InAppBillingService.paid = false;
        InAppBillingService.held.clear();
        PPSdk.setOnRetryPurchaseListener(null);
    }

    /**
     * Runs the purchase screen the SDK opened on the host: the store's screen opened from it closes
     * with its outcome, which goes back to the SDK's screen and from there to the host.
     */
    private void purchaseScreen() throws InterruptedException {
        // The start may be recorded after purchase() returns, so poll until the host's shadow has
        // it.
        SdkTests.waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PPActivity.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the screen is built
        // from the recorded intent.
        PPActivity screen = Robolectric.buildActivity(PPActivity.class, started.intent).setup().get();
        // The screen starts the store through an IntentSender; that request's code is read again
        // below to address onActivityResult.
        SdkTests.waitFor(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
        Intent storeIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The store activity finishes during its own setup, leaving its result code and intent on
        // its shadow.
        Activity store = Robolectric.buildActivity(InAppBillingService.PurchaseActivity.class, storeIntent).setup().get();
        assertTrue(store.isFinishing());
        // onActivityResult is protected on Activity, hence the reflective call; it hands the
        // store's outcome to the screen, which must then finish with its own result.
        ReflectionHelpers.callInstanceMethod(screen, "onActivityResult",
                ClassParameter.from(int.class, shadowOf(screen).getLastIntentSenderRequest().requestCode),
                ClassParameter.from(int.class, shadowOf(store).getResultCode()),
                ClassParameter.from(Intent.class, shadowOf(store).getResultIntent()));
        assertTrue(screen.isFinishing());
        // The screen's result goes to PPCallbackManager under the host's request code, as the
        // host's own onActivityResult would pass it.
        PPCallbackManager.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The error dialog showing now: its message; closing it hands the failure on. */
    private String closeDialog() throws InterruptedException {
        // isShowing is required as well, so a dialog that exists but is not yet shown is not read.
        SdkTests.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, which is what delivers the
        // failure to the callback.
        shadowOf(Looper.getMainLooper()).idle();
        // Without the reset the next call would find this dialog again instead of waiting for a
        // new one.
        ShadowAlertDialog.reset();
        return message;
    }

    /**
     * Buys inappId as a paid purchase with the payload "user-" + inappId and returns the verified
     * result; paid stays set until tearDown, so later purchases in the same test are paid too.
     */
    private GoogleIAPResult buyPaid(String inappId) throws InterruptedException {
        InAppBillingService.paid = true;
        PPPayment.purchase(host, inappId, false, "user-" + inappId, SdkTests.record(results));
        purchaseScreen();
        SdkTests.waitFor(() -> !results.isEmpty());
        return (GoogleIAPResult) results.remove(0);
    }

    /**
     * Returns the list the SDK hands to the callback; an empty list means nothing is left to
     * retry.
     */
    private List<?> retry() throws InterruptedException {
        PPSdk.Purchase().retryUnfinishedPurchase(host, SdkTests.record(results));
        SdkTests.waitFor(() -> !results.isEmpty());
        return (List<?>) results.remove(0);
    }

    @Test
    public void unpaidPurchaseFailsWithTheStoreErrorAndShowsTheDialog() throws Exception {
        // With paid left false, the store screen reports a failure.
        PPPayment.purchase(host, "gold_100", false, "user-1", SdkTests.record(results));
        purchaseScreen();

        assertEquals(app.getString(R.string.pp_pay_error_google_error), closeDialog());
        // The failure reaches the callback only once the dialog is closed, so it is read after
        // closeDialog.
        PPPaymentException e = (PPPaymentException) results.remove(0);
        assertEquals("20012", e.getResultCode());
        assertEquals(List.of(), retry());
        assertFalse(PlatformServer.payments.containsKey(MEMBER));
    }

    @Test
    public void paidPurchaseIsVerifiedWithTheServer() throws Exception {
        GoogleIAPResult result = buyPaid("gold_100");

        assertTrue(result.getResult());
        assertEquals("gold_100", result.getProductId());
        assertEquals("CONSUMABLE", result.getProductType());
        assertEquals("user-gold_100", result.getUserPayload());
        // One gold_100 purchase leaves 1_100 as the member's payment total.
        assertEquals(1_100L, (long) PlatformServer.payments.get(MEMBER));
    }

    @Test
    public void retryHandsBackUnfinishedPurchasesToCallerAndListener() throws Exception {
        GoogleIAPResult bought = buyPaid("gold_100");
        List<List<IAPResult>> heard = new ArrayList<>();
        // Set after buyPaid, so the listener hears only the retry.
        PPSdk.setOnRetryPurchaseListener(new PPCallback<List<IAPResult>>() {
            @Override
            public void onSuccess(List<IAPResult> result) {
                heard.add(result);
            }
        });

        List<?> retried = retry();
        assertEquals(1, retried.size());
        assertEquals(bought.getPayId(), ((GoogleIAPResult) retried.get(0)).getPayId());
        // The listener gets the same list as the caller, exactly once.
        assertEquals(List.of(retried), heard);
        // Verified once: the retry is not paid again.
        assertEquals(1_100L, (long) PlatformServer.payments.get(MEMBER));
    }

    @Test
    public void finishTellsTheServerAndConsumesOnce() throws Exception {
        GoogleIAPResult bought = buyPaid("gold_100");

        // Finishing consumes the held purchase, so the retry that follows finds nothing.
        PPPaymentGoogle.finishPurchase(app, bought.getPayId(), SdkTests.record(results));
        SdkTests.waitFor(() -> !results.isEmpty());
        assertEquals(true, results.remove(0));
        assertEquals(List.of(), retry());

        // A second finish of the same pay id is refused with 20002; it is read without waiting, so
        // this failure must arrive before finishPurchase returns.
        PPPaymentGoogle.finishPurchase(app, bought.getPayId(), SdkTests.record(results));
        assertEquals("20002", ((PPPaymentException) results.get(0)).getResultCode());
    }

    @Test
    public void payLimitBranches() throws Exception {
        // Over the month's limit.
        PPPayment.purchase(host, "gold_max", false, null, SdkTests.record(results));
        // No purchase screen is driven here: the limit check fails before one is needed and the
        // dialog comes straight up.
        assertEquals(app.getString(R.string.pp_pay_error_limit_exceed), closeDialog());
        assertEquals("20015", ((PPPaymentException) results.remove(0)).getResultCode());

        // A first-pay item for a member who paid before.
        PlatformServer.payments.put(MEMBER, 1_100L);
        // With a total already on record, first_pack bought with the first-pay flag set is refused
        // with 20023.
        PPPayment.purchase(host, "first_pack", true, null, SdkTests.record(results));
        assertEquals(app.getString(R.string.pp_pay_error_not_first), closeDialog());
        assertEquals("20023", ((PPPaymentException) results.remove(0)).getResultCode());

        // Certification first: the certification screen opens, and after it the limit is asked again.
        PlatformServer.certs.remove(MEMBER);
        PPPayment.purchase(host, "gold_100", false, null, SdkTests.record(results));
        // The certification screen is started from the host, not from a purchase screen.
        SdkTests.waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult cert = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PPSingleTaskActivity.class.getName(), cert.intent.getComponent().getClassName());
        Activity certScreen = Robolectric.buildActivity(PPSingleTaskActivity.class, cert.intent).setup().get();
        // Idle so the screen's setup work posted to the main looper has run before its page is
        // followed.
        shadowOf(Looper.getMainLooper()).idle();
        // Fetches the first certification step page with the login's token, then follows the link
        // with that label on the certification screen.
        String page = SdkTests.fetch(PPUriUtil.makeApiUrl("/auth/adult_auth_step0"),
                "access_token=" + login.getAccessToken());
        SdkTests.follow(certScreen, SdkTests.link(page, "휴대폰 인증"));
        // Handing the screen's result back resumes the purchase: the store screen opens next and,
        // unpaid, ends in 20012.
        PPCallbackManager.onActivityResult(cert.requestCode, shadowOf(certScreen).getResultCode(), shadowOf(certScreen).getResultIntent());
        purchaseScreen();
        closeDialog();
        assertEquals("20012", ((PPPaymentException) results.remove(0)).getResultCode());
    }

    @Test
    public void verifyDropsCancelledFinishedSubscriptionsAndOthersPurchases() throws Exception {
        // Three paid purchases: the subscription is finished, so retry leaves it out, and the
        // first one's order is then marked cancelled on the server, so retry drops it too.
        GoogleIAPResult refunded = buyPaid("gold_100");
        GoogleIAPResult subscription = buyPaid("vip_month");
        PPPaymentGoogle.finishPurchase(app, subscription.getPayId(), SdkTests.record(results));
        SdkTests.waitFor(() -> !results.isEmpty());
        assertEquals(true, results.remove(0));
        GoogleIAPResult kept = buyPaid("first_pack");
        // Marked after buying, so only the retry's server check sees the cancellation.
        PlatformServer.canceledOrders.add(refunded.getOrderId());

        List<?> retried = retry();
        assertEquals(1, retried.size());
        assertEquals(kept.getPayId(), ((GoogleIAPResult) retried.get(0)).getPayId());
        // The cancelled item was finished on the way: the store no longer holds it.
        SdkTests.waitFor(() -> InAppBillingService.held.size() == 2);
        assertEquals(2, InAppBillingService.held.size());

        // Another member's purchases fail the server's check.
        SdkTests.login(MEMBER + 1);
        assertEquals(List.of(), retry());
    }

    @Test
    public void errorCodesToMessages() throws Exception {
        // Each row pairs an IabResult response code with the string its dialog must show; both
        // cancel codes fall back to the base error text.
        int[][] codes = {
                {IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, R.string.pp_pay_error_google_billing_unavailable},
                {IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, R.string.pp_pay_error_google_item_unavailable},
                {IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, R.string.pp_pay_error_google_developer_error},
                {IabHelper.BILLING_RESPONSE_RESULT_ERROR, R.string.pp_pay_error_google_error},
                {IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, R.string.pp_pay_error_google_already_owned},
                {IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, R.string.pp_pay_error_google_error},
                {IabHelper.IABHELPER_BAD_RESPONSE, R.string.pp_pay_error_google_error},
                {IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, R.string.pp_base_error},
                {IabHelper.IABHELPER_USER_CANCELLED, R.string.pp_base_error}};
        for (int[] code : codes) {
            // The dialog must hand on the very exception it was given, which the assertEquals on
            // results checks.
            PPException e = PPPaymentGoogle.createGooglePaymentException(new IabResult(code[0], "m"));
            PPPaymentError.showErrorDialog(host, e, SdkTests.record(results));
            assertEquals(app.getString(code[1]), closeDialog());
            assertEquals(e, results.remove(0));
        }
        assertTrue(PPPaymentGoogle.createGooglePaymentException(new IabResult(1, "m")) instanceof PPCancelException);

        // Payment error codes get their own messages; an unlisted code such as 29999 falls back to
        // the base error text.
        int[][] payCodes = {{20050, R.string.pp_pay_error_verify_timeout}, {20013, R.string.pp_pay_error_verify},
                {20002, R.string.pp_pay_error_invalid_pay_id}, {29999, R.string.pp_base_error}};
        for (int[] code : payCodes) {
            // A null callback is accepted: only the dialog's text is checked.
            PPPaymentError.showErrorDialog(host, new PPPaymentException(String.valueOf(code[0]), null), null);
            assertEquals(app.getString(code[1]), closeDialog());
        }

        // A server error that is no payment error shows the server's message.
        JsonResult<?> refused = PPGsonManager.getInstance().fromJson("{\"result_code\":\"20015\",\"error_message\":\"한도 초과\","
                + "\"error_params\":{\"pay_limit\":\"500000\",\"remaining_limit\":\"1000\",\"product_type\":\"consumable\"}}",
                new TypeToken<JsonResult<Object>>() { }.getType());
        PPPaymentError.showErrorDialog(host, new PPApiException(refused), null);
        assertEquals("한도 초과", closeDialog());

        // The pay-possible callback turns it into a purchase error with the limits.
        new PPPayPossibleCallback<Void>(SdkTests.record(results), "gold_max").onFail(new PPApiException(refused));
        // From the callback's product id and those params, the error value gains the product type
        // in upper case, remaining_limit as a number and the store name.
        JsonObject value = ((PPException) results.remove(0)).getErrorValue();
        assertEquals("20015", value.get("result_code").getAsString());
        assertEquals("CONSUMABLE", value.get("product_type").getAsString());
        assertEquals(1000, value.get("remaining_limit").getAsLong());
        assertEquals("GOOGLEPLAY", value.get("store").getAsString());
    }
}
