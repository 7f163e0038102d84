/*
 * Stores voicemail messages and greetings in one SQLite database and serves them to the rest of
 * the app through a ContentProvider. The database file sits in a folder picked from the service
 * configuration: the app's internal path, or a hidden folder on external storage. The UriMatcher
 * turns each URI into a code, and query, insert, update and delete use that code to pick a table;
 * itemWhere and itemArgs narrow item URIs to one row id. The nested helper keeps one cached
 * database, checks that external storage is mounted, creates or upgrades the schema inside a
 * transaction, and falls back to a read-only open. Any SQLiteException in an operation puts the
 * app into read-only mode, and a successful update clears that mode again when the storage has
 * free space.
 */
package fr.allano.vvmandroid.storage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import fr.allano.common.android.contacts.ContactCache;
import fr.allano.common.android.contacts.ContactWrapper;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.service.notification.StorageNotification;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Content provider for VVM messages and greetings
 */
public class VVMProvider extends ContentProvider {
    
    /**
     * Hidden folder under the external storage root, built once when the class loads.
     * getStoragePath returns it unless storage is configured as "internal", and both database open
     * methods create it with mkdirs before opening.
     */
    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory() + "/.sw-vvm";
    /**
     * The authority for the VVM provider
     */
    public static final String AUTHORITY = "fr.allano.provider.vvmclient";

    /**
     * The path for message URIs
     */
    public static final String MESSAGES_PATH = "messages";

    /**
     * The path for messages_has URI, used to check whether at least one message exists
     */
    public static final String MESSAGE_HAS_PATH = "messages_has";

    /**
     * Matched to MESSAGES_HAS, so a query on it returns the raw LIMIT 1 cursor built in query.
     */
    private static final Uri HAS_MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/" + MESSAGE_HAS_PATH);

    /**
     * The path for greetings URIs
     */
    public static final String GREETINGS_PATH = "greetings";

    /**
     * The path to provoke reset of DB
     */
    private static final String RESET_PATH = ".reset";
    
    /**
     * URI for resetting DB
     */
    public static final Uri RESET_URI = Uri.parse("content://" + AUTHORITY + "/" + RESET_PATH);
    
    /**
     * Goes through the content resolver, so the call reaches this provider's MESSAGES_HAS branch,
     * which returns at most one row whose SYNC value is not 2. A null cursor counts as no
     * messages, which covers an unmounted store and a helper that was never built. The cursor is
     * closed here and never handed to the caller.
     */
    public static boolean hasMessages() {
        Cursor cursor = Application.getContext().getContentResolver().query(HAS_MESSAGES_URI, null, null, null, null);
        boolean hasMessages = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return hasMessages;
    }
    
    /**
     * URI match codes. Each value only has to differ from the others and from UriMatcher.NO_MATCH
     * (-1), because every switch below compares against them.
     */
    private static final int MESSAGES = 100;
    private static final int MESSAGES_ID = 101;
    private static final int MESSAGES_HAS = 102;

    private static final int GREETINGS = 200;
    private static final int GREETINGS_ID = 201;
    private static final int RESET = 1;
    
    
    

    /**
     * Filled once in the static block and then only read, by the operations and by itemWhere and
     * itemArgs.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Passed to the super constructor, but the file that actually opens is the full path built by
     * the helper's getDatabaseName override.
     */
    private static final String DATABASE_NAME = "SWVVM";
    /**
     * Compared with the stored version on every writable open. A file at version 0 is created; an
     * older file goes through onUpgrade, which only migrates version 3, so raising this number
     * needs a matching case there.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Log tag, null until onCreate sets it. Static helpers such as storeMessageFile log with
     * whatever value it holds at that time.
     */
    public static String TAG;

    private static final String MESSAGES_TABLE_NAME = "Message";
    private static final String GREETINGS_TABLE_NAME = "Greetings";

