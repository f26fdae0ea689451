/*
 * Runs the system contact picker from a fragment that shows no layout of its own, then exports the
 * picked contacts through the member service. On first creation onCreate launches the picker
 * intent. The registered result callback passes the result code and data to PPContactPickerHelper,
 * which reports either parsed Contacts or a failure. On success exportContacts starts an export
 * task bound to a callback dialog, returns the resulting Long to the host as a RESULT_OK extra
 * named "value", and finishes.
 */
package com.brareno.member.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPFragment;
import com.brareno.base.task.PPWorkTask;
import com.brareno.member.PPMember;
import com.brareno.member.api.model.Contacts;
import com.brareno.member.internal.PPMemberImpl;
import com.brareno.member.util.PPContactPickerHelper;

/**
 * Invisible fragment that handles Android Contact Picker activity.
 */
public class PPContactPickerFragment extends PPFragment {

    /**
     * Registered in a field initializer so registration happens before the fragment reaches the
     * created state, which the Activity Result API requires; launching is left to onCreate.
     */
    private final ActivityResultLauncher<Intent> pickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> PPContactPickerHelper.handlePickerResult(requireActivity(), result.getResultCode(), result.getData(), new PPCallback<Contacts>() {
                @Override
                public void onSuccess(Contacts contacts) {
                    exportContacts(contacts);
                }

                @Override
                public void onFail(PPException e) {
                    PPContactPickerFragment.this.onFail(e);
                }
            }));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped when state is restored, so a recreated fragment does not open a second picker;
        // the Activity Result API delivers a pending result to the re-registered launcher instead.
        if (savedInstanceState == null) {
            pickerLauncher.launch(PPContactPickerHelper.createPickerIntent());
        }
    }

    private void exportContacts(Contacts contacts) {
        PPCallbackDialog dialog = new PPCallbackDialog<Long>(context, null) {

            @Override
            public void onSuccess(Long value) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("value", value));
                finish();
            }

            @Override
            public void onFail(PPException e) {
                PPContactPickerFragment.this.onFail(e);
            }
        };
        // The cast is needed because exportContactsFromPicker is called on the implementation
        // type; the returned task is handed to the dialog through setTask.
        PPWorkTask<Long, PPCallback<Long>> task = ((PPMemberImpl) PPMember.Factory.getInstance()).exportContactsFromPicker(context, contacts, dialog);
        dialog.setTask(task);
    }

    @Override
    protected int getMainLayout() {
        // Both layout ids are 0 because the fragment draws nothing itself.
        return 0;
    }

    @Override
    protected int getContentLayout() {
        return 0;
    }
}
