/*
 * Login screen with its own title and layout that reads an AuthInfo from the "authInfo" argument.
 * It fills a guide line with the number of listed ids and the limit count, and offers those ids in
 * the id field's dropdown. A reset-password link opens the password reset screen prefilled with
 * the typed id.
 */
package com.brareno.member.fragment.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.member.fragment.PPPasswordResetFragment;

public class PPLoginMergeFragment extends PPLoginFragment {
	@Override
	public String getTitle() {
		return getString(R.string.pp_login_exist);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.pp_frag_login_approve_exceeded;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// getArguments() must not be null; with no "authInfo" entry the guide keeps the text from
		// the layout.
		AuthInfo authInfo = (AuthInfo) getArguments().getSerializable("authInfo");
		if (authInfo != null) {
			TextView tvGuide = view.findViewById(R.id.pp_tv_approve_exceeded_guide);
			tvGuide.setText(getString(R.string.pp_login_approve_exceeded_count_guide, authInfo.getPmangidList().size(), authInfo.getLimitCount()));
		}

		view.findViewById(R.id.pp_tv_reset_pw).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A password reset needs an entered id. The typed value goes on as "prefillEmail",
				// together with a copy of this fragment's arguments.
				if (TextUtils.isEmpty(editId.getEditValue())) {
					PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_login_blank_email));
				} else {
					addContent(PPPasswordResetFragment.class.getName(), new PPArguBundle(getArguments())
							.putString("prefillEmail", editId.getEditValue()).getBundle());
				}
			}
		});
	}

	@Override
	protected void setLastLoginId() {
		// The dropdown arrow and the adapter are set only when the id list is present and
		// non-empty.
		AuthInfo authInfo = (AuthInfo) getArguments().getSerializable("authInfo");
		if (authInfo != null && authInfo.getPmangidList() != null && !authInfo.getPmangidList().isEmpty()) {
			editId.getIconArrow().setVisibility(View.VISIBLE);
			editId.getAutoCompleteTextView().setAdapter(new ArrayAdapter<String>(context, R.layout.pp_row_dropdown, authInfo.getPmangidList()));
		}
	}
}
