/*
 * Runs a purchase in two stages: a server query of the payment limit, then a purchase request to
 * the market held in the shared static field store. The limit query may open real-name
 * verification and then query again. On a timeout or network failure it shows a retry dialog that
 * repeats the query. Failures that reach the outer callback are handed to
 * PPPaymentError.showErrorDialog with that callback's mCallback.
 */
package com.brareno.payment;

import android.app.Activity;
import android.content.DialogInterface;

import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPTimeoutException;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.payment.api.PPPaymentApi;
import com.brareno.payment.api.model.GoogleIAPResult;
import com.brareno.payment.api.model.PayLimitResult;
import com.brareno.payment.exception.PPPaymentException;
import com.brareno.payment.exception.model.PayErrorCode;
import com.brareno.payment.google.PPPaymentGoogle;
import com.brareno.payment.model.PPStore;
import com.brareno.ui.R;

/**
 * Billing: 결제 한도 조회 후 선택된 마켓으로 구매 요청
 */
public class PPPayment {

    // 마켓선택. 따로 선택안해주면 디폴트인 구글플레이로
    public static volatile PPStore store = PPStore.GOOGLEPLAY;

    public static void purchase(final Activity activity, final String storeInAppId, final boolean isFirstPay, final String userPayload, final PPCallback<GoogleIAPResult> callback) {

        // paymentCallback overrides only onFail, so failures passed to it become an error dialog,
        // while success keeps PPCallback's own handling.
        final PPCallback<GoogleIAPResult> paymentCallback = new PPCallback<GoogleIAPResult>(callback) {
            @Override
            public void onFail(PPException ex) {
                PPPaymentError.showErrorDialog(activity, ex, mCallback); // 결제의 경우 결제 에러들을 별도로 핸들링해주고 그 외에는 네트워크 에러이다.
            }
        };

        requestPaymentLimit(activity, storeInAppId, isFirstPay, new PPCallbackWrapped<GoogleIAPResult, PayLimitResult>(paymentCallback) {
            @Override
            public void onSuccess(PayLimitResult payLimitResult) { // 문제 없으면 계속 진행
                String transactionId = generateTransactionId();

                // store is read when the limit result arrives, not when purchase is called, so a
                // setStore in between changes the target; volatile makes that write visible across
                // threads.
                if (PPStore.GOOGLEPLAY == store) {
                    PPPaymentGoogle.purchase(activity, storeInAppId, payLimitResult.getProductType(), transactionId, userPayload, mOriginal);
                } else if (PPStore.ONESTORE == store) {
                    // TODO: Onestore 결제 처리 로직 개발 필요.
                }
            }
        });
    }

    /**
     * 결제 한도 조회
     */
    private static void requestPaymentLimit(final Activity activity, final String storeInAppId, final boolean isFirstPay, final PPCallback<PayLimitResult> callback) {
        PPPaymentApi.requestPaymentLimit(storeInAppId, isFirstPay, new PPCallback<PayLimitResult>(callback) {

            @Override
            public void onSuccess(PayLimitResult result) {
                // The checks are ordered so that a required certification wins over the other
                // flags, because after verification the whole query runs again and its new answer
                // is the one judged.
                if (result.isRequireCert() == YN.Y) { //  실명인증이 필요한 경우
                    ((PPAuthImpl) PPAuth.Factory.getInstance()).openPersonCert(activity, "pay", null, null, false, new PPCallbackWrapped<PayLimitResult, Void>(mCallback) {
                        @Override
                        public void onSuccess(Void v) {
                            // 실명 인증 성공하면 다시 paymentlimit 호출한다.
                            requestPaymentLimit(activity, storeInAppId, isFirstPay, mOriginal);
                        }
                    });
                } else if (result.isPossiblePay() == YN.N) { // 결제 불가능한 경우 - 한도초과
                    // Calling onFail here runs the override of this same anonymous callback, so
                    // these payment failures pass the timeout/network test below.
                    onFail(new PPPaymentException(PayErrorCode.API_ERR_PAY_LIMIT_EXCEED.code, PayErrorCode.API_ERR_PAY_LIMIT_EXCEED.name()));
                } else if (isFirstPay && result.isFirstPay() == YN.N) { // [최초결제]를 요청했는데 기존 이력이 있는 경우
                    // Only a caller who asked for a first payment is rejected for existing
                    // history; with isFirstPay false the server's flag is ignored. Example:
                    // isFirstPay true and a response of N gives API_ERR_PAY_NOT_FIRST.
                    onFail(new PPPaymentException(PayErrorCode.API_ERR_PAY_NOT_FIRST.code, PayErrorCode.API_ERR_PAY_NOT_FIRST.name()));
                } else {
                    super.onSuccess(result);
                }
            }

            @Override
            public void onFail(PPException ex) {
                // Only timeouts and network errors get a retry dialog; every other exception goes
                // to super.onFail.
                if (ex instanceof PPTimeoutException || ex instanceof PPNetworkException) { // (네트워크 에러)재시도 예외처리를 한다.
                    // 타임아웃/네트워크 에러인 경우 재시도 팝업 생성
                    PPDialogUtil.makeConfirmWithCancelDialog(activity, activity.getString(R.string.pp_network_error), R.string.pp_btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON1) { // 재시도 버튼을 눌렀을때
                                // Retry repeats the whole query with the same arguments and
                                // callback, so certification and limit checks apply again, with no
                                // retry count.
                                requestPaymentLimit(activity, storeInAppId, isFirstPay, mCallback); // 다시 호출
                            } else {
                                // Any other button ends the flow with a PPCancelException instead
                                // of the original error.
                                mCallback.onFail(new PPCancelException());
                            }
                        }
                    });
                } else {
                    super.onFail(ex);
                }
            }
        });
    }

    public static PPStore getStore() {
        return store;
    }

    public static void setStore(final PPStore store) {
        PPPayment.store = store;
    }

    /**
     * transactionId 생성: nanoTime 뒤에 0~999 난수를 붙인다.
     */
    private static String generateTransactionId() {
        // Joins the nanoTime value and an unpadded 0–999 integer. Example: nanoTime 5000123 and
        // random 0.0425 give 42, so the id is "500012342", and its length varies with the random
        // part.
        return System.nanoTime() + "" + (int) (Math.random() * 1000.0);
    }

}
