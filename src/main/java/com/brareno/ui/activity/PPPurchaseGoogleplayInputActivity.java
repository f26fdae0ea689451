/*
 * On first creation it reads the product id, product type and user payload from the intent, draws
 * a new transaction id and starts the Google purchase. A success is reported through JSONManager,
 * and then the activity finishes. A failure first shows the payment error dialog and is reported
 * from that dialog's onFail. Results from the store's screen come back through onActivityResult.
 */
package com.brareno.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.core.exception.MarketFailException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.payment.PPPaymentError;
import com.brareno.payment.api.model.GoogleIAPResult;
import com.brareno.payment.exception.PPPaymentException;
import com.brareno.payment.google.PPPaymentGoogle;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.JSONManager;

/**
 * The Google store step of PPPurchaseActivity (loaded by name): buys the product through the
 * payment module (payload, the store's purchase screen, the server's verify) and reports the
 * outcome to the delegate (onPurchase / onPurchaseFail), then finishes.
 */
public class PPPurchaseGoogleplayInputActivity extends PPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity stops here, because the purchase started on first creation is
        // already under way and running again would start a second one.
        if (savedInstanceState != null) {
            return;
        }
        final String storeInAppId = getIntent().getStringExtra("INAPP_ID");
        final String productType = getIntent().getStringExtra("PRODUCT_TYPE");
        final String userPayload = getIntent().getStringExtra("USER_PAYLOAD");
        // The same tid goes to the store purchase and to invokeOnPurchase, which ties the report
        // to this transaction.
        final String tid = ((PPImpl) PPImpl.getInstanceIfValid()).generateTransactionID();

        PPPaymentGoogle.purchase(this, storeInAppId, productType, tid, userPayload, new PPCallback<GoogleIAPResult>() {
            @Override
            public void onSuccess(GoogleIAPResult r) {
                // The final false marks a fresh purchase, while Utility's retry of unfinished
                // purchases passes true.
                JSONManager.invokeOnPurchase(storeInAppId, tid, r.getProductType(), r.getPayId(), r.getDeveloperPayload(),
                        r.getUserPayload(), r.getPurchaseToken(), r.getTime(), false);
                finish();
            }

            @Override
            public void onFail(PPException e) {
                // The store's error is shown first; closing the dialog reports it.
                PPPaymentError.showErrorDialog(PPPurchaseGoogleplayInputActivity.this, e, new PPCallback<Void>() {
                    @Override
                    public void onFail(PPException e) {
                        // The exception the dialog hands back is mapped as follows: a payment
                        // exception becomes a MarketFailException with its result code and
                        // message, and a cancel becomes the user-cancel error code. Any other
                        // exception is reported as it is.
                        Throwable fail = e instanceof PPPaymentException
                                ? new MarketFailException(((PPPaymentException) e).getResultCode(), e.getMessage())
                                : e instanceof PPCancelException ? new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL) : e;
                        // The failure is stamped with the current time.
                        JSONManager.invokeOnPurchaseFail(storeInAppId, System.currentTimeMillis(), fail);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // There is no super call. Each result goes to PPCallbackManager, which routes it by
        // request code to the callback registered for it.
        PPCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
