/*
 * Tests contact lookups by phone number through ContactCache, ContactAPI and LegacyContactAPI
 * against PhoneContacts, a provider registered for both the current and the old contacts
 * authorities. It checks the fields read, that a second lookup reuses the cached object without
 * querying, that refreshContact re-reads a changed name, and how unknown and anonymous numbers
 * come back unmatched or renamed.
 */
package fr.allano.common.android.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Base64;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

/** Contact lookups by phone number against the phone's contacts (a small provider below). */
@RunWith(RobolectricTestRunner.class)
public class ContactCacheTest {
    static final String NUMBER = "+33612345678";

    /** The phone's contacts: Jane Doe, mobile NUMBER, two e-mails and a photo. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Counts every query; tests compare it before and after a lookup to prove a cache hit.
         * Static, as Robolectric builds the provider instance itself.
         */
        static int sQueries;
        /**
         * Static so a test can rename the contact between lookups; setUp puts the first name back.
         */
        static String sName = "Jane Doe";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            sQueries++;
            String path = uri.getPath();
            MatrixCursor cursor = new MatrixCursor(projection);
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("_id", 7L);
            row.put("lookup", "7i");
            row.put("display_name", sName);
            row.put("type", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            row.put("photo_id", 1L);
            // A lookup path ending in the number, or in the current name, returns the contact row.
            if (path.endsWith("/" + NUMBER) || path.endsWith("/" + sName)) {
                add(cursor, projection, row);
            } else if (path.endsWith("/photo")) {
                // The photo row carries image bytes from a Base64 string in data15.
                row.put("data15", Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk"
                        + "+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT));
                add(cursor, projection, row);
            } else if (path.contains("email") && "7".equals(args[0])) {
                for (String mail : new String[] {"jane@example.org", "jd@example.net"}) {
                    row.put("data1", mail);
                    row.put("data", mail);
                    add(cursor, projection, row);
                }
            }
            return cursor;
        }

        private static void add(MatrixCursor cursor, String[] projection, Map<String, Object> row) {
            // Values follow the projection's order; a column the row lacks is filled with null.
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // The same provider answers both authorities, so the current and the legacy API see one
        // contact.
        Robolectric.setupContentProvider(PhoneContacts.class, Contacts.AUTHORITY);
        PhoneContacts.sQueries = 0;
        PhoneContacts.sName = "Jane Doe";
        // The provider fields and the cache are static and outlive a test, so each is reset here.
        ContactCache.getInstance().wipe();
    }

    @Test
    public void contactIsReadFromThePhoneAndCached() {
        ContactWrapper contact = ContactCache.getInstance().getContact(NUMBER);

        assertEquals(7, contact.getId());
        assertEquals("Jane Doe", contact.getDisplayName());
        assertEquals(NUMBER, contact.getPhone());
        assertEquals("Mobile", contact.getLabel());
        assertEquals(Arrays.asList("jane@example.org", "jd@example.net"), contact.getMail());
        assertNotNull(contact.getImage());

        int queries = PhoneContacts.sQueries;
        assertSame(contact, ContactCache.getInstance().getContact(NUMBER));
        // No new query means the second lookup came from the cache, as the same object proves.
        assertEquals(queries, PhoneContacts.sQueries);

        PhoneContacts.sName = "Jane Smith";
        // refreshContact must re-query: the renamed contact is read back, not the cached one.
        ContactCache.getInstance().refreshContact(NUMBER);
        assertEquals("Jane Smith", ContactCache.getInstance().getContact(NUMBER).getDisplayName());
    }

    @Test
    public void unknownAndAnonymousNumbersGiveUnmatchedContacts() {
        ContactWrapper unknown = ContactCache.getInstance().getContact("0999");
        assertTrue(unknown.isUnmatched());
        assertEquals("0999", unknown.getDisplayName());
        assertEquals("", unknown.getLabel());
        // An unmatched contact has no contact URI.
        assertNull(ContactAPI.getAPI().getContactUri(unknown.getId()));

        // The operator's anonymous sender text maps to the anonymous display name from resources
        // instead of an unmatched number.
        String anonymous = Application.getContext().getString(R.string.operator_anonymous_sender);
        assertEquals(Application.getContext().getString(R.string.anonymous_name),
                ContactCache.getInstance().getContact(anonymous).getDisplayName());
    }

    @Test
    public void legacyApiReadsTheOldContactsProvider() {
        LegacyContactAPI legacy = new LegacyContactAPI();
        ContactWrapper contact = legacy.getContact(NUMBER);

        assertEquals(7, contact.getId());
        assertEquals("Jane Doe", contact.getDisplayName());
        assertEquals("Mobile", contact.getLabel());
        assertArrayEquals(new String[] {"jane@example.org", "jd@example.net"}, contact.getMail().toArray());
        // The legacy API builds its URI from the id under the old people path.
        assertEquals(Uri.parse("content://contacts/people/7"), legacy.getContactUri(7));
        assertTrue(legacy.getContact("0999").isUnmatched());
    }
}
