package fr.allano.vvmandroid.storage;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.text.TextUtils;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.util.Comparator;
import java.util.UUID;

/**
 * Class use to set up and compare MessageGroup
 *
 */

public abstract class GroupSort {

    private final String PhoneLookup_LOOKUP_KEY = "lookup";
    private final String PhoneLookup_DISPLAY_NAME = "display_name";
    private final String PhoneLookup_TYPE = "type";
    private final String PhoneLookup_PHOTO_ID = "photo_id";

    protected boolean mAllowGrouping;

    /**
     * Both comparators forward to the abstract compare methods, so each subclass's ordering
     * applies.
     */
    private final Comparator<Message> mMessageComparator = new Comparator<Message>() {
        public int compare(Message lhs, Message rhs) {
            return GroupSort.this.compare(lhs, rhs);
        }
    };

    private final Comparator<MessageGroup> mMessageGroupComparator = new Comparator<MessageGroup>() {
        public int compare(MessageGroup lhs, MessageGroup rhs) {
            return GroupSort.this.compare(lhs, rhs);
        }
    };

    /**
     * When grouping is off, subclasses fall back to the random per-message key.
     */
    public GroupSort(boolean allowGrouping) {
        mAllowGrouping = allowGrouping;
    }

    public GroupSort() {
        this(true);
    }

    /**
     * By default, every message gets its own group
     *
     * @param msg the message to place
     * @return an identifier for the group where to put this message
     * The default is a simple UUID to allow separated group
     */
    public String getGroupKey(Message msg) {
        // Create a distinct group
        return UUID.randomUUID().toString();
    }

    protected abstract int compare(Message lhs, Message rhs);

    protected abstract int compare(MessageGroup lhs, MessageGroup rhs);

    /**
     * Toggle message grouping
     * @param allow message grouping if true
     */
    public final void allowGrouping(boolean allow) {
        mAllowGrouping = allow;
    }

    /**
     * Provide access to Message sorting
     * @return a Message Comparator
     */
    public final Comparator<Message> getMessageComparator() {
        return mMessageComparator;
    }

    /**
     * Provide access to MessageGroup sorting
     * @return a MessageGroup Comparator
     */
    public final Comparator<MessageGroup> getMessageGroupComparator() {
        return mMessageGroupComparator;
    }

    @SuppressLint("NewApi")
    protected String getMsgContactName(String phonenum) {
        int sdkVersion = VVMApplication.getServiceConfiguration().getSdkVersion();
        String[] contactProjection = {"_id", PhoneLookup_LOOKUP_KEY, PhoneLookup_DISPLAY_NAME, PhoneLookup_TYPE, PhoneLookup_PHOTO_ID};
        Uri ContactsUri;

        // From SDK level 5 the PhoneLookup filter URI is used; older levels use the legacy
        // Contacts contact-methods URI.
        if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
            ContactsUri = GetNewUri.getURIAPIV5(phonenum);
        } else {
            ContactsUri = Uri.withAppendedPath((Contacts.ContactMethods.CONTENT_URI), Uri.encode(phonenum));
        }

        Cursor cursor = null;
        if (ContactsUri != null) {
            cursor = Application.getContext().getContentResolver().query(ContactsUri, contactProjection, null, null, null);
        }

        // Only the first matching contact row is used.
        if (cursor != null && cursor.moveToNext()) {

            String displayName;

            if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
                displayName = GetNewUri.getDisplayNameAPIV5(cursor);
            } else {
                displayName = cursor.getString(cursor.getColumnIndex(PhoneLookup_DISPLAY_NAME));
            }

            cursor.close();
            if (!(TextUtils.isEmpty(displayName))) {
                    return displayName;
            }
        }

        // Also covers the no-match and empty-name paths, where the cursor was not closed above.
        if (cursor != null) {
            cursor.close();
        }

        return phonenum;
    }
}
