/*
 * Gates an in-app purchase behind a server-side pay-limit check before handing off to a
 * store-specific input screen. onCreate reads the product id, first-pay flag, payload and optional
 * CI values from the launching intent, then runs either the plain or the CI variant of the limit
 * query. Each query result either reports a failure through JSONManager and finishes, or stores
 * the product type and calls showPurchaseView. showPurchaseView resolves the input activity class
 * by reflection from the configured pg and forwards the product id, product type and payload to
 * it.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.payment.api.model.PayLimitResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.api.model.YN;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

public class PPPurchaseActivity extends PPBaseActivity {
	/**
	 * Request code matched in onActivityResult: a result code of 1123899 is handled as a user
	 * cancel, and any other result code triggers a fresh pay-limit query.
	 */
	public static final int REQUIRE_MEMBER_CONFIRM = 1;

	/**
	 * These defaults are overwritten in onCreate by getStringExtra, which yields null when the
	 * extra is absent, so the fields may hold null.
	 */
	private String storeInAppId = "";
	/**
	 * Set only on a successful limit check, just before showPurchaseView forwards it as
	 * PRODUCT_TYPE.
	 */
	private String productType = "";
	private String userPayload = "";
	/**
	 * The query methods take their own copies as parameters, but onActivityResult reads this field
	 * directly.
	 */
	private boolean isFirstPay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a failed check the activity finishes before reading any extras, and no purchase-fail
		// callback is fired.
		if (!Utility.checkValidInstance(true)) {
			finish();
			return;
		}

		PPLog.d("pplus_iap", "PPPurchaseActivity!!");

		storeInAppId = getIntent().getStringExtra("INAPP_ID");
		isFirstPay = getIntent().getBooleanExtra("FIRST_PAY_YN", false);
		userPayload = getIntent().getStringExtra("USER_PAYLOAD");
		String ci = getIntent().getStringExtra("ci");
		String ciIssueDate = getIntent().getStringExtra("ci_issue_date");
		PPLog.d("pplus_iap", "storeInAppID : " + storeInAppId);

		// The CI query is used as soon as either value is present. For example, ci set with a null
		// issue date still goes to onPaylimitCi with a null date.
		if (TextUtils.isEmpty(ci) && TextUtils.isEmpty(ciIssueDate)) {
			onPaylimit(storeInAppId, isFirstPay);
		} else {
			onPaylimitCi(storeInAppId, isFirstPay, ci, ciIssueDate);
		}

		PPLog.d("pplus_iap", "isRequireAdultAuth : " + PPCore.getInstance().isRequireAdultAuth());

	}

	/**
	 * Asks the server whether this product may be bought. If real-name certification is required,
	 * it opens the certification screen and re-runs itself on success, so each repeated
	 * requirement opens certification again.
	 */
	private void onPaylimit(final String storeInAppId, final boolean isFirstPay) {
		PPCore.getInstance().getPayLimit(new ApiCallbackAdapter<PayLimitResult>() {
			@Override
			public void onError(Throwable e) {
				PPLog.d("pplus_iap", "PayLimitRequest onError... :" + e);
				// Failure callbacks carry the current time as the purchase time.
				long purchasedTime = System.currentTimeMillis();
				JSONManager.invokeOnPurchaseFail(storeInAppId, purchasedTime, new MarketFailException(
						ErrorCode.API_ERR_PAY_PPSVR_INTERNAL_ERROR));
				finish();
			}

			@Override
			public void onSuccess(PayLimitResult result) {
				PPLog.d("pplus_iap", " Recv Result : " + result.toString());

				if (result.isRequireCert() == YN.Y) {// 실명제 인증 받아야 함. require_cert
					PPLog.d("pplus_iap", "Require member approve...");

					Activity act = PPPurchaseActivity.this;

					((PPAuthImpl) PPAuth.Factory.getInstance()).openPersonCert(act, "pay", result.getCertUrl(), null, false, new PPCallback<Void>() {
						@Override
						public void onSuccess(Void result) {
							// Re-queries after certification, because the earlier result predates
							// the certification.
							onPaylimit(storeInAppId, isFirstPay);
						}

						@Override
						public void onFail(PPException exception) {
							// Unlike the other failure paths, the cancel is reported with a
							// purchase time of 0.
							JSONManager.invokeOnPurchaseFail(storeInAppId, 0,
									new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL));
							finish();
						}
					});
				} else {// require_cert = N 실명제 인증 불필요.
					PPLog.d("pplus_iap", "don't need member approve!!! ");

					if (result.isPossiblePay() == YN.Y) {
						// The server's first-pay flag only matters when the caller asked for a
						// first payment. With isFirstPay false, a server value of N still proceeds
						// to purchase.
						if (isFirstPay && result.isFirstPay() == YN.N) {
							PPLog.d("pplus_iap", "no first pay, fail to purchase! storeId:" + storeInAppId);
							long purchasedTime = System.currentTimeMillis();
							JSONManager.invokeOnPurchaseFail(storeInAppId, purchasedTime, new MarketFailException(
									ErrorCode.API_ERR_PAY_NOT_FIRST));
							finish();
						} else {
							productType = result.getProductType();
							showPurchaseView(); // 결제 가능
						}
					} else { // result.isPossiblePay() == YN.N
						PPLog.i("pplus_iap", "Purchase limit exceed!!!");
						long purchasedTime = System.currentTimeMillis();
						// The limit and remaining amounts from the result are passed along, so the
						// listener can show how far over the limit the purchase is.
						JSONManager.invokeOnPurchaseFailPayLimit(storeInAppId, purchasedTime, result.getPayLimitAmount(),
								result.getRemainingAmount(), new MarketFailException(ErrorCode.API_ERR_PAY_LIMIT_EXCEED));
						finish();
					}
				}

			}
		}, storeInAppId, isFirstPay);
	}

	/**
	 * CI variant of the limit check. It differs from onPaylimit only in that a certification
	 * requirement is reported as API_ERR_NEED_PERSON_CERT and finishes, instead of opening the
	 * certification screen.
	 */
	private void onPaylimitCi(final String storeInAppId, final boolean isFirstPay, String ci, String ciIssueDate) {
		PPCore.getInstance().getPayLimitCi(new ApiCallbackAdapter<PayLimitResult>() {
			@Override
			public void onError(Throwable e) {
				PPLog.d("pplus_iap", "PayLimitRequest onError... :" + e);
				long purchasedTime = System.currentTimeMillis();
				JSONManager.invokeOnPurchaseFail(storeInAppId, purchasedTime, new MarketFailException(
						ErrorCode.API_ERR_PAY_PPSVR_INTERNAL_ERROR));
				finish();
			}

			@Override
			public void onSuccess(PayLimitResult result) {
				PPLog.d("pplus_iap", " Recv Result : " + result.toString());

				if (result.isRequireCert() == YN.Y) {// 실명제 인증 받아야 함. require_cert
					PPLog.d("pplus_iap", "Require member approve...");
					long purchasedTime = System.currentTimeMillis();
					JSONManager.invokeOnPurchaseFail(storeInAppId, purchasedTime, new MarketFailException(
							ErrorCode.API_ERR_NEED_PERSON_CERT));
					finish();
				} else {// require_cert = N 실명제 인증 불필요.
					PPLog.d("pplus_iap", "don't need member approve!!! ");

					if (result.isPossiblePay() == YN.Y) {
						if (isFirstPay && result.isFirstPay() == YN.N) {
							PPLog.d("pplus_iap", "no first pay, fail to purchase! storeId:" + storeInAppId);
							long purchasedTime = System.currentTimeMillis();
							JSONManager.invokeOnPurchaseFail(storeInAppId, purchasedTime, new MarketFailException(
									ErrorCode.API_ERR_PAY_NOT_FIRST));
							finish();
						} else {
							productType = result.getProductType();
							showPurchaseView(); // 결제 가능
						}
					} else { // result.isPossiblePay() == YN.N
						PPLog.i("pplus_iap", "Purchase limit exceed!!!");
						long purchasedTime = System.currentTimeMillis();
						JSONManager.invokeOnPurchaseFailPayLimit(storeInAppId, purchasedTime, result.getPayLimitAmount(),
								result.getRemainingAmount(), new MarketFailException(ErrorCode.API_ERR_PAY_LIMIT_EXCEED));
						finish();
					}
				}

			}
		}, storeInAppId, isFirstPay, ci, ciIssueDate);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PPCallbackManager gets the first chance at every result; when it consumes one, the
		// member-confirm handling below is skipped.
		if (PPCallbackManager.onActivityResult(requestCode, resultCode, data))
			return;

		PPLog.d("pplus_iap", "activity result... requestCode:" + requestCode + ". resultCode:" + resultCode);

		// Results for any other request code are ignored and the activity stays open.
		if (requestCode == REQUIRE_MEMBER_CONFIRM) {
			if (resultCode == 1123899) {
				PPLog.d("pplus_iap", "Purchae User Cancel...");
				JSONManager.invokeOnPurchaseFail(storeInAppId, 0,
						new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL));
				finish();
			} else { // 인증 성공
				PPLog.d("pplus_iap", "Purchae Next Working...");
				// Uses the fields storeInAppId and isFirstPay set in onCreate. A second
				// certification requirement is treated as an internal error here rather than
				// reopening certification.
				PPCore.getInstance().getPayLimit(new ApiCallbackAdapter<PayLimitResult>() {
					@Override
					public void onError(Throwable e) {
						PPLog.d("pplus_iap", "PayLimitRequest2 onError... :" + e);
						long purchasedTime = System.currentTimeMillis();
						JSONManager.invokeOnPurchaseFail(storeInAppId, purchasedTime, new MarketFailException(
								ErrorCode.API_ERR_PAY_PPSVR_INTERNAL_ERROR));
						finish();
					}

					@Override
					public void onSuccess(PayLimitResult result) {
						PPLog.d("pplus_iap", " Recv Result2 : " + result.toString());
						if (result.isRequireCert() == YN.Y) {
							PPLog.e("pplus_iap", " member approve success... but, require_cert=Y again!!!...");
							long purchasedTime = System.currentTimeMillis();
							JSONManager.invokeOnPurchaseFail(storeInAppId, purchasedTime, new MarketFailException(
									ErrorCode.API_ERR_PAY_PPSVR_INTERNAL_ERROR));
							finish();
						} else {
							PPLog.d("pplus_iap", "don't need member approve!!! ");
							if (result.isPossiblePay() == YN.Y) {
								if (isFirstPay && result.isFirstPay() == YN.N) {
									PPLog.d("pplus_iap", "no first pay, fail to purchase! storeId:" + storeInAppId);
									long purchasedTime = System.currentTimeMillis();
									JSONManager.invokeOnPurchaseFail(storeInAppId, purchasedTime, new MarketFailException(
											ErrorCode.API_ERR_PAY_NOT_FIRST));
									finish();
								} else {
									productType = result.getProductType();
									showPurchaseView(); // 결제 가능
								}
							} else { // result.isPossiblePay() == YN.N
								PPLog.i("pplus_iap", "Purchase limit exceed!!!");
								long purchasedTime = System.currentTimeMillis();
								JSONManager.invokeOnPurchaseFailPayLimit(storeInAppId, purchasedTime,
										result.getPayLimitAmount(), result.getRemainingAmount(), new MarketFailException(
												ErrorCode.API_ERR_PAY_LIMIT_EXCEED));
								finish();
							}
						}
					}
				}, storeInAppId, isFirstPay);
			}
		}
	}

	/**
	 * Loads the input activity for the configured pg by reflection, so a store's classes can be
	 * missing at runtime without breaking this class. It launches that activity with the purchase
	 * data and finishes this one.
	 */
	private void showPurchaseView() {
		Class inputActivityClass = null;

		try {
			// Class.forName throws ClassNotFoundException when the matching jar is not on the
			// classpath; that case is handled below.
			switch (PPCore.getInstance().getConfig().optionalConfig.pg) {
				case TSTORE:
					inputActivityClass = Class.forName("com.brareno.ui.activity.PPPurchaseTstoreInputActivity");
					break;
				case OLLEHMARKET:
					inputActivityClass = Class.forName("com.brareno.ui.activity.PPPurchaseOllehInputActivity");
					break;
				case OZMARKET:
					inputActivityClass = Class.forName("com.brareno.ui.activity.PPPurchaseOzStoreInputActivity");
					break;
				case GOOGLEPLAY:
					inputActivityClass = Class.forName("com.brareno.ui.activity.PPPurchaseGoogleplayInputActivity");
					break;
			}
		} catch (ClassNotFoundException e) {
			// The generic name stays in the log message when pg matches none of the four stores.
			String fileName = "Purchase jar";

			switch (PPCore.getInstance().getConfig().optionalConfig.pg) {
				case TSTORE:
					fileName = "pp_tstorePayment.jar";
					break;
				case OLLEHMARKET:
					fileName = "pp_ollehPayment.jar";
					break;
				case OZMARKET:
					fileName = "pp_ozPayment.jar";
					break;
				case GOOGLEPLAY:
					fileName = "pp_googlePayment.jar";
					break;
			}

			Log.e("pplus_iap",
			        "Failed to load " + fileName + " file. Do you include this file to the project classpath?");
			JSONManager.invokeOnPurchaseFail(storeInAppId, System.currentTimeMillis(), new MarketFailException(
					ErrorCode.API_ERR_PAY_PPSVR_INTERNAL_ERROR));
			// Only this failure path sets RESULT_CANCELED; the other failure paths finish without
			// setting a result.
			setResult(RESULT_CANCELED);
			finish();
			return;
		} catch (IllegalStateException e) {
			// An IllegalStateException raised during the lookup is reported as an internal error
			// rather than crashing the activity.
			Log.w("pplus_iap", "onCreate_ISE! in Unity, there is a starnge phenomenon, when memory leak..");
			JSONManager.invokeOnPurchaseFail(storeInAppId, System.currentTimeMillis(), new MarketFailException(
					ErrorCode.API_ERR_PAY_PPSVR_INTERNAL_ERROR));
			finish();
			return;
		}

		// This is null when pg matches none of the four stores. The activity then reports a
		// purchase failure and finishes.
		if (inputActivityClass == null) {
			JSONManager.invokeOnPurchaseFail(storeInAppId, System.currentTimeMillis(), new MarketFailException(
					ErrorCode.API_ERR_PAY_PPSVR_INTERNAL_ERROR));
			finish();
		} else {
			// The extras reuse the key names read in onCreate, so the input activity receives the
			// same product id and payload.
			Intent i = new Intent(this, inputActivityClass);
			i.putExtra("INAPP_ID", storeInAppId);
			i.putExtra("PRODUCT_TYPE", productType);
			i.putExtra("USER_PAYLOAD", userPayload);

			startActivity(i);
			// Finishing after the launch keeps this gate activity off the back stack, so returning
			// from the input screen does not come back here.
			finish();
		}
	}
}
