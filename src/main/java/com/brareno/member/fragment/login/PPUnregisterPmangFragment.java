/*
 * The unregister button opens a confirm/cancel dialog, and only the positive button starts the
 * task that sends the unregister request. Success is not passed straight on: a logout runs first,
 * and the base success runs only once the logout succeeds. A failed logout becomes the screen's
 * failure, even though the unregister itself went through.
 */
package com.brareno.member.fragment.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPTaskFragment;
import com.brareno.base.task.PPWorkTask;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.PPMember;
import com.brareno.member.api.PPLoginApi;

/**
 * Unregisters the logged-in pmang id after a confirmation, then logs out; the result is true.
 */
public class PPUnregisterPmangFragment extends PPTaskFragment<Boolean> {

    @Override
    public String getTitle() {
        return getString(R.string.pp_unregister_member);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_unregister;
    }

    @Override
    protected PPWorkTask<?, ?> getTask() {
        return PPLoginApi.requestUnregister(ppCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.pp_btn_unregister).setOnClickListener(v ->
                PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_unregister_confirm_guide), R.string.pp_unregister, (dialog, which) -> {
                    // Any other button, such as cancel, sends no request and leaves the screen as
                    // it is.
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        onTaskLoad();
                    }
                }));
    }

    @Override
    protected void onSuccess(Boolean result) {
        // The account is gone; its session ends with a logout.
        PPMember.Factory.getInstance().logout(requireActivity(), new PPCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean loggedOut) {
                // Passes on the unregister result rather than the logout's value.
                PPUnregisterPmangFragment.super.onSuccess(result);
            }

            @Override
            public void onFail(PPException e) {
                PPUnregisterPmangFragment.this.onFail(e);
            }
        });
    }
}
