package com.brareno.member.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.brareno.member.api.model.ContactsItem;

/**
 * Reads contacts from the device's contacts provider.
 */
public class PPContactsUtil {

    private PPContactsUtil() {
    }

    /**
     * The contact of a phone entry URI (as the contact picker returns it), or null when the URI
     * names no entry with a number.
     */
    public static ContactsItem getContactFromUri(Activity activity, Uri uri) {
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.getString(1) == null) {
                return null;
            }
            return new ContactsItem(cursor.getString(0), cursor.getString(1), "");
        }
    }
}
