package fr.allano.vvmandroid.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Convenient access to a greeting entry stored in the DataBase
 *
 */
public final class Greeting {

    /**
     * Cached view of one Greetings row; setters record changed columns in mUpdateValues until
     * updateInStorage writes them.
     */
    private final static String TAG = VVMApplication.getApplicationTag() + '-' + Greeting.class.getSimpleName();

    private final static int INVALID_COLUMN = -1;
    private final long mKey;
    private String mName = VVMProvider.Greetings.DEFAULT_NAME;
    private long mServerId = 0;
    private Type mType = Type.GREETING;
    private Uri mFile;
    private State mState = State.INACTIVE;
    /**
     * Holds only the columns changed since the last successful update.
     */
    private final ContentValues mUpdateValues = new ContentValues();
    /**
     * Set after a successful delete; blocks any further update or delete.
     */
    private boolean mDeleted = false;

    private Greeting(long key) {
        mUpdateValues.clear();
        mKey = key;
    }

    /**
     * Factory
     *
     * @param cursor Greetings cursor
     *
     * @return Greeting instance, null in case of error
     */
    public static Greeting fromCursor(Cursor cursor) {
        // Returns null when the cursor is closed or has no "_id" column; any other missing column
        // keeps its default value.
        Greeting newGreeting = null;
        if (!cursor.isClosed()) {
            int columnIndex;
            columnIndex = cursor.getColumnIndex("_id");
            if (INVALID_COLUMN == columnIndex) {
                return null;
            }
            newGreeting = new Greeting(cursor.getLong(columnIndex));
            columnIndex = cursor.getColumnIndex("NAME");
            if (INVALID_COLUMN != columnIndex) {
                newGreeting.mName = cursor.getString(columnIndex);
            }
            columnIndex = cursor.getColumnIndex("SERVER_ID");
            if (INVALID_COLUMN != columnIndex) {
                newGreeting.mServerId = cursor.getLong(columnIndex);
            }
            columnIndex = cursor.getColumnIndex("TYPE");
            if (INVALID_COLUMN != columnIndex) {
                newGreeting.mType = Type.fromInt(cursor.getInt(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("FILE");
            if (INVALID_COLUMN != columnIndex) {
                // Uri.parse rejects a null string, so a NULL FILE value makes this throw.
                newGreeting.mFile = Uri.parse(cursor.getString(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("ACTIVE");
            if (INVALID_COLUMN != columnIndex) {
                // Unknown stored values fall back to INACTIVE through State.fromInt.
                newGreeting.mState = State.fromInt(cursor.getInt(columnIndex));
            }
        }
        return newGreeting;
    }

    /**
     *
     * @param file recording URI
     * @param type recording type
     * @param serverUID recording server id.
     * @param state is this recording active.
     *
     * @return the inserted Greeting
     */
    public static Greeting createInStorage(Uri file, Type type, long serverUID, State state) {
        ContentValues values = new ContentValues();
        values.put("FILE", file.toString());
        values.put("TYPE", type.value());
        values.put("SERVER_ID", serverUID);
        values.put("ACTIVE", state.value());
        Uri insertion = Application.getContext().getContentResolver().insert(VVMProvider.Greetings.CONTENT_URI, values);
        // The new key is the last path segment of the row URI; a failed insert returns null.
        if (null == insertion) {
            return null;
        }
        Greeting greeting = new Greeting(Long.parseLong(insertion.getLastPathSegment()));
        greeting.mFile = file;
        greeting.mType = type;
        greeting.mServerId = serverUID;
        greeting.mState = state;
        return greeting;
    }

    /**
     * Update the DataBase with this object content
     *
     * @return true in case of success
     */
    public boolean updateInStorage() {
        // Nothing is written when there are no pending changes or the row is already deleted.
        if (!mDeleted && mUpdateValues.size() > 0) {
            if (Application.DEBUG) {
                Log.i(TAG, "About to update VVMProvider Greetings table\n- record #" + mKey + "\n- updated values {\n" + mUpdateValues.toString() + "\n}");
            }
            ContentResolver cr = Application.getContext().getContentResolver();
            // Only exactly one affected row counts as success; otherwise the pending values are
            // kept so a later call resends them.
            boolean result = 1 == cr.update(VVMProvider.Greetings.CONTENT_URI, mUpdateValues, "_id = " + mKey, null);
            if (result) {
                mUpdateValues.clear();
            }
            return result;
        }
        return false;
    }

    /**
     * Delete this greeting entry and its file
     *
     * Note that the Database entry is removed first,
     * the file is only removed once the entry is deleted
     *
     * @return true in case of success
     */
    public boolean deleteInStorage() {
        if (!mDeleted) {
            if (1 == Application.getContext().getContentResolver().delete(VVMProvider.Greetings.CONTENT_URI, "_id = " + mKey, null)) {
                // The file is removed only after its row is gone, so a failed delete leaves both
                // in place.
                VVMProvider.deleteStorageFile(mFile.getPath());
                mDeleted = true;
                return true;
            }
        }
        return false;
    }

    /**
     * @return Entry's unique key
     */
    public long getKey() {
        return mKey;
    }

    /**
     * @return Entry's name
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the Greeting's name
     *
     * @param name Greeting's name
     */
    public void setName(String name) {
        if (name != mName) {
            mName = name;
            mUpdateValues.put("NAME", name);
        }
    }

    /**
     * @return Entry's server id
     */
    public long getServerId() {
        return mServerId;
    }

    /**
     * Set the Greeting's server id
     *
     * @param serverId the server id
     */
    public void setServerId(long serverId) {
        if (serverId != mServerId) {
            mServerId = serverId;
            mUpdateValues.put("SERVER_ID", serverId);
        }
    }

    /**
     * @return Entry's type
     */
    public Type getType() {
        return mType;
    }

    /**
     * Set the Greeting's type
     *
     * @param type Greeting's type
     */
    public void setType(Type type) {
        if (type != mType) {
            mType = type;
            mUpdateValues.put("TYPE", type.value());
        }
    }

    /**
     * @return Entry's file path
     */
    public Uri getFile() {
        return mFile;
    }

    /**
     * Set the Greeting's file path
     *
     * @param file the file path
     */
    public void setFile(Uri file) {
        if (file != mFile) {
            mFile = file;
            mUpdateValues.put("FILE", mFile.toString());
        }
    }

    /**
     * @return Entry's state
     */
    public State getState() {
        return mState;
    }

    /**
     * Set the Greeting's state
     *
     * @param state Greeting's state
     */
    public void setState(State state) {
        if (state != mState) {
            mState = state;
            mUpdateValues.put("ACTIVE", mState.value());
        }
    }

    /**
     * Activation state of an entry
     */
    public enum State {
        INACTIVE,
        ACTIVE,
        PENDING;

        /**
         * Values are stored as ordinals, so reordering the constants changes the meaning of
         * existing rows; out-of-range values map to INACTIVE.
         */
        static State fromInt(int value) {
            State state;
            try {
                state = State.values()[value];
            } catch (ArrayIndexOutOfBoundsException e) {
                state = INACTIVE;
            }
            return state;
        }

        public Integer value() {
            return ordinal();
        }

        /**
         * @return this object as a String (i.e. not null)
         */
        @Override
        public String toString() {
            // The ordinal as text, e.g. PENDING gives "2".
            return String.valueOf(this.value());
        }
    }

    /**
     * Allowed values for entry's Type
     */
    public static enum Type {
        GREETING,
        VOICE_SIGNATURE;

        /**
         * Same ordinal storage as State; out-of-range values map to GREETING.
         */
        static Type fromInt(int value) {
            Type type;
            try {
                type = Type.values()[value];
            } catch (ArrayIndexOutOfBoundsException e) {
                type = GREETING;
            }
            return type;
        }

        public Integer value() {
            return ordinal();
        }

        public String getDisplayString() {
            switch (this) {
                case GREETING:
                    return Application.getContext().getString(R.string.greeting_type_greeting);
                case VOICE_SIGNATURE:
                    return Application.getContext().getString(R.string.greeting_type_voice_signature);
                default:
                    return null;
            }
        }

        public String getNoticeTitle() {
            switch (this) {
                case GREETING:
                    return Application.getContext().getString(R.string.greeting_setup_notice_title_greeting);
                case VOICE_SIGNATURE:
                    return Application.getContext().getString(R.string.greeting_setup_notice_title_voice_signature);
                default:
                    return null;
            }
        }

        public String getNotice() {
            switch (this) {
                case GREETING:
                    return Application.getContext().getString(R.string.greeting_setup_notice_greeting);
                case VOICE_SIGNATURE:
                    return Application.getContext().getString(R.string.greeting_setup_notice_voice_signature);
                default:
                    return null;
            }
        }
    }
}
