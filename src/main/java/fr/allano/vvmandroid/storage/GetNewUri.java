/*
 * Contact lookup helpers that use the ContactsContract API; GroupSort calls them only when the SDK
 * version is ECLAIR or later.
 */
package fr.allano.vvmandroid.storage;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

public class GetNewUri {

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    static Uri getURIAPIV5(String phonenum){
        // The phone number is URI-encoded before it is appended to the phone lookup filter URI.
        return Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phonenum));
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    static String getDisplayNameAPIV5(Cursor cursor) {
        // Reads the cursor's current row; getColumnIndex returns -1 when the column is absent.
        return cursor.getString(cursor.getColumnIndex("display_name"));
    }
}
