/*
 * Drives Google Play in-app billing. purchase gets a developer payload from the server, starts
 * PPActivity hosting the purchase fragment, then sends the signed purchase to the server for
 * verification. Verified results record a pay id to purchase token entry in a static map, which
 * finishPurchase later reads to find and consume the matching purchase, removing the entry once
 * consumed. retryUnfinishedPurchase queries the Play inventory and re-verifies whatever purchases
 * it still holds. Each billing step first builds and sets up a fresh IabHelper through setupIap,
 * and failed IabResults become exceptions through createGooglePaymentException.
 */
package com.brareno.payment.google;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.PPActivity;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPTimeoutException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPLogger;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.payment.api.PPPaymentGoogleApi;
import com.brareno.payment.api.model.GoogleIAPRequest;
import com.brareno.payment.api.model.GoogleIAPResult;
import com.brareno.payment.exception.PPPaymentException;
import com.brareno.payment.exception.model.PayErrorCode;
import com.brareno.payment.google.fragment.PPPurchaseGoogleFragment;
import com.brareno.payment.google.model.GoogleErrorCode;
import com.brareno.payment.google.util.IabHelper;
import com.brareno.payment.google.util.IabResult;
import com.brareno.payment.google.util.Inventory;
import com.brareno.payment.google.util.Purchase;
import com.brareno.payment.model.PPStore;
import com.brareno.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPPaymentGoogle {

    private static PPLogger logger = PPLoggerManager.getLogger(PPPaymentGoogle.class);

    /**
     * Maps server pay id to Google purchase token. Entries are added only in
     * verifyPurchaseToServer and removed only after a successful consume in finishPurchase; being
     * in memory, it holds only ids verified in the current process.
     */
    private static Map<String, String> purchaseToken = new HashMap<String, String>();

    /**
     * Runs the whole purchase: payload, store purchase flow, then server verification, delivering
     * one verified GoogleIAPResult to the callback.
     */
    public static void purchase(final Activity activity, final String storeInAppId, final String productType, final
    String transactionId, final String userPayload, final PPCallback<GoogleIAPResult> callback) {

        logger.d("Purchase - storeInAppId : %s, transactionId : %s, productType : %s, userPayload : %s", storeInAppId,
                transactionId, productType, userPayload);

        payment(activity, storeInAppId, productType, transactionId, userPayload, new PPCallbackWrapped<GoogleIAPResult,
                Purchase>(callback) {
            @Override
            public void onSuccess(final Purchase result) {
                // The verify API takes a batch, so the single store purchase is sent as a
                // one-element list.
                verifyPurchaseToServer(activity, Collections.singletonList(result), new PPCallbackWrapped<GoogleIAPResult, List<GoogleIAPResult>>(mOriginal) {
                    @Override
                    public void onSuccess(List<GoogleIAPResult> result) {
                        // Verification drops already effected subscriptions, cancelled consumables
                        // and failed results, so an empty list means this purchase was not
                        // accepted and is reported as API_ERR_PAY_VERIFY.
                        if (result.isEmpty()) {
                            onFail(new PPPaymentException(PPStore.GOOGLEPLAY, PayErrorCode.API_ERR_PAY_VERIFY.code));
                        } else {
                            // One purchase was sent, so only the first entry is returned.
                            super.onOriginalSuccess(result.get(0));
                        }
                    }

                    @Override
                    public void onFail(PPException e) {
                        // Only timeout and network failures offer a retry. Retry re-sends the same
                        // purchase with this same callback, so repeated failures come back here;
                        // cancel reports API_ERR_PAY_VERIFY_TIMEOUT to the original callback.
                        if (e instanceof PPTimeoutException || e instanceof PPNetworkException) {
                            // Captured here because inside the click listener this would refer to
                            // the listener, not to this callback.
                            final PPCallbackWrapped retryCallback = this;
                            PPDialogUtil.makeConfirmWithCancelDialog(
                                    activity, activity.getString(R.string.pp_pay_deliver_wait),
                                    R.string.pp_btn_retry,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                verifyPurchaseToServer(activity, Collections.singletonList
                                                        (result), retryCallback);
                                            } else {
                                                mOriginal.onFail(new PPPaymentException(PPStore.GOOGLEPLAY, PayErrorCode
                                                        .API_ERR_PAY_VERIFY_TIMEOUT.code));
                                            }
                                        }
                                    }
                            );
                        } else {
                            // Other failures take the wrapper's own onFail path without a dialog.
                            super.onFail(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Finds purchases the Play inventory still reports as owned and re-verifies all of them in one
     * request, so their tokens are recorded again for finishPurchase.
     */
    public static void retryUnfinishedPurchase(final Context context, final PPCallback<List<GoogleIAPResult>> callback) {
        queryInventory(context, new PPCallbackWrapped<List<GoogleIAPResult>, Inventory>(callback) {
            @Override
            public void onSuccess(Inventory inventory) {
                List<Purchase> purchaseList = inventory.getAllPurchases();
                // With nothing owned the server is not called and an empty list is returned.
                if (purchaseList.isEmpty()) {
                    super.onOriginalSuccess(new ArrayList<GoogleIAPResult>());
                } else {
                    // The original callback is passed straight through, so the caller receives
                    // verifyPurchaseToServer's filtered list.
                    verifyPurchaseToServer(context, purchaseList, mOriginal);
                }
            }
        });
    }

    /**
     * Consumes the store purchase recorded for payId. It reports true when consumed or when the
     * purchase is a subscription, false when no owned purchase has the recorded token, and fails
     * when the query or consume fails.
     */
    public static void finishPurchase(final Context context, final String payId, final PPCallback<Boolean> callback) {
        final String token = purchaseToken.get(payId);

        // An unknown pay id fails at once with API_ERR_PAY_INVALID_PAY_ID, before any billing
        // setup.
        if (TextUtils.isEmpty(token)) {
            callback.onFail(new PPPaymentException(PPStore.GOOGLEPLAY, PayErrorCode.API_ERR_PAY_INVALID_PAY_ID.code));
            return;
        }

        setupIap(context, new PPCallbackWrapped<Boolean, IabHelper>(callback) {
            @Override
            public void onSuccess(final IabHelper iabHelper) {
                // Each async billing call is bracketed by onPrepare and onComplete on this
                // wrapper, after setupIap's own pair.
                super.onPrepare();
                iabHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        onComplete();
                        if (result.isSuccess()) {
                            // The server finish request is sent as soon as the query succeeds,
                            // before and regardless of the consume outcome, and its result is not
                            // used.
                            PPPaymentGoogleApi.requestFinishV3(payId, new PPCallback());

                            for (Purchase purchase : inv.getAllPurchases()) {
                                // Matching is by token, the value the map stores for the pay id.
                                if (token.equals(purchase.getToken())) {
                                    // subscriptions are not consumed
                                    if (purchase.getItemType().equals("subs")) {
                                        // Subscriptions report success at once, and their map
                                        // entry is kept.
                                        onOriginalSuccess(true);
                                    } else {
                                        onPrepare();

                                        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                            @Override
                                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                onComplete();
                                                if (!result.isSuccess()) {
                                                    onFail(createGooglePaymentException(result));
                                                } else {
                                                    // Removing only after a successful consume lets a
                                                    // failed consume be tried again with the same pay
                                                    // id.
                                                    purchaseToken.remove(payId);
                                                    onOriginalSuccess(true);
                                                }
                                            }
                                        });
                                    }
                                    // Stops after the first match so the false result below is not
                                    // sent as well.
                                    return;
                                }
                            }
                            // No owned purchase carries the token, so nothing is consumed.
                            onOriginalSuccess(false);
                        } else {
                            PPException e = createGooglePaymentException(result);

                            onFail(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Gets a developer payload, then starts PPActivity showing PPPurchaseGoogleFragment with
     * product id, type and payload, and waits for the resulting Purchase through a registered
     * callback.
     */
    private static void payment(final Activity activity, final String storeInAppId, final String productType, final
    String transactionId, final String userPayload, final PPCallback<Purchase> callback) {
        logger.d("Request payment");

        generateDeveloperPayload(activity, storeInAppId, transactionId, userPayload, new PPCallbackWrapped<Purchase,
                String>(callback) {
            @Override
            public void onSuccess(String result) {
                Intent i = new Intent(activity, PPActivity.class);
                // The fragment class is passed by name under content, with its arguments in a
                // separate bundle extra.
                i.putExtra("content", PPPurchaseGoogleFragment.class.getName());

                Bundle bundle = new Bundle();
                bundle.putString("storeInAppId", storeInAppId);
                bundle.putString("productType", productType);
                bundle.putString("developerPayload", result);
                i.putExtra("bundle", bundle);

                // The int returned by registerCallback serves as the request code; the registered
                // callback receives the result as an Object and casts it to Purchase.
                activity.startActivityForResult(i, PPCallbackManager.registerCallback(new PPCallbackWrapped<Purchase,
                        Object>(mOriginal) {
                    @Override
                    public void onSuccess(Object result) {
                        super.onOriginalSuccess((Purchase) result);
                    }
                }));
            }
        });
    }

    /**
     * Asks the server for a payload for this product, transaction and user payload, and passes on
     * only its developer payload string.
     */
    private static void generateDeveloperPayload(final Activity activity, final String storeInAppId, final String
            transactionId, final String userPayload, final PPCallback<String> callback) {

        logger.d("Generate Developer Payload");

        PPPaymentGoogleApi.requestIapPayloadV3(storeInAppId, transactionId, userPayload, new PPCallbackWrapped<String,
                GoogleIAPRequest>(callback) {

            @Override
            public void onSuccess(GoogleIAPRequest result) {
                logger.d("Generate developer payload Success : %s", result.getDeveloperPayload());
                super.onOriginalSuccess(result.getDeveloperPayload());
            }

            @Override
            public void onFail(PPException e) {
                // Timeout and network failures show a retry dialog. Retry calls this method again
                // with the same arguments and original callback; cancel reports a
                // PPCancelException instead of a payment error.
                if (e instanceof PPTimeoutException || e instanceof PPNetworkException) {

                    PPDialogUtil.makeConfirmWithCancelDialog(
                            activity, activity.getString(R.string.pp_network_error),
                            R.string.pp_btn_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        generateDeveloperPayload(activity, storeInAppId, transactionId, userPayload,
                                                mOriginal);
                                    } else {
                                        mOriginal.onFail(new PPCancelException());
                                    }
                                }
                            });

                } else {
                    // Other failures take the wrapper's own onFail path without a dialog.
                    super.onFail(e);
                }
            }
        });
    }

    /**
     * Sets up billing, then queries owned purchases without product details, the false flag. It
     * passes the Inventory on, or turns a failed IabResult into an exception.
     */
    private static void queryInventory(final Context context, final PPCallback<Inventory> callback) {
        logger.d("Query Inventory");

        setupIap(context, new PPCallbackWrapped<Inventory, IabHelper>(callback) {
            @Override
            public void onSuccess(IabHelper result) {
                super.onPrepare();
                result.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        // Called before either branch so the onPrepare above is closed on both
                        // success and failure.
                        onComplete();
                        if (!result.isSuccess()) {
                            logger.d("Query Inventory Fail : %d", result.getResponse());
                            PPException e = createGooglePaymentException(result);

                            onFail(e);
                        } else {
                            logger.d("Query Inventory Success : %s", inv.getAllPurchases());
                            onOriginalSuccess(inv);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends all purchases in one request and keeps only results that count as newly verified,
     * recording the pay id and token of each kept result for finishPurchase.
     */
    private static void verifyPurchaseToServer(final Context context, List<Purchase> purchaseList, PPCallback<List<GoogleIAPResult>> ppCallback) {
        PPPaymentGoogleApi.requestVerifyV3(convertToGoogleOrder(purchaseList),
                new PPCallback<List<GoogleIAPResult>>(ppCallback) {
                    @Override
                    public void onSuccess(List<GoogleIAPResult> result) {
                        // Built fresh, so the caller gets only the kept results and never the
                        // server's full list.
                        List<GoogleIAPResult> verifyList = new ArrayList<GoogleIAPResult>();
                        for (GoogleIAPResult googleIAPResult : result) {
                            // Subscriptions the server marks as already effected are only logged:
                            // no token is recorded and they stay out of the list.
                            if ("SUBSCRIPTION".equals(googleIAPResult.getProductType())
                                    && googleIAPResult.getIsEffected()) {
                                // for already effectuate's item
                                logger.d("registerMarketV3 result: already item effectuate, product_id : %s",
                                        googleIAPResult.getProductId());

                            } else if ("CONSUMABLE".equals(googleIAPResult.getProductType())
                                    && googleIAPResult.isCanceled()) {
                                // for already cancel's item
                                logger.d("registerMarketV3 result: already item cancel, product_id : %s",
                                        googleIAPResult.getProductId());
                                // Cancelled consumables get a token recorded and are then finished
                                // at once, consuming them in the store with an empty callback;
                                // they also stay out of the list.
                                purchaseToken.put(googleIAPResult.getPayId(), googleIAPResult.getGooglePurchaseToken());
                                finishPurchase(context, googleIAPResult.getPayId(), new PPCallback<Boolean>());

                            } else {
                                // for normal purchasing item
                                if (googleIAPResult.getResult() == false) {
                                    // Results whose result flag is false are logged and dropped.
                                    logger.d("registerMarketV3 result error : %s", googleIAPResult.toString());
                                } else {
                                    // Only successful results get a token and go back to the
                                    // caller. For example, one effected subscription, one failed
                                    // result and one successful consumable yield a one-item list.
                                    purchaseToken.put(googleIAPResult.getPayId(), googleIAPResult.getGooglePurchaseToken());
                                    verifyList.add(googleIAPResult);
                                }
                            }
                        }

                        // The filtered list, possibly empty, goes to the inherited onSuccess of
                        // the callback built from ppCallback.
                        super.onSuccess(verifyList);
                    }
                });
    }

    /**
     * Builds a new IabHelper on each call, with debug logging only at DEBUG log level. onPrepare
     * runs before setup, and onComplete runs before either outcome is reported.
     */
    public static void setupIap(final Context context, final PPCallback<IabHelper> callback) {

        callback.onPrepare();
        final IabHelper iabHelper = new IabHelper(context);
        iabHelper.enableDebugLogging(PPLoggerManager.getLogLevel() == Log.DEBUG);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                callback.onComplete();
                if (!result.isSuccess()) {
                    callback.onFail(createGooglePaymentException(result));
                } else {
                    callback.onSuccess(iabHelper);
                }
            }
        });
    }

    /**
     * Builds the verify request body as an orders array holding each purchase's original signed
     * JSON and signature, in list order. One purchase gives an orders array of one object with
     * signedData and signature keys.
     */
    private static String convertToGoogleOrder(List<Purchase> purchaseList) {
        String s = "";
        try {
            JSONObject ordersObject = new JSONObject();
            JSONArray accArray = new JSONArray();
            for (Purchase purchase : purchaseList) {
                JSONObject arrayData = new JSONObject();
                arrayData.put("signedData", purchase.getOriginalJson());
                arrayData.put("signature", purchase.getSignature());
                accArray.put(arrayData);
            }
            ordersObject.put("orders", accArray);
            s = ordersObject.toString();
        } catch (JSONException e) {
        }
        return s;
    }

    /**
     * Turns an IabResult into an exception. Both user-cancel codes become PPCancelException, and
     * known billing codes become payment exceptions with the matching Google code and the result
     * message. A null result becomes API_ERR_PAY_GOOGLE_UNKNOWN without a message.
     */
    public static PPException createGooglePaymentException(IabResult result) {
        PPException e;
        if (result == null) {
            e = new PPPaymentException(PPStore.GOOGLEPLAY, GoogleErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN.code);
        } else {
            switch (result.getResponse()) {
                case IabHelper.IABHELPER_USER_CANCELLED:
                case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
                    e = new PPCancelException();
                    break;
                case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                    e = new PPPaymentException(PPStore.GOOGLEPLAY, GoogleErrorCode
                            .API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code, result.getMessage());
                    break;
                case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                    e = new PPPaymentException(PPStore.GOOGLEPLAY, GoogleErrorCode
                            .API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE.code, result.getMessage());
                    break;
                case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                    e = new PPPaymentException(PPStore.GOOGLEPLAY, GoogleErrorCode
                            .API_ERR_PAY_GOOGLE_DEVELOPER.code, result.getMessage());
                    break;
                case IabHelper.BILLING_RESPONSE_RESULT_ERROR:
                    e = new PPPaymentException(PPStore.GOOGLEPLAY, GoogleErrorCode
                            .API_ERR_PAY_GOOGLE_ERROR.code, result.getMessage());
                    break;
                case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                    e = new PPPaymentException(PPStore.GOOGLEPLAY, GoogleErrorCode
                            .API_ERR_PAY_GOOGLE_ITEM_ALREADY_OWNED.code, result.getMessage());
                    break;
                case IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                    e = new PPPaymentException(PPStore.GOOGLEPLAY, GoogleErrorCode
                            .API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED.code, result.getMessage());
                    break;

                // Any other response code, success codes included, becomes
                // API_ERR_PAY_GOOGLE_UNKNOWN with the result message.
                default:
                    e = new PPPaymentException(PPStore.GOOGLEPLAY, GoogleErrorCode
                            .API_ERR_PAY_GOOGLE_UNKNOWN.code, result.getMessage());
                    break;
            }
        }
        return e;
    }
}
