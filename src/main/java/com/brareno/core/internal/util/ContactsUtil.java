/*
 * Reads every phone number from the contacts provider into a list, then publishes it in one
 * volatile write, so readers see either the previous list or the finished one.
 */
package com.brareno.core.internal.util;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.brareno.base.PPBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone numbers of the device's contacts, read once at start (needs READ_CONTACTS).
 */
public final class ContactsUtil {
    private static volatile List<String> phoneNumbers = Collections.emptyList();

    private ContactsUtil() {
    }

    public static void initContacts() {
        List<String> numbers = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = PPBase.Factory.getInstance().getAppContext().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            // A null cursor leaves the list empty; there is one entry per phone row, so a number
            // stored twice appears twice.
            while (cursor != null && cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            PPLog.w("pplus", "reading contacts failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        phoneNumbers = numbers;
    }
}
