/*
 * Handles in-app purchases for the TSTORE16 store through the IapPlugin payment library and checks
 * each one with the app's server. A purchase first fetches an IAPRequest (payment id and payload)
 * from the server, then opens the plugin's payment screen, then sends the returned receipt for
 * verification. Each step wraps the next callback around the caller's one. Every pending purchase
 * is kept in a TreeMap keyed by payment id and saved as JSON in PPDataCacheManager. It stays there
 * from just before the payment request until it is cancelled, rejected by verification or
 * finished. The two inventory queries re-verify whatever is still stored.
 */
package com.brareno.purchase.onestore16;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPInitException;
import com.brareno.base.exception.PPTimeoutException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.network.PPNetwork;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.network.model.PPApiServer;
import com.brareno.purchase.PPPurchaseConfig;
import com.brareno.purchase.api.model.IAPRequest;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.api.model.PayPossibleResult;
import com.brareno.purchase.exception.PPPurchaseException;
import com.brareno.purchase.exception.model.PayErrorCode;
import com.brareno.purchase.internal.PPPurchaseStore;
import com.brareno.purchase.model.PPStore;
import com.brareno.purchase.onestore16.api.PPPurchaseOnestoreApi;
import com.brareno.purchase.onestore16.model.OnePurchaseVerify;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class PPPurchaseStoreOnestore16 extends PPPurchaseStore {
    static final PPLogger logger = PPLoggerFactory.getLogger(PPPurchaseStoreOnestore16.class);
    /**
     * Cache key for the JSON form of the pending-transaction map; changing it leaves transactions
     * saved under the old key unread.
     */
    public static final String KEY_ONESTORE_TRANSACTION = "onestore_transaction"; // tstore transaction

    public PPPurchaseStoreOnestore16() {
        super(PPStore.TSTORE16);
    }

    /**
     * Builds the chain back to front: verifyPPCallback exists first so the payload step can hand
     * it to the payment step, giving payload request, then payment screen, then server
     * verification, each wrapper forwarding to mOriginal.
     */
    @Override
    protected void payment(final Activity activity, final String sku, final String developerPayload, final PayPossibleResult payPossibleResult, PPCallback<IAPResult> ppCallback) {
        PPCallbackWrapped<IAPResult, OnePurchaseVerify> verifyPPCallback = new PPCallbackWrapped<IAPResult, OnePurchaseVerify>(ppCallback) {
            @Override
            public void onSuccess(OnePurchaseVerify result) {
                requestVerify(activity, result, mOriginal);
            }
        };
        requestDeveloperPayload(activity, sku, developerPayload, new PPCallbackWrapped<OnePurchaseVerify, IAPRequest>(verifyPPCallback) {
            @Override
            public void onSuccess(IAPRequest result) {
                // Resolves to the private overload because the argument is an IAPRequest.
                payment(activity, result, mOriginal);
            }
        });
    }

    /**
     * Opens the payment screen for one IAPRequest and reports the filled-in OnePurchaseVerify, not
     * yet checked by the server.
     */
    private void payment(Activity activity, IAPRequest request, PPCallback<OnePurchaseVerify> ppCallback) {
        setupIap(activity, new PPCallbackWrapped<OnePurchaseVerify, IapPlugin>(ppCallback) {
            @Override
            public void onSuccess(final IapPlugin plugin) {
                super.onPrepare();
               final OnePurchaseVerify verify = new OnePurchaseVerify(request);
                // Saved before the plugin is called, keyed by payId, so a purchase interrupted
                // mid-payment can still be found and verified later by queryInventoryAndVerify.
                saveTransaction(verify);
                // The params carry the application id, the product id, payId as the transaction id
                // and the server payload as bpInfo.
                PaymentParams.Builder builder = new PaymentParams.Builder(getApplicationId(), request.getInappId());
                PaymentParams params = builder
                        .addTid(request.getPayId())
                        .addBpInfo(request.getPayload())
                        .build();
                // An empty or null id from sendPaymentRequest is treated as a request that never
                // started and is reported at once.
                if (TextUtils.isEmpty(plugin.sendPaymentRequest(new IapPlugin.RequestCallback() {
                    @Override
                    public void onResponse(IapResponse response) {
                        // The plugin is released and onComplete called before the response is
                        // parsed, so every branch below runs after that cleanup.
                        plugin.exit();
                        onComplete();
                        if (response != null && response.getContentLength() > 0) {
                            Response resp = ConverterFactory.getConverter().fromJson(response.getContentToString());
                            if (resp == null) {
                                PPPurchaseException ex = new PPPurchaseException(PPStore.TSTORE16, "-1", request.getUseType(), request.getInappId(), "onResponse() invalid response data");
                                onFail(ex);
                                logger.w("onResponse() invalid response data");
                            } else {
                                logger.d("onResponse()\nFrom: %s\nTo: %s", response.getContentToString(), resp.toString());
                                // Result code "9100" is handled as a user cancel and "0000" as
                                // success; any other code becomes a PPPurchaseException carrying
                                // that code and the store's message.
                                if (resp.result.code.equals("9100")) {
                                    PPCancelException ex = new PPCancelException();
                                    onFail(ex);
                                } else if (resp.result.code.equals("0000")) {
                                    // Receipt and txid go into the same verify object, which is
                                    // saved again under the same payId, replacing the pending
                                    // entry, so the receipt survives if verification does not
                                    // finish now.
                                    verify.setPurchaseReceipt(resp.result.txid, resp.result.receipt);
                                    saveTransaction(verify);
                                    onOriginalSuccess(verify);
                                } else {
                                    PPPurchaseException ex = new PPPurchaseException(PPStore.TSTORE16, resp.result.code, request.getUseType(), request.getInappId(), resp.result.message);
                                    onFail(ex);
                                }
                            }
                        } else {
                            PPPurchaseException ex = new PPPurchaseException(PPStore.TSTORE16, "-1", request.getUseType(), request.getInappId(), "onResponse() data is null");
                            onFail(ex);
                            logger.w("onResponse() data is null");

                        }
                    }

                    // Plugin-level errors keep the store's error code and message in the
                    // exception.
                    @Override
                    public void onError(String requestId, String errorCode, String errorMessage) {
                        onComplete();
                        PPPurchaseException ex = new PPPurchaseException(PPStore.TSTORE16, errorCode, request.getUseType(), request.getInappId(), errorMessage);
                        onFail(ex);
                    }
                }, params))) {
                    logger.w("sendPaymentRequest() request Fail");
                    onComplete();
                    PPPurchaseException ex = new PPPurchaseException(PPStore.TSTORE16, "-1", request.getUseType(), request.getInappId(), "sendPaymentRequest() request Fail");
                    onFail(ex);
                }
            }

            // Only a user cancel drops the stored transaction; other failures leave it saved so a
            // later inventory query can verify it again.
            @Override
            public void onFail(PPException e) {
                if (e instanceof PPCancelException) {
                    removeTransaction(request.getPayId());
                }
                super.onFail(e);
            }
        });
    }

    /**
     * Removes the stored transaction for payId so later inventory queries no longer verify it.
     */
    @Override
    public void finishPurchase(Context contextOnUi, String payId, PPCallback<Boolean> ppCallback) {
        removeTransaction(payId);
    }

    /**
     * Verifies one purchase by sending a one-element list and using the first result; on timeout
     * or network failure the user is asked to retry, which repeats the same request with the same
     * callback, and declining reports API_ERR_PAY_VERIFY_TIMEOUT.
     */
    private void requestVerify(final Context activity, final OnePurchaseVerify purchaseVerify, final PPCallback<IAPResult> ppCallback) {
        PPPurchaseOnestoreApi.requestVerify(getApplicationId(), List.of(purchaseVerify), new PPCallbackWrapped<IAPResult, List<IAPResult>>(ppCallback) {
            @Override
            public void onSuccess(final List<IAPResult> results) {
                final IAPResult result = results.get(0);
                handleVerifyResult(activity, result, new PPCallbackWrapped<IAPResult, Void>(mOriginal) {
                    @Override
                    public void onSuccess(Void result2) {
                        // Passes the verified IAPResult on, not the Void from handleVerifyResult.
                        super.onOriginalSuccess(result);
                    }
                });
            }

            @Override
            public void onFail(PPException e) {
                if (e instanceof PPTimeoutException || e instanceof PPNetworkException) {
                    PPDialogUtil.makeConfirmWithCancelDialog(activity, activity.getString(R.string.pp_pay_deliver_wait), R.string.pp_btn_retry, (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            requestVerify(activity, purchaseVerify, mOriginal);
                        } else {
                            mOriginal.onFail(new PPPurchaseException(PPStore.TSTORE16, PayErrorCode.API_ERR_PAY_VERIFY_TIMEOUT.code, purchaseVerify.getUseType(), purchaseVerify.getInappId(), PayErrorCode.API_ERR_PAY_VERIFY_TIMEOUT.name()));
                        }
                    });
                } else {
                    super.onFail(e);
                }
            }
        });
    }

    /**
     * Verifies all given purchases in one request, then passes the results through
     * handleVerifyResult one at a time, in list order, each step starting only after the previous
     * one ends.
     */
    private void requestVerify(final Context context, final List<OnePurchaseVerify> purchases, final PPCallback<List<IAPResult>> ppCallback) {
        PPPurchaseOnestoreApi.requestVerify(getApplicationId(), purchases, new PPCallback<List<IAPResult>>(ppCallback) {
            private final List<IAPResult> mVerifyList = new ArrayList<>();


            @Override
            public void onSuccess(final List<IAPResult> results) {
                // Recursion stops when the list is used up; mVerifyList then holds only the
                // results that passed handleVerifyResult.
                if (results.isEmpty()) {
                    super.onSuccess(mVerifyList);
                    return;
                }
                // Takes the head off the list returned by the API, changing that list, and
                // recurses on the rest. Example: results A, B, C where B fails give the caller A
                // and C.
                final IAPResult iapResult = results.remove(0);
                // Needed because inside the inner callback this refers to that callback, not the
                // one doing the recursion.
                final PPCallback ppCallback2 = this;
                handleVerifyResult(context, iapResult, new PPCallback<Void>() {
                    @Override
                    public void onSuccess(Void result2) {
                        mVerifyList.add(iapResult);
                        ppCallback2.onSuccess(results);
                    }

                    @Override
                    public void onFail(PPException e) {
                        // A failed result is dropped without ending the loop, so one bad purchase
                        // does not block the rest.
                        ppCallback2.onSuccess(results);
                    }
                });
            }

        });
    }

    /**
     * Drops the stored transaction when verification fails with API_ERR_PAY_VERIFY
     * and the result itself is not an error, so it is not restored later.
     */
    @Override
    final protected void handleVerifyResult(final Context context, final IAPResult iapResult, PPCallback<Void> ppCallback) {
        // Only failures are intercepted here; the removal keys on the result's own payId.
        super.handleVerifyResult(context, iapResult, new PPCallback<Void>(ppCallback) {
            @Override
            public void onFail(PPException e) {
                if (e instanceof PPPurchaseException) {
                    PPPurchaseException pe = (PPPurchaseException) e;
                    if (PayErrorCode.API_ERR_PAY_VERIFY.code.equals(pe.getResultCode()) && !iapResult.isError()) {
                        removeTransaction(iapResult.getPayId());
                    }
                }
                // The failure is forwarded whether or not the transaction was removed.
                super.onFail(e);
            }
        });
    }

    /**
     * Asks the server for the IAPRequest for inAppId and payload; a timeout or network error
     * offers a retry dialog that repeats the call with mCallback, and declining is reported as a
     * PPCancelException, so nothing is saved on that path.
     */
    private void requestDeveloperPayload(final Activity activity, final String inAppId, final String payload, PPCallback<IAPRequest> ppCallback) {
        logger.d("Generate Developer Payload");
        PPPurchaseOnestoreApi.requestIapPayload(inAppId, payload, new PPCallback<IAPRequest>(ppCallback) {
            @Override
            public void onFail(PPException e) {
                if (e instanceof PPTimeoutException || e instanceof PPNetworkException) {
                    PPDialogUtil.makeConfirmWithCancelDialog(activity, activity.getString(R.string.pp_network_error), R.string.pp_btn_retry, (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            requestDeveloperPayload(activity, inAppId, payload, mCallback);
                        } else {
                            mCallback.onFail(new PPCancelException());
                        }
                    });
                } else {
                    super.onFail(e);
                }
            }
        });
    }

    /**
     * Returns an empty list at once, without a server call, when nothing is stored; otherwise
     * every stored purchase goes to the batch requestVerify in payId order, since the map is a
     * TreeMap.
     */
    @Override
    public void queryInventoryAndVerify(final Context context, PPCallback<List<IAPResult>> ppCallback) {
        logger.d("Query Inventory");
        List<OnePurchaseVerify> purchases = new ArrayList(getTransactionListMap().values());
        if (purchases.isEmpty()) {
            ppCallback.onSuccess(new ArrayList<IAPResult>());
            return;
        }
        requestVerify(context, purchases, ppCallback);
    }

    /**
     * Verifies only the first stored purchase whose product id equals sku, scanning in payId
     * order; with no match the callback gets null rather than a failure. sku must not be null
     * while transactions are stored.
     */
    @Override
    protected void queryInventoryAndVerify(Context activity, String sku, PPCallback<IAPResult> verifyCallback) {
        for (OnePurchaseVerify purchaseVerify : getTransactionListMap().values()) {
            if (sku.equals(purchaseVerify.getInappId())) {
                requestVerify(activity, purchaseVerify, verifyCallback);
                return;
            }
        }
        verifyCallback.onSuccess(null);
    }


    /**
     * The plugin runs in release mode only for the REAL API server, otherwise in development mode;
     * the callback is called synchronously.
     */
    private void setupIap(Context context, PPCallback<IapPlugin> ppCallback){
        String iapServer = PPNetwork.getApiServer() == PPApiServer.REAL ? "release" : "development";

        ppCallback.onSuccess(IapPlugin.getPlugin(context, iapServer));
    }

    /**
     * An empty or missing configured id throws the unchecked PPInitException, so the error
     * surfaces as a thrown exception rather than through a callback.
     */
    final String getApplicationId() {
        String encodedAppKey = PPPurchaseConfig.getOnestoreAppId();
        if (TextUtils.isEmpty(encodedAppKey)) {
            throw new PPInitException(String.format("if you want use Onestore, set %s in the PPConfig", "android_tstore_application_id"));
        }
        return encodedAppKey;
    }

    /**
     * Reads the whole map, puts the purchase by payId, replacing any entry with the same id, and
     * writes the whole map back as JSON.
     */
    final void saveTransaction(OnePurchaseVerify purchase) {
        TreeMap<String, OnePurchaseVerify> transactionMap = getTransactionListMap();
        transactionMap.put(purchase.getPayId(), purchase);
        PPDataCacheManager.putString(KEY_ONESTORE_TRANSACTION, PPGsonManager.getInstance().toJson(transactionMap));
    }

    /**
     * A tid that is not stored leaves the map unchanged, but the map is still written back.
     */
    final void removeTransaction(String tid) {
        TreeMap<String, OnePurchaseVerify> transactionMap = getTransactionListMap();
        transactionMap.remove(tid);
        PPDataCacheManager.putString(KEY_ONESTORE_TRANSACTION, PPGsonManager.getInstance().toJson(transactionMap));
    }

    /**
     * Each call deserializes a new map from the cache, so changes persist only through
     * saveTransaction or removeTransaction; a missing or empty cache entry gives an empty map.
     */
    private TreeMap<String, OnePurchaseVerify> getTransactionListMap() {
        String jsonData = PPDataCacheManager.getString(KEY_ONESTORE_TRANSACTION, null);

        if (TextUtils.isEmpty(jsonData)) {
            return new TreeMap<>();
        }
        return PPGsonManager.getInstance().fromJson(jsonData, new TypeToken<TreeMap<String, OnePurchaseVerify>>() {
        }.getType());
    }
}