    /**
     * Stays null when onCreate failed. The operations catch the NullPointerException that then
     * follows instead of checking for null first.
     */
    private VVMDatabaseHelper mOpenHelper;
    
/**
 * Reads the configuration on every call. Only the exact value "internal" selects the app's
 * internal path; a missing or different parameter gives EXTERNAL_STORAGE_PATH. The STORAGE_FOLDER
 * constants capture the result once, but getDatabaseName calls this on each open, so a later
 * configuration change moves the database and not those folders.
 */
public static String getStoragePath() {
        
         if ("internal".equals(VVMApplication.getServiceConfiguration().getParameter("storage_type"))) {
            return VVMApplication.getInternalPath();
         }
         return EXTERNAL_STORAGE_PATH;
    }

    /**
     * Messages columns
     */
    public static final class Messages implements BaseColumns {

        /**
         * Evaluated once, when Messages is first initialised; storeMessageFile writes audio files
         * here.
         */
        public static final String STORAGE_FOLDER = VVMProvider.getStoragePath() + "/" + MESSAGES_PATH;
        /**
         * Newest messages first; query uses this when the caller gives no sort order.
         */
        public static final String DEFAULT_SORT_ORDER = "DEPOSIT_DATE DESC";

        public static final String MESSAGE_ID = "MESSAGE_ID";
        public static final String MESSAGE_UID = "MESSAGE_UID";
        public static final String SENDER = "SENDER";
        public static final String TYPE = "TYPE";
        public static final String DEPOSIT_DATE = "DEPOSIT_DATE";
        public static final String DURATION = "DURATION";
        public static final String FILE = "FILE";
        public static final String SUBJECT = "SUBJECT";
        public static final String CONTACT_ID = "CONTACT_ID";
        /**
         * Column name only; it is unrelated to the provider's log tag, VVMProvider.TAG.
         */
        public static final String TAG = "TAG";
        /**
         * The life time of this message, for a remote text to speech
         * conversion. It is in milliseconds since 1970.
         */
        public static final String NEW_LIFETIME = "NEW_LIFETIME";
        /**
         * The life time of this message, traditionally. It is in milliseconds
         * since 1970.
         */
        public static final String LIFETIME = "LIFETIME";
        /**
         * insertInMessage sets this to Message.Status.UNREAD.value() when the caller leaves it
         * out.
         */
        public static final String STATUS = "STATUS";
        /**
         * hasMessages ignores rows whose value here is 2.
         */
        public static final String SYNCHRONIZATION = "SYNC";
        /**
         * Appending a row id, as insertInMessage does, gives a URI that matches MESSAGES_ID.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MESSAGES_PATH);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.streamwide.vvmclient.message";
    }

    /**
     * Greetings columns
     */
    public static final class Greetings implements BaseColumns {

        /**
         * insertInGreetings fills in these defaults when TYPE or NAME is absent.
         */
        public static final int DEFAULT_TYPE = 0;
        public static final String DEFAULT_NAME = "default_greeting";

        /**
         * Fixed at class initialisation, like Messages.STORAGE_FOLDER.
         */
        public static final String STORAGE_FOLDER = VVMProvider.getStoragePath() + "/" + GREETINGS_PATH;
        
        /**
         * Greetings are listed by name when the caller gives no sort order.
         */
        public static final String DEFAULT_SORT_ORDER = "NAME";
        public static final String NAME = "NAME";
        public static final String SERVER_ID = "SERVER_ID";
        public static final String TYPE = "TYPE";
        public static final String FILE = "FILE";
        public static final String ACTIVE = "ACTIVE";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + GREETINGS_PATH);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.streamwide.vvmclient.greetings";
    }

    static {
        // "#" matches only a numeric segment. For example, messages/42 maps to MESSAGES_ID, while
        // messages/abc gives NO_MATCH, which query answers with null and the other operations with
        // an exception.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, MESSAGES_PATH, MESSAGES);
        sUriMatcher.addURI(AUTHORITY, MESSAGES_PATH + "/#", MESSAGES_ID);
        sUriMatcher.addURI(AUTHORITY, MESSAGE_HAS_PATH, MESSAGES_HAS);

        sUriMatcher.addURI(AUTHORITY, GREETINGS_PATH, GREETINGS);
        sUriMatcher.addURI(AUTHORITY, GREETINGS_PATH + "/#", GREETINGS_ID);
        sUriMatcher.addURI(AUTHORITY, RESET_PATH, RESET);
    }

