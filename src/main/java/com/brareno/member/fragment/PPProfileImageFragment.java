/*
 * Runs the gallery pick when the fragment is first created, reads the chosen image's bytes through
 * the content resolver, Base64-encodes them and sends them to the profile-image update request
 * behind a callback dialog. A pick that returns no data or a non-OK code fails with a null
 * exception. A read error fails with the gallery message. An update failure keeps the server's
 * code but swaps in the update message. On success the returned URL becomes the activity result
 * under "value" and the screen finishes.
 */
package com.brareno.member.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.brareno.R;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPFragment;
import com.brareno.member.api.PPMemberApi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Invisible fragment that picks an image from the gallery and makes it the member's profile
 * image. The image's URL is returned under "value"; backing out of the gallery cancels.
 */
public class PPProfileImageFragment extends PPFragment {

    /**
     * The launcher is registered in a field initializer, so it exists before onCreate launches it.
     */
    private final ActivityResultLauncher<Intent> pickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A non-OK code such as back pressed, a missing result intent and an intent
                // without a content URI are all handled as the same failure.
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
                    onFail(null);
                    return;
                }
                byte[] image;
                // try-with-resources closes the stream. If openInputStream gives null, transferTo
                // throws, and the catch turns that into the gallery error.
                try (InputStream in = requireActivity().getContentResolver().openInputStream(result.getData().getData())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    image = out.toByteArray();
                } catch (Exception e) {
                    onFail(new PPException(-1, getString(R.string.pp_profile_image_error_gallery)));
                    return;
                }
                // NO_WRAP keeps the Base64 text on one line with no newline characters.
                upload(Base64.encodeToString(image, Base64.NO_WRAP));
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As with the contact picker: after recreation the gallery is already open.
        if (savedInstanceState == null) {
            pickerLauncher.launch(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        }
    }

    private void upload(String image) {
        PPCallbackDialog<String> dialog = new PPCallbackDialog<String>(context, null) {
            @Override
            public void onSuccess(String url) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("value", url));
                finish();
            }

            @Override
            public void onFail(PPException e) {
                PPProfileImageFragment.this.onFail(new PPException(e.getCode(), getString(R.string.pp_profile_image_error_update)));
            }
        };
        // The task is handed to the same dialog that receives its result through the overrides
        // above.
        dialog.setTask(PPMemberApi.requestProfileImageUpdate(image, dialog));
    }

    @Override
    protected int getMainLayout() {
        // Both layouts are zero, so the fragment shows nothing of its own and only runs the picker
        // and the upload.
        return 0;
    }

    @Override
    protected int getContentLayout() {
        return 0;
    }
}
