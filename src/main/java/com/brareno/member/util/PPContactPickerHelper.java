package com.brareno.member.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.member.api.model.Contacts;
import com.brareno.member.api.model.ContactsItem;
import com.brareno.member.api.model.ContactsItemSelf;

import java.util.ArrayList;

/**
 * 연락처 피커 실행 및 결과 파싱을 담당하는 헬퍼.
 * <p>
 * Android 16(API 36) 이하: {@code ACTION_PICK}으로 단일 선택.
 * Android 17(API 37) 이상: {@code EXTRA_ALLOW_MULTIPLE}로 다중 선택 지원.
 * </p>
 */
public class PPContactPickerHelper {

    private static final PPLogger logger = PPLoggerFactory.getLogger(PPContactPickerHelper.class);
    /**
     * SDK level compared against Build.VERSION.SDK_INT. The class doc maps 37 to Android 17.
     */
    private static final int ANDROID_17 = 37;

    private PPContactPickerHelper() {
    }

    /**
     * 연락처 피커 인텐트를 생성한다.
     * Android 17+에서는 {@code EXTRA_ALLOW_MULTIPLE}을 추가하여 다중 선택을 지원한다.
     *
     * @return 연락처 피커 인텐트
     */
    public static Intent createPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        if (Build.VERSION.SDK_INT >= ANDROID_17) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        return intent;
    }

    /**
     * 피커 결과를 파싱하여 {@link Contacts}를 반환한다.
     * Android 17+의 {@code ClipData}와 기존 {@code Intent.getData()} 양쪽을 처리한다.
     *
     * @param activity 호스트 액티비티 (ContentResolver 접근용)
     * @param resultCode onActivityResult의 resultCode
     * @param intent onActivityResult의 data
     * @param callback 결과 콜백
     */
    public static void handlePickerResult(Activity activity, int resultCode, Intent intent,
                                           PPCallback<Contacts> callback) {
        // A non-OK result code or a missing intent counts as a cancel.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            callback.onFail(new PPCancelException());
            return;
        }

        try {
            ArrayList<ContactsItem> friends = new ArrayList<>();

            // ClipData is used only when present, even on 37 and above. Otherwise the single URI
            // from getData is used, so single-pick results still work there.
            if (Build.VERSION.SDK_INT >= ANDROID_17 && intent.getClipData() != null) {
                // Android 17+: ClipData로 다중 선택 처리
                ClipData clipData = intent.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri contactUri = clipData.getItemAt(i).getUri();
                    // URIs that resolve to no contact are skipped rather than failing the whole
                    // result.
                    ContactsItem contact = PPContactsUtil.getContactFromUri(activity, contactUri);
                    if (contact != null) {
                        friends.add(contact);
                    }
                }
            } else if (intent.getData() != null) {
                // 기존 단일 선택 처리
                ContactsItem contact = PPContactsUtil.getContactFromUri(activity, intent.getData());
                if (contact != null) {
                    friends.add(contact);
                }
            }

            // An empty selection is reported as a plain PPException with code -1, not as a cancel.
            // This lets callers tell "nothing picked" apart from the user backing out.
            if (friends.isEmpty()) {
                callback.onFail(new PPException(-1, "No contacts selected"));
                return;
            }

            Contacts contactsResult = new Contacts();
            contactsResult.my = new ContactsItemSelf(
                    PPDeviceUtil.getCountryISO(activity),
                    PPDeviceUtil.getMyNumber(activity),
                    "", "", "");
            contactsResult.friend = friends;
            callback.onSuccess(contactsResult);

        } catch (Exception e) {
            logger.e("Failed to parse picker result", e);
            callback.onFail(new PPException(-1, e.getMessage()));
        }
    }
}