    /**
     * Opens the provider's database at a path that can change at run time. It replaces the stock
     * open methods with its own cache (mDatabase) and a recursion guard (mIsInitializing).
     */
    private static class VVMDatabaseHelper extends SQLiteOpenHelper {

        private static final boolean EXTERNAL_DB = true;
        private static final String COMMA = ",";

        /**
         * Padded with spaces so that the concatenated DDL reads, for example, "NAME TEXT ,NAME2
         * ...".
         */
        private static final String TEXT = " TEXT ";
        private static final String INTEGER = " INTEGER ";

        VVMDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public String getDatabaseName() {
            // Full file path, for example "<storage path>/SWVVM.sqlite". Both overridden open
            // methods pass this path straight to SQLiteDatabase.
            return VVMProvider.getStoragePath() + "/" + DATABASE_NAME + ".sqlite";
        }

        /**
         * Builds both tables. A failure is logged and rethrown, so the caller's transaction ends
         * without setTransactionSuccessful and the version stays 0; the next open then tries
         * creation again.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            
            try {
                createMessagesTable(db);
                createGreetingsTable(db);
            } catch (SQLException e) {
                if (Application.DEBUG) {
                    Log.e(VVMProvider.TAG, "unable to create Message content provider : " + e.getMessage());
                }
                
                throw e;
            }
        
        }

        /**
         * _ID is declared INTEGER PRIMARY KEY, so it is SQLite's rowid. The id returned by insert
         * is therefore the value that item URIs and itemArgs refer to.
         */
        private void createMessagesTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + MESSAGES_TABLE_NAME + " (" + Messages._ID + " INTEGER PRIMARY KEY"
                    + COMMA + Messages.MESSAGE_ID + INTEGER + COMMA + Messages.MESSAGE_UID + INTEGER + COMMA
                    + Messages.SENDER + TEXT + COMMA + Messages.TYPE + TEXT + COMMA + Messages.DEPOSIT_DATE + INTEGER
                    + COMMA + Messages.DURATION + INTEGER + COMMA + Messages.FILE + TEXT + COMMA + Messages.SUBJECT
                    + TEXT + COMMA + Messages.CONTACT_ID + INTEGER + COMMA + Messages.NEW_LIFETIME + INTEGER + COMMA
                    + Messages.LIFETIME + INTEGER + COMMA + Messages.STATUS + INTEGER + COMMA + Messages.TAG + TEXT
                    + COMMA + Messages.SYNCHRONIZATION + INTEGER + ");");

        }

        /**
         * Greetings schema; onUpgrade from version 3 rebuilds it with this same statement.
         */
        private void createGreetingsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + GREETINGS_TABLE_NAME + " (" + Greetings._ID + " INTEGER PRIMARY KEY" + COMMA
                    + Greetings.NAME + TEXT + COMMA + Greetings.SERVER_ID + TEXT + COMMA + Greetings.TYPE + INTEGER
                    + COMMA + Greetings.FILE + TEXT + COMMA + Greetings.ACTIVE + INTEGER + ");");
        }

        /**
         * IF EXISTS keeps this from failing on a file where a table is absent, such as a partly
         * created one.
         */
        private void clearDB(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + GREETINGS_TABLE_NAME);
        }

        /**
         * Equal versions do nothing. Moving from version 3 to 4 drops and recreates only the
         * greetings table, so greeting rows are lost and message rows are kept. Other older
         * versions fall into default and get only the new version stamp that the caller writes
         * afterwards.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // When downgrading, everything is erased.
            // When upgrading, only the known older versions are migrated.
            if (newVersion < oldVersion) {
                if (Application.DEBUG) {
                    Log.w(VVMProvider.TAG, "Downgrading database from version " + oldVersion + "to version " + newVersion);
                }
                clearDB(db);
                onCreate(db);
                
            } else if (oldVersion < newVersion) {
                if (Application.DEBUG) {
                    Log.w(VVMProvider.TAG, "Upgrading database from version " + oldVersion + "to version " + newVersion);
                }

                switch (oldVersion) {
                    case 3:
                        if (Application.DEBUG) {
                            Log.w(VVMProvider.TAG, "Upgrading to DBv4+, re-creating greeting table");
                        }
                        db.execSQL("DROP TABLE IF EXISTS " + GREETINGS_TABLE_NAME);
                        createGreetingsTable(db);
                        break;
                    default:
                        break;
                }
            }
        }
        
        /**
         * Shared by both open methods and by reset, which all run under the helper's monitor.
         */
        private SQLiteDatabase mDatabase = null;
        private boolean mIsInitializing = false;

        /**
         * Reset the database so when you try to have the database again, 
         * the database is reopened (if the system is in "external" mode).
         */
        synchronized void reset() {
            // Drops the cached reference without closing it, so the next open call starts again
            // from the current storage path.
            mDatabase = null;
            mIsInitializing = false;
        }

        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            SQLiteDatabase db = null;

            String state = Environment.getExternalStorageState();
            if (Application.DEBUG) {
                Log.d(VVMProvider.TAG, "getReadableDatabase, checking external storage: " + state);
            }
            // Returns null here; callers then hit a NullPointerException, which the provider
            // operations catch.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                reset();
            } else if (mDatabase != null && mDatabase.isOpen()) {
                db = mDatabase;
            } else if (mIsInitializing) {
                throw new IllegalStateException("getReadableDatabase called recursively");
            } else {
                try {
                    // On success getWritableDatabase has already cached the database, so mDatabase
                    // equals db and the block below keeps it.
                    db = getWritableDatabase();
                } catch (SQLiteException e) {
                    if (Application.DEBUG) {
                        Log.e(VVMProvider.TAG, "Couldn't open " + getDatabaseName() + " for writing (will try read-only):", e);
                    }
                    try {
                        // Set before opening, so that any call back into either open method during
                        // this open throws IllegalStateException instead of looping.
                        mIsInitializing = true;
                        File dir = new File(EXTERNAL_STORAGE_PATH);
                        dir.mkdirs();
                        // A read-only open cannot create or migrate the file, so an existing file
                        // at a different version is rejected below.
                        db = SQLiteDatabase.openDatabase(getDatabaseName(), null, SQLiteDatabase.OPEN_READONLY);
                        if (db.getVersion() != DATABASE_VERSION) {
                            if (Application.DEBUG) {
                                Log.e(VVMProvider.TAG, "Can't upgrade read-only database from version " + db.getVersion() + " to "
                                        + DATABASE_VERSION + ": " + getDatabaseName());
                            }
                            // Caught below, which closes db, clears the initializing flag and
                            // returns null.
                            throw new SQLiteException("Can't upgrade read-only database");
                        }
                        onOpen(db);
                        if (Application.DEBUG) {
                            Log.w(VVMProvider.TAG, "Opened " + getDatabaseName() + " in read-only mode");
                        }
                        mDatabase = db;
                    } catch (SQLiteException sqlex) {
                        // Clears the cache; db may still hold a handle opened above, which the
                        // next check closes because it is not mDatabase.
                        reset();
                    }
                    mIsInitializing = false;
                    // Closes the handle whenever it did not become the cached database, for
                    // example after the version mismatch.
                    if (db != null && !db.equals(mDatabase)) {
                        db.close();
                    }
                    // The read-only database on success, null after any failure.
                    db = mDatabase;
                }
            }
            
            return db;
        }
        
        /**
         * Create and/or open a database that will be used for reading and
         * writing.
         * 
         * Once opened successfully, the database is cached, 
         * so you can call this method every time you need to write to the database. 
         * (Make sure to call {@link #close} when you no longer need the database.)
         * Errors such as bad permissions or a full disk may cause this method to fail, 
         * but future attempts may succeed if the problem is fixed.
         */
        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase db = null;
            System.out.println("APPEL WRITABLE DATABASE");
            String state = Environment.getExternalStorageState();
            if (Application.DEBUG) {
                Log.d(VVMProvider.TAG, "getWritableDatabase, checking external storage: " + state);
            }
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                reset();
            } else if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
                db = mDatabase; // The database is already opened for business
            } else if (mIsInitializing) {
                throw new IllegalStateException("getWritableDatabase called recursively");
            } else {
                // Read in the finally block to decide between caching the new handle and closing
                // it.
                boolean success = false;
                try {
                    mIsInitializing = true;
                    // make sure the storage folder exists
                    File dir = new File(EXTERNAL_STORAGE_PATH);
                    dir.mkdirs();

                    // Creates the file when it is absent; a new file reports version 0, which
                    // selects onCreate below.
                    db = SQLiteDatabase.openOrCreateDatabase(getDatabaseName(), null);
                    int version = db.getVersion();
                    if (version != DATABASE_VERSION) {
                        // Schema work and the version stamp commit together. Example: a file at
                        // version 3 runs onUpgrade(db, 3, 4), then setVersion(4); if anything
                        // throws, the transaction rolls back and the stored version stays 3.
                        db.beginTransaction();
                        try {
                            if (version == 0) {
                                onCreate(db);
                            } else {
                                onUpgrade(db, version, DATABASE_VERSION);
                            }
                            db.setVersion(DATABASE_VERSION);
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                    onOpen(db);
                    success = true;
                    // The finally block runs after this return and caches db before the caller
                    // receives it.
                    return db;
                } finally {
                    mIsInitializing = false;
                    if (success) {
                        // The previous cached handle, such as a read-only one, is closed before it
                        // is replaced.
                        if (mDatabase != null) {
                            mDatabase.close();
                        }
                        mDatabase = db;
                    } else {
                        // On failure the new handle is closed and the exception carries on to the
                        // caller.
                        if (db != null) {
                            db.close();
                        }
                    }
                }
            }

            // Reached only on the unmounted branch, where db is still null.
            return db;
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db;
        int count = 0;
        String table = "";

        // Decode the URI and choose which database and which URI to use
        switch (sUriMatcher.match(uri)) {
            case MESSAGES_ID:
                // fall-through
            case MESSAGES:
                table = MESSAGES_TABLE_NAME;
                break;

            case GREETINGS:
                // fall-through
            case GREETINGS_ID:
                table = GREETINGS_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
        try {
            db = mOpenHelper.getWritableDatabase();
            // Example: messages/7 with where "STATUS=?" and args {"1"} becomes "(STATUS=?) AND
            // (_id = ?)" with {"1","7"}; with a null where it is just "_id = ?".
            count = db.delete(table, itemWhere(uri, where), itemArgs(uri, whereArgs));
            if (Application.DEBUG) {
                Log.i(TAG, "deleted " + count + " entries in " + table + " database");
            }
            // Only a real change is told to the observers: the service's observer asks for a new
            // sync, and every sync ends with a delete that is most often empty.
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (NullPointerException e) {
            if (Application.DEBUG) {
                Log.e(TAG, "NullPointerException while trying to delete entries in " + table + " database");
            }
            count = 0;
        } catch (SQLiteException e) {
            if (Application.DEBUG) {
                Log.e(TAG, "SQLiteException  while trying to delete entry in Greetings database");
            }
            count = 0;
            VVMApplication.readOnlyMode(true);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (sUriMatcher.match(uri)) {

            case MESSAGES:
                // fall-through
            case MESSAGES_ID:
                type = Messages.CONTENT_TYPE;
                break;

            case GREETINGS:
                // fall-through
            case GREETINGS_ID:
                type = Greetings.CONTENT_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);

        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri insertedUri;
        switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                insertedUri = insertInMessage(initialValues);
                break;
            case MESSAGES_ID:
                // fall-through
            case GREETINGS_ID:
                if (Application.DEBUG) {
                    Log.e(TAG, "database insertion failed, URI does not support insertion");
                }
                insertedUri = null;
                break;
            case GREETINGS:
                insertedUri = insertInGreetings(initialValues);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return insertedUri;
    }

    /**
     * Puts defaults straight into the caller's ContentValues, unlike insertInMessage, which works
     * on a copy. A FILE value is required: without it nothing is inserted and null is returned.
     * NAME defaults to "default_greeting" and TYPE to 0.
     */
    private Uri insertInGreetings(ContentValues initialValues) {

        // Validate the requested values
        Uri insertedUri = null;
        long rowID;
        if (initialValues != null && mOpenHelper != null) {
            // Make sure that the fields are all set
            if (!initialValues.containsKey(Greetings.NAME)) {
                initialValues.put(Greetings.NAME, Greetings.DEFAULT_NAME);
            }
            if (!initialValues.containsKey(Greetings.FILE)) {
                if (Application.DEBUG) {
                    Log.e(TAG, "Cannot add configuration value with empty key");
                }
            } else {
                if (!initialValues.containsKey(Greetings.TYPE)) {
                    initialValues.put(Greetings.TYPE, Greetings.DEFAULT_TYPE);
                }
                try {
                    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                    rowID = db.insert(GREETINGS_TABLE_NAME, GREETINGS_PATH, initialValues);
                    // SQLiteDatabase.insert returns -1 on failure, so observers are notified and a
                    // URI is returned only for a real new row.
                    if (rowID > 0) {
                        insertedUri = ContentUris.withAppendedId(Greetings.CONTENT_URI, rowID);
                        getContext().getContentResolver().notifyChange(insertedUri, null);
                    }
                } catch (NullPointerException e) {
                    insertedUri = null;
                    if (Application.DEBUG) {
                        Log.e(TAG, "NullPointerException while trying to insert entry in Greetings database");
                    }
                } catch (SQLiteException e) {
                    insertedUri = null;
                    if (Application.DEBUG) {
                        Log.e(TAG, "SQLiteException  while trying to insert entry in Greetings database");
                    }
                    VVMApplication.readOnlyMode(true);
                }
            }
        } else {
            if (Application.DEBUG) {
                Log.e(TAG, "Cannot add empty greeting row");
            }
        }
        return insertedUri;
    }

    /**
     * Copies the values, fills in defaults, then inserts. A missing or empty sender becomes the
     * operator's anonymous-sender string with CONTACT_ID -1, which overrides any contact id given.
     * Otherwise an absent CONTACT_ID is looked up from the sender number.
     */
    private Uri insertInMessage(ContentValues initialValues) {
        // Validate the requested values
        Uri insertedUri = null;
        if (initialValues != null && mOpenHelper != null) {

            long rowID;
            ContentValues values = new ContentValues(initialValues);
            // Make sure that the fields are all set
            Long now = Long.valueOf(System.currentTimeMillis());
            if (!values.containsKey(Messages.SENDER) || TextUtils.isEmpty((String) values.get(Messages.SENDER))) {
                values.put(Messages.SENDER, getContext().getString(R.string.operator_anonymous_sender));
                values.put(Messages.CONTACT_ID, Integer.valueOf(-1));
            } else {
                // A contact id given by the caller is kept.
                if (!values.containsKey(Messages.CONTACT_ID)) {
                    values.put(Messages.CONTACT_ID, findContactFromCallNumber((String) values.get(Messages.SENDER)));
                }
            }
            if (!values.containsKey(Messages.TYPE)) {
                values.put(Messages.TYPE, "Voice-message");
            }
            if (!values.containsKey(Messages.DURATION)) {
                values.put(Messages.DURATION, Integer.valueOf(0));
            }
            if (!values.containsKey(Messages.DEPOSIT_DATE)) {
                values.put(Messages.DEPOSIT_DATE, now);
            }

            if (!values.containsKey(Messages.STATUS)) {
                values.put(Messages.STATUS, Message.Status.UNREAD.value());
            }
            if (!values.containsKey(Messages.LIFETIME)) {
                // Long.MAX_VALUE milliseconds since 1970 lies beyond any real clock time, so a
                // defaulted lifetime is never reached.
                values.put(Messages.LIFETIME, Long.valueOf(Long.MAX_VALUE));
            }
            if (!values.containsKey(Messages.NEW_LIFETIME)) {
                values.put(Messages.NEW_LIFETIME, Long.valueOf(Long.MAX_VALUE));
            }

            try {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // Returns -1 on failure, which leaves insertedUri null.
                rowID = db.insert(MESSAGES_TABLE_NAME, "message", values);
                if (rowID > 0) {
                    insertedUri = ContentUris.withAppendedId(Messages.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(insertedUri, null);
                }
            } catch (NullPointerException e) {
                insertedUri = null;
                Log.e(TAG, "NullPointerException while trying to insert entry in Message database");
            } catch (SQLiteException e) {
                insertedUri = null;
                Log.e(TAG, "SQLiteException  while trying to insert entry in Message database");
                VVMApplication.readOnlyMode(true);
            }

        }
        return insertedUri;
    }

    /**
     * The selection, narrowed for a single-item URI (…/messages/# or …/greetings/#) to the row it
     * names; itemArgs gives that row's id as the added parameter.
     */
    private static String itemWhere(Uri uri, String where) {
        int match = sUriMatcher.match(uri);
        return MESSAGES_ID == match || GREETINGS_ID == match ? DatabaseUtils.concatenateWhere(where, BaseColumns._ID + " = ?") : where;
    }

    /**
     * Adds the URI's last segment as the bound value for the "_id = ?" clause from itemWhere, for
     * example greetings/12 with null args gives {"12"}. Both methods match the URI again, so they
     * must be given the same URI.
     */
    private static String[] itemArgs(Uri uri, String[] whereArgs) {
        int match = sUriMatcher.match(uri);
        return MESSAGES_ID == match || GREETINGS_ID == match
                ? DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getLastPathSegment() }) : whereArgs;
    }

    /**
     * Returns -1 when the number is null or the contact cache has no entry for it, the same value
     * used for anonymous senders.
     */
    private final long findContactFromCallNumber(String number) {
        if (number != null) {
            ContactWrapper contact = ContactCache.getInstance().getContact(number);
            if (contact != null) {
                return contact.getId();
            }
        }
        return -1;
    }

    @Override
    public boolean onCreate() {
        TAG = getContext().getResources().getString(R.string.log_prefix) + "-Provider";
        boolean success = false;
        try {
            mOpenHelper = new VVMDatabaseHelper(getContext());
            success = true;
        } catch (SQLiteDiskIOException e) {
            // the provider reports the failure through the return value
        }
        
        return success;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Choose the table to look for and define the default sortOrder
        String defaultOrderBy;
        String table;
        Cursor cursor = null;
        switch (sUriMatcher.match(uri)) {
            case RESET:
                // A query on the reset URI triggers a database reset.
                if (mOpenHelper != null) {
                    mOpenHelper.reset();
                }
                return null;
            case MESSAGES_ID:
                 // fall-through
            case MESSAGES:
                table = MESSAGES_TABLE_NAME;
                defaultOrderBy = Messages.DEFAULT_SORT_ORDER;
                break;

            case MESSAGES_HAS:
                try {
                    SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                    String query = "SELECT " + Messages._ID + " FROM " + MESSAGES_TABLE_NAME + " WHERE "
                            + Messages.SYNCHRONIZATION + "!=2" + " LIMIT 1";
                    return db.rawQuery(query, null);
                } catch (NullPointerException e) {
                    return cursor;
                }
            case GREETINGS_ID:
                // fall-through
            case GREETINGS:
                table = GREETINGS_TABLE_NAME;
                defaultOrderBy = Greetings.DEFAULT_SORT_ORDER;
                break;
            default:
                return null;
        }
        // If no sort order is specified use the default
        qb.setTables(table);
        // A null or empty sortOrder falls back to the table default. For example, a query on
        // messages with no order sorts by "DEPOSIT_DATE DESC".
        String orderBy = TextUtils.isEmpty(sortOrder) ? defaultOrderBy : sortOrder;

        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            // Get the database and run the query
            cursor = qb.query(db, projection, itemWhere(uri, selection), itemArgs(uri, selectionArgs), null, null, orderBy);
            // Tells the cursor what URI to watch, so it knows when its source
            // data changes
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (NullPointerException e) {
            Log.w(TAG, "NullPointerException while trying to query " + table + " database");
            return null;
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException  while trying to query " + table + " database");
            VVMApplication.readOnlyMode(true);
            return null;
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues value, String where, String[] whereArgs) {
        int count = 0;
        String table = "";
        switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                // fall-through
            case MESSAGES_ID:
                table = MESSAGES_TABLE_NAME;
                break;
            case GREETINGS:
                // fall-through
            case GREETINGS_ID:
                table = GREETINGS_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            count = db.update(table, value, itemWhere(uri, where), itemArgs(uri, whereArgs));
            getContext().getContentResolver().notifyChange(uri, null);
            // A successful write shows the database is usable again, so the read-only flag is
            // cleared when the storage has free space.
            tryRestoreWriteMode();
        } catch (NullPointerException e) {
            count = 0;
            Log.w(TAG, "NullPointerException while trying to update " + table + " database");
            return count;
        } catch (SQLiteException e) {
            count = 0;
            Log.e(TAG, "SQLiteException  while trying to update " + table + " database");
            VVMApplication.readOnlyMode(true);
            return count;
        }
        return count;
    }

    /**
     * Write the file to the storage, under a randomly generated name.
     * 
     * @param messageId
     *            the identifier of the message
     * @param filename
     *            the original name of the file
     * @param io
     *            the input stream of data
     * @return the file URI, or "" if unsuccessful
     */
    public static String storeMessageFile(String messageId, String filename, InputStream io) {

        // Check the external storage
        String fullPath = "";
        if (!Application.isExternalStorageAvailable()) {
            new StorageNotification(false).displayNotification();
        } else {
            
            File file = new File(Messages.STORAGE_FOLDER + "/" + UUID.randomUUID().toString() + ".amr");
            // The folder is created before StatFs runs on it, since StatFs throws
            // IllegalArgumentException for a path that does not exist.
            file.getParentFile().mkdirs();

            StorageNotification storage = new StorageNotification(true);
            try {
                if (storage.isStorageFull(new StatFs(Messages.STORAGE_FOLDER))) {
                    return "";
                }
            } catch (IllegalArgumentException e1) {
                Log.w(TAG, "IllegalArgumentException in storeMessageFile");
                return "";
            }

            // Set before writing so it can be returned on success, and reset to "" after the
            // partial file is deleted if writing fails.
            fullPath = Uri.fromFile(file).toString();
            BufferedOutputStream buf;
            try {
                buf = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                Log.w(TAG, "Store message error, file not found, " + e.getLocalizedMessage());
                return "";
            }

            byte[] buffer = new byte[1024];
            int size = 0;
            try {
                // read returns -1 at end of stream, which ends the loop; with this non-empty
                // buffer it does not return 0 at any other time.
                while ((size = io.read(buffer)) > 0) {
                    buf.write(buffer, 0, size);
                }
                // Closing flushes the last buffered bytes to the file.
                buf.close();
            } catch (IOException e) {
                Log.w(TAG, "Store message error, I/O exception: " + e.getLocalizedMessage());
                file.delete();
                fullPath = "";
            }
        }
        return fullPath;
    }

    /**
     * Remove the file that the provided Uri points to.
     * 
     * @param fileUri
     *            complete path of the file
     * @return false if deletion fail, true otherwise
     */
    public static boolean deleteStorageFile(String fileUri) {
        File file = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && fileUri != null) {
            file = new File(Uri.parse(fileUri).getPath());
            if (file.exists()) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Does nothing, and returns true, unless the app is in read-only mode. In that mode it stays
     * read-only when the external root has zero available bytes or StatFs fails. The cast to long
     * avoids int overflow: 3,000,000 blocks × 4096 bytes is 12,288,000,000, above
     * Integer.MAX_VALUE.
     */
    private boolean tryRestoreWriteMode() {
        boolean restored = true;
        if (VVMApplication.readOnlyMode()) {
            try {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                if ((long) stat.getAvailableBlocks() * stat.getBlockSize() == 0) {
                    restored = false;
                } else {
                    VVMApplication.readOnlyMode(false);
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Could not StatFs external storage!\n" + e.getMessage());
                restored = false;
            }
        }
        return restored;
    }
}
