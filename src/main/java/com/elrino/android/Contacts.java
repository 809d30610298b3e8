/*
 * Looks up the contact display name for a phone-number string. It returns null for blank input, a
 * missing READ_CONTACTS grant, no match, or any Exception during the query.
 */
package com.elrino.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class Contacts {
    public static final Contacts INSTANCE = new Contacts();

    private Contacts() {
    }

    public final String name(Context context, String number) {
        context.getClass();
        if (number == null || StringsKt.isBlank(number)) {
            return null;
        }
        // Returning null without the permission avoids a query that would be refused.
        if (context.checkSelfPermission("android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // The number is URI-encoded so characters such as '+' or '#' stay inside one path segment
        // of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"display_name"}, null, null, null);
            if (cursor == null) {
                return null;
            }
            String displayName;
            try {
                // The projection has one column, so index 0 is display_name. Only the first match
                // is used, and an empty cursor yields null.
                displayName = cursor.moveToFirst() ? cursor.getString(0) : null;
            } catch (Throwable th) {
                // Close the cursor, keeping the original failure as the cause
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
            cursor.close();
            return displayName;
        } catch (Exception e) {
            return null;
        }
    }
}
