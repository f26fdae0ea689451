/*
 * Lets a member who has already been verified set a new password and then sign in with it.
 * onCreate reads the AuthInfo argument, and the view backs out at once if it is missing. Otherwise
 * the id field is locked to the PMANG ids from AuthInfo and the password field shows a live format
 * warning. The button checks id, password format and confirmation, then calls requestPasswordReset
 * with the AuthInfo token; a true result calls onTaskLoad, and getTask supplies a login with the
 * entered id and new password. Result code "107" fetches fresh AuthInfo, stores it and retries the
 * reset.
 */
package com.brareno.member.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.task.PPWorkTask;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.PPMemberError;
import com.brareno.member.api.PPAuthApi;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.model.AuthId;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.member.api.model.MemberAttribute;
import com.brareno.member.fragment.login.PPLoginBaseFragment;
import com.brareno.member.util.PPValidatorUtil;
import com.brareno.member.widget.PPEditItem;
import com.brareno.network.exception.PPApiException;

public class PPPasswordResetFragment extends PPLoginBaseFragment {

	private LinearLayout llPassWarn;

	private PPEditItem editPwConfirm;
	/**
	 * Holds the token and candidate ids. After a "107" re-verification it is replaced and also
	 * written back into the arguments, so the new value is what onCreate reads on recreation.
	 */
	private AuthInfo authInfo;

	@Override
	public String getTitle() {
		return getString(R.string.pp_reset_password);
	}

	@Override
	public int getContentLayout() {
		return R.layout.pp_frag_reset_password;
	}

	@Override
	protected PPWorkTask<?, ?> getTask() {
		return PPLoginApi.requestLogin(context, editId.getEditValue(), editPw.getEditValue(), ppCallback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// API 33 added the typed getSerializable; older versions use the untyped call with a cast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			authInfo = requireArguments().getSerializable("authInfo", AuthInfo.class);
		} else {
			authInfo = (AuthInfo) requireArguments().getSerializable("authInfo");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Checked before super.onViewCreated, so none of the base setup runs without verification
		// data.
		if (authInfo == null) {
			onBackPressed();
			return;
		}

		super.onViewCreated(view, savedInstanceState);

		llPassWarn = view.findViewById(R.id.pp_ll_reset_password_warn);

		editPwConfirm = view.findViewById(R.id.pp_edit_pass_confirm);

		// The warning starts visible; PasswordListener hides it once the typed text passes the
		// password format check.
		llPassWarn.setVisibility(View.VISIBLE);
		editPwConfirm.getEdit().setTransformationMethod(new PasswordTransformationMethod());
		// The visible-password variation turns off suggestions, while the transformation method
		// still masks the characters.
		editPwConfirm.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		PasswordListener listener = new PasswordListener();
		editPw.getEdit().addTextChangedListener(listener);
		editPw.getEdit().setOnEditorActionListener(listener);

		// The inherited login button runs validation and then the reset instead of logging in
		// directly.
		btnLogin.setOnClickListener(v -> {
			if (!checkEditTextField()) {
				return;
			}
			resetPasswordProcess();
		});
	}

	@Override
	protected boolean checkEditTextField() {
		// Checks run in order and stop at the first failure, each showing one dialog; for an empty
		// id, confirming the dialog opens the id dropdown.
		if (TextUtils.isEmpty(editId.getEditValue())) {
			PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_login_select_email), (dialog, which) -> editId.getAutoCompleteTextView().showDropDown());
			return false;
		} else if (!PPValidatorUtil.isValidMemberAttrFormat(MemberAttribute.PASSWORD, editPw.getEditValue())) {
			editPw.requestFocus();
			PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_signup_pass_wrong_detail));
			return false;
		} else if (!editPw.getEditValue().equals(editPwConfirm.getEditValue())) {
			editPwConfirm.requestFocus();
			PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_reset_error_password_confirm));
			return false;
		}
		return true;
	}

	private void resetPasswordProcess() {
		PPCallback<Boolean> callback = new PPCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				// A null or false result counts as failure; only true moves on to the login load.
				if (result == null || !result) {
					PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_base_error));
				} else {
					// succeeded
					onTaskLoad();
				}
			}

			@Override
			public void onFail(final PPException e) {
				// Code "107" fetches new verification data and reruns the whole reset with it; any
				// other failure shows the member error dialog.
				if (e instanceof PPApiException && "107".equals(((PPApiException) e).getResultCode())) {
					// member verify again!
					PPAuthApi.requestMemberAuthInfo(new PPCallbackWrapped<Boolean, AuthInfo>(this) {
						@Override
						public void onSuccess(AuthInfo result) {
							requireArguments().putSerializable("authInfo", result);
							authInfo = result;
							resetPasswordProcess();
						}
					});
				} else {
					PPMemberError.showErrorDialog(context, e);
				}
			}
		};

		PPCallbackDialog<Boolean> dialog = new PPCallbackDialog<>(context, callback);
		// The token is read from the current authInfo at call time, so a retry after "107" uses
		// the refreshed token.
		PPWorkTask<Boolean, PPCallback<Boolean>> task = PPAuthApi.requestPasswordReset(authInfo.getToken(), editId.getEditValue(), editPw.getEditValue(), dialog);
		dialog.setTask(task);
	}

	@Override
	protected void setLastLoginId() {
		// The id cannot be typed; with no ids in authInfo, the field stays disabled and offers no
		// choices.
		editId.setEnabled(false);

		// set pmang id as arrow
		if (authInfo.getPmangids() == null || authInfo.getPmangids().isEmpty()) {
			return;
		}

		editId.getIconArrow().setVisibility(View.VISIBLE);
		ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.pp_row_dropdown);
		editId.getAutoCompleteTextView().setAdapter(adapter);
		// Only entries whose sns code is "PMANG" are listed.
		for (AuthId authId : authInfo.getPmangids()) {
			if ("PMANG".equals(authId.getSnsCd())) {
				adapter.add(authId.getPmangId());
			}
		}
		// A threshold of 100 characters keeps typing from opening the dropdown, so it appears only
		// when shown explicitly.
		editId.getAutoCompleteTextView().setThreshold(100);
		if (!adapter.isEmpty()) {
			// Posted to the main looper rather than called directly, so showDropDown runs after
			// the current UI pass.
			new Handler(Looper.getMainLooper())
					.post(() -> editId.getAutoCompleteTextView().showDropDown());
		}
	}

	private class PasswordListener implements TextWatcher, TextView.OnEditorActionListener {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (PPValidatorUtil.isValidMemberAttrFormat(MemberAttribute.PASSWORD, s.toString())) {
				llPassWarn.setVisibility(View.GONE);
			} else {
				llPassWarn.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The done action or the Enter key triggers the same validation and reset as tapping
			// the button; returning false leaves default editor handling in place.
			if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				btnLogin.performClick();
			}
			return false;
		}
	}
}
