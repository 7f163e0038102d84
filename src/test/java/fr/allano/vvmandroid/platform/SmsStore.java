package fr.allano.vvmandroid.platform;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * The phone's SMS store (the telephony provider, content://sms and content://mms-sms) as the
 * default SMS app keeps it: one row per SMS received, grouped in threads by address.
 */
public class SmsStore extends ContentProvider {

    /**
     * Opened in onCreate and kept for the provider's lifetime; its rows go away with it.
     */
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // create(null) opens a database held only in memory, with no file behind it.
        mDb = SQLiteDatabase.create(null);
        // UNIQUE on address lets thread() insert without checking first and ignore the conflict
        // for a known address.
        mDb.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, address TEXT UNIQUE)");
        mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT,"
                + " date INTEGER, read INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        // A threadID URI returns a one-row cursor holding the thread id of the recipient
        // parameter, creating the thread if it is new.
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(path.get(0))) {
            MatrixCursor thread = new MatrixCursor(new String[] { "_id" });
            thread.addRow(new Object[] { thread(uri.getQueryParameter("recipient")) });
            return thread;
        }
        String where = selection;
        // For conversations/<id>, the id is parsed as a long, and any caller selection is ANDed in
        // parentheses. For example, conversations/3 with selection read = 0 gives "thread_id = 3
        // AND (read = 0)".
        if ("mms-sms".equals(uri.getAuthority()) && "conversations".equals(path.get(0))) {
            where = "thread_id = " + Long.parseLong(path.get(1)) + (selection == null ? "" : " AND (" + selection + ")");
        }
        return mDb.query("sms", projection, where, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("thread_id", thread(values.getAsString("address")));
        return Uri.withAppendedPath(Uri.parse("content://sms"), String.valueOf(mDb.insert("sms", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // selection and args are ignored; only the row whose _id is the last path segment changes.
        return mDb.update("sms", values, "_id = ?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete("sms", "_id = ?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private long thread(String address) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        // CONFLICT_IGNORE leaves an existing thread row untouched, so the SELECT returns the same
        // id for every SMS from one address.
        mDb.insertWithOnConflict("threads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor c = mDb.rawQuery("SELECT _id FROM threads WHERE address = ?", new String[] { address })) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
