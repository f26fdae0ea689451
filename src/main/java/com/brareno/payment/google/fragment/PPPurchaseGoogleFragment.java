/*
 * Runs one Google Play in-app purchase inside the hosting activity and returns the outcome as that
 * activity's result. onCreate reads the product id, product type and developer payload from the
 * arguments. onActivityCreated sets up billing once, stores the returned IabHelper and starts the
 * purchase flow. The purchase screen's result comes back through onActivityResult, which passes it
 * to the helper, and the helper reports through onIabPurchaseFinished. Success sets RESULT_OK with
 * the purchase under "value", failure sets RESULT_CANCELED with the throwable under "exception",
 * and both then finish the activity.
 */
package com.brareno.payment.google.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.payment.exception.PPPaymentException;
import com.brareno.payment.google.PPPaymentGoogle;
import com.brareno.payment.google.model.GoogleErrorCode;
import com.brareno.payment.google.util.IabHelper;
import com.brareno.payment.google.util.IabResult;
import com.brareno.payment.google.util.Purchase;
import com.brareno.payment.model.PPStore;

/**
 * 구글플레이를 이용하여 간편결제 사용.
 */
public class PPPurchaseGoogleFragment extends Fragment implements IabHelper.OnIabPurchaseFinishedListener {

    private static PPLogger logger = PPLoggerManager.getLogger(PPPurchaseGoogleFragment.class);

    /**
     * Request code passed to the purchase flow and checked again in onActivityResult, so only that
     * result is routed to the helper.
     */
    private final int REQ_PURCHASE = 10001;
    private IabHelper mIabHelper;
    private String storeInAppId;
    private String productType;
    private String developerPayload;

    public PPPurchaseGoogleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mIabHelper across configuration changes, so the pending
        // purchase result can still be matched to it.
        setRetainInstance(true);

        // getArguments must be non-null here: the fragment has to be created with a bundle, or
        // this line throws.
        storeInAppId = getArguments().getString("storeInAppId");
        productType = getArguments().getString("productType");
        developerPayload = getArguments().getString("developerPayload");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup runs only on first creation; running it again on restore would call onPurchase
        // again and launch a second purchase flow.
        if (null == savedInstanceState) {
            PPPaymentGoogle.setupIap(getActivity(), new PPCallback<IabHelper>() {
                @Override
                public void onSuccess(IabHelper result) {
                    logger.d("Setup successful. Querying inventory.");
                    mIabHelper = result;
                    onPurchase();
                }

                @Override
                public void onFail(PPException e) {
                    PPPurchaseGoogleFragment.this.onFail(e);
                }
            });
        }
    }

    private void onPurchase() {
        // Only the exact string "CONSUMABLE" takes the one-time purchase flow; any other type,
        // including null, takes the subscription flow.
        if ("CONSUMABLE".equals(productType)) {
            // 구글플레이로 구매를 진행한다.
            mIabHelper.launchPurchaseFlow(getActivity(), storeInAppId, REQ_PURCHASE, this, developerPayload);
        } else {
            mIabHelper.launchSubscriptionPurchaseFlow(getActivity(), storeInAppId, REQ_PURCHASE, this, developerPayload);
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // A null helper means setup never delivered one, so the outcome is reported with the
        // generic unknown Google error code.
        if (mIabHelper == null) {
            onFail(new PPPaymentException(PPStore.GOOGLEPLAY, GoogleErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN.code));
        } else if (!result.isSuccess()) {
            // PPPaymentGoogle turns the failed result into the exception passed back to the
            // caller.
            onFail(PPPaymentGoogle.createGooglePaymentException(result));
        } else {
            onSuccess(purchase);
        }
    }

    private void onSuccess(Purchase purchase) {
        logger.d("Purchase Success");
        Intent i = new Intent();
        i.putExtra("value", purchase);
        // The result is set before finish so that it reaches whoever started the hosting activity.
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    private void onFail(Throwable e) {
        logger.d("Purchase Fail");
        Intent i = new Intent();
        i.putExtra("exception", e);
        getActivity().setResult(Activity.RESULT_CANCELED, i);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.d("onActivityResult(%d, %d, %s)", requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        if (mIabHelper != null && requestCode == REQ_PURCHASE && mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            logger.d("onActivityResult handled by IABUtil.");
        } else {
            // Results with another request code, or ones the helper does not claim, fall through
            // to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
