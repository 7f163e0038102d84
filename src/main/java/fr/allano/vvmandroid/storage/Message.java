/*
 * Holds one stored voicemail row in memory, built from a cursor row by fromCursor, and keeps a
 * dirty set of changed columns that updateInStorage writes back to the row matching the key. Most
 * setters change a field and queue its column only when the value differs, so nothing reaches
 * storage until updateInStorage runs, and the dirty set is kept if that write fails.
 * deleteInStorage removes the attached file, marks the row DELETED through the same flush and then
 * blocks further writes. The nested enums map stored integers and strings to states and types, and
 * Type finds its display string and resource ids by reflective field lookup.
 */
package fr.allano.vvmandroid.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import fr.allano.common.android.contacts.ContactCache;
import fr.allano.common.android.contacts.ContactWrapper;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.media.MediaController;
import fr.allano.vvmandroid.media.MediaSource;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.io.File;

public final class Message { 
    // debug management
    
    private static final String TAG = VVMApplication.getApplicationTag() + Message.class.getSimpleName();

    /**
     * getColumnIndex returns -1 when the cursor has no column of that name; each optional column
     * below is skipped in that case, so a projection without it leaves the field at its default.
     */
    private static final int INVALID_COLUMN = -1;
    
    /**
     * Row _id used as the selection of every update; fixed at construction.
     */
    private final long mKey;
    private long mMessageId = 0;
    private String mSender = null;
    private Type mType = null;
    private long mDepositDate = 0;
    private long mDuration = 0;
    private String mFile = null;
    private String mSubject = null;
    /**
     * -1 stands for no contact; it is read from the cursor and only shown by toString.
     */
    private long mContactId = -1;
    private long mNewLifeTime = 0;
    private long mLifeTime = 0;
    private Status mStatus = null;
    private String mTag = null;
    private SyncState mSynchronizationState = null;    
    /**
     * Kept in memory only: changing it queues no column.
     */
    private Boolean focus = false;
    
    // "dirty" columns. Cumulate updated columns here. Cleared when written to storage
    private final ContentValues mUpdateValues = new ContentValues();
    
    // state helpers
    private boolean mDeleted = false;
    
    /**
     * Build the message object associated to a given cursor
     */
    public static Message fromCursor(Cursor cursor) {
    	// A closed cursor yields null rather than a message, so callers get null for it as for a
    	// missing _id.
    	if(cursor.isClosed()){
    		return null;
    	}
    	
        int index;
        
        Message msg;
        
        // Reads only the cursor's current row and does not move the cursor.
        final int column = cursor.getColumnIndex("_id");
        if (INVALID_COLUMN == column) {
            return null;
        } else {
            // Fields below are assigned directly, not through the setters, so a freshly read
            // message starts with no dirty columns.
            msg = new Message(cursor.getLong(column));
        }
        
        index = cursor.getColumnIndex("MESSAGE_ID");
        if (INVALID_COLUMN != index) {
            msg.mMessageId = cursor.getLong(index);
        }
        
        index = cursor.getColumnIndex("SENDER");
        if (INVALID_COLUMN != index) {
            msg.mSender = cursor.getString(index);
        }
        
        index = cursor.getColumnIndex("DEPOSIT_DATE");
        if (INVALID_COLUMN != index) {
            msg.mDepositDate = cursor.getLong(index);
        }
        
        index = cursor.getColumnIndex("DURATION");
        if (INVALID_COLUMN != index) {
            msg.mDuration = cursor.getLong(index);
        }
        
        index = cursor.getColumnIndex("FILE");
        if (INVALID_COLUMN != index) {
            msg.mFile = cursor.getString(index);
        }
        
        index = cursor.getColumnIndex("SUBJECT");
        if (INVALID_COLUMN != index) {
            msg.mSubject = cursor.getString(index);
        }
        
        index = cursor.getColumnIndex("CONTACT_ID");
        if (INVALID_COLUMN != index) {
            msg.mContactId = cursor.getLong(index);
        }
        
        index = cursor.getColumnIndex("NEW_LIFETIME");
        if (INVALID_COLUMN != index) {
            msg.mNewLifeTime = cursor.getLong(index);
        }
        
        index = cursor.getColumnIndex("LIFETIME");
        if (INVALID_COLUMN != index) {
            msg.mLifeTime = cursor.getLong(index);
        }
        
        index = cursor.getColumnIndex("TAG");
        if (INVALID_COLUMN != index) {
            msg.mTag = cursor.getString(index);
        }
        
        index = cursor.getColumnIndex("TYPE");
        if (INVALID_COLUMN != index) {
            // An unknown or null type string falls back to VOICE in getTypeFromString.
            msg.mType = Type.getTypeFromString(cursor.getString(index));
        }
        
        index = cursor.getColumnIndex("STATUS");
        if (INVALID_COLUMN != index) {
            // Out-of-range stored values become UNREAD here and CLEAN for SYNC below.
            msg.mStatus = Status.fromInt(cursor.getInt(index));
        }
        
        index = cursor.getColumnIndex("SYNC");
        if (INVALID_COLUMN != index) {
            msg.mSynchronizationState = SyncState.fromInt(cursor.getInt(index));
        }

        return msg;
    }

    /**
     * Private constructor
     * 
     * @param key
     */
    private Message(long key) {
        mUpdateValues.clear();
        mKey = key;
    }

    /**
     * Flush "dirty" (updated) columns in storage
     */
    public boolean updateInStorage() {
        // avoid updating deleted entries
        if (!mDeleted && mUpdateValues.size() > 0) {
            // With nothing dirty no query is made. The dirty set is cleared only when exactly one
            // row matched the key; on zero rows it stays, so a later call retries the same
            // columns.
            if (1 == Application.getContext().getContentResolver().update(VVMProvider.Messages.CONTENT_URI,
                    mUpdateValues, "_id = " + mKey, null)) {
                mUpdateValues.clear();
                return true;
            }
        }

        return false;
    }

    /**
     * Requests message to be deleted in storage. <br>
     * <strong>WARNING:</strong> the entry is only marked as deleted in storage, not removed
     */
    public boolean deleteInStorage() {
        // A second call after a successful delete returns false without touching the file or
        // storage. The attachment is removed before the storage write and is not restored if that
        // write fails.
        if (!mDeleted) {
            // delete the attached file
            deleteAttachment();
            
            // Saved so a failed write can roll back the in-memory state; any other dirty columns
            // go out in the same update.
            SyncState previousSyncState = mSynchronizationState;
            
            // set the message as deleted locally
            setSynchronizationState(SyncState.DELETED);
            
            // write back to storage
            if (updateInStorage()) {
                // Set only after the write succeeds, because updateInStorage refuses to flush once
                // mDeleted is true.
                mDeleted = true;
                return true;
            } else {
                // restore previous state in memory; a state never read has nothing to write back
                if (previousSyncState != null) {
                    // Re-queues SYNC with its old value, so the next flush writes the previous
                    // state instead of DELETED.
                    setSynchronizationState(previousSyncState);
                } else {
                    mSynchronizationState = null;
                    // Drops the queued DELETED value so a later flush does not send it.
                    mUpdateValues.remove("SYNC");
                }
            }
        }
        
        return false;
    }

    /*
     * Delete the message file.
     */
    private boolean deleteAttachment() {
        // A null or empty path means there is nothing to delete, reported as false.
        if (TextUtils.isEmpty(mFile)) {
            return false;
        } else {
            // stop media display
            MediaController mc = MediaController.getInstance();
            MediaSource src = mc.getSource();
            // Stops playback only when the player's current source is this message, matched by row
            // key.
            if (src != null && src.getId() == mKey) {
                mc.reset();
            }
            
            // delete file from storage
            final File file = new File(Uri.parse(mFile).getPath());
            return file.delete();
        }
    }

    /** Various accessors
     * @return Value
     */
    public long getKey() {
        return mKey;
    }

    public long getMessageId() {
        return mMessageId;
    }

    /**
     * Each setter queues its column only when the new value differs, so setting the same value
     * twice leaves the dirty set unchanged.
     */
    public void setMessageId(long messageId) {
        if (messageId != mMessageId) {
            mMessageId = messageId;
            mUpdateValues.put("MESSAGE_ID", messageId);
        }
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        // Strings are compared with !=, that is by reference, so an equal but separate string
        // object still queues the column.
        if (sender != mSender) {
            mSender = sender;
            mUpdateValues.put("SENDER", sender);
        }
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        if (type != mType) {
            mType = type;
            // The stored text is Type.toString(), e.g. VOICE is written as "Voice-message", which
            // getTypeFromString reads back.
            mUpdateValues.put("TYPE", type.toString());
        }
    }

    public long getDepositDate() {
        return mDepositDate;
    }

    public void setDepositDate(long depositDate) {
        if (depositDate != mDepositDate) {
            mDepositDate = depositDate;
            mUpdateValues.put("DEPOSIT_DATE", depositDate);
        }
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        if (duration != mDuration) {
            mDuration = duration;
            mUpdateValues.put("DURATION", duration);
        }
    }

    public String getFile() {
        return mFile;
    }

    public void setFile(String file) {
        if (file != mFile) {
            mFile = file;
            mUpdateValues.put("FILE", file);
        }
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        if (subject != mSubject) {
            mSubject = subject;
            mUpdateValues.put("SUBJECT", subject);
        }
    }

    public long getNewLifeTime() {
        return mNewLifeTime;
    }

    public void setNewLifeTime(long newLifeTime) {
        if (newLifeTime != mNewLifeTime) {
            mNewLifeTime = newLifeTime;
            mUpdateValues.put("NEW_LIFETIME", newLifeTime);
        }
    }

    public long getLifeTime() {
        return mLifeTime;
    }

    public void setLifeTime(long lifeTime) {
        if (lifeTime != mLifeTime) {
            mLifeTime = lifeTime;
            mUpdateValues.put("LIFETIME", lifeTime);
        }
    }

    public boolean hasExpired() {
        // Lifetimes are compared with System.currentTimeMillis, so they are epoch milliseconds; a
        // value equal to now already counts as expired.
        return getProperLifeTime() <= System.currentTimeMillis();
    }

    public long getProperLifeTime() {
        // Zero LIFETIME means none is set, so NEW_LIFETIME applies: LIFETIME 0 and NEW_LIFETIME
        // 5000 give 5000, while any nonzero LIFETIME wins.
        return (0 == mLifeTime ? mNewLifeTime : mLifeTime);
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        if (status != mStatus) {
            mStatus = status;
            // STATUS is stored as the ordinal: READ 0, UNREAD 1.
            mUpdateValues.put("STATUS", status.value());
        }
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        if (tag != mTag) {
            mTag = tag;
            mUpdateValues.put("TAG", tag);
        }
    }

    public void setTagTest() {
        mUpdateValues.put("TAG", "");
    }

    public SyncState getSynchronizationState() {
        return mSynchronizationState;
    }

    public void setSynchronizationState(SyncState synchronizationState) {
        if (synchronizationState != mSynchronizationState) {
            mSynchronizationState = synchronizationState;
            // SYNC is stored as the ordinal: CLEAN 0, PARTIAL 1, DELETED 2.
            mUpdateValues.put("SYNC", synchronizationState.value());
        }
    }

    public ContactWrapper getCachedContactInfo() {
        // Contact lookups in all three methods are keyed on the sender string.
        return ContactCache.getInstance().getContact(mSender);
    }
    
    public ContactWrapper getFreshContactInfo() {
        return ContactCache.getInstance().getUpToDateContact(mSender);
    }
    
    public void refreshContactInfo() {
        ContactCache.getInstance().refreshContact(mSender);
    }

    public Boolean hasFocus() {
		return focus;
	}

	public void setFocus(Boolean focus) {
		this.focus = focus;
	}
	
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("key = ").append(mKey).append(" - ");
        sb.append("message id = ").append(mMessageId).append(" - ");
        sb.append("sender = ").append(mSender).append(" - ");
        sb.append("type = ").append(mType).append(" - ");
        sb.append("deposit date = ").append(mDepositDate).append(" - ");
        sb.append("duration = ").append(mDuration).append(" - ");
        sb.append("file = ").append(mFile).append(" - ");
        sb.append("subject = ").append(mSubject).append(" - ");
        sb.append("contact id = ").append(mContactId).append(" - ");
        sb.append("new lifetime = ").append(mNewLifeTime).append(" - ");
        sb.append("lifetime = ").append(mLifeTime).append(" - ");
        sb.append("status = ").append(mStatus).append(" - ");
        sb.append("tag = ").append(mTag).append(" - ");
        sb.append("synchronization = ").append(mSynchronizationState).append("\n");

        return sb.toString();
    }

    //
    // Enums
    //
    
    /**
     * Synchronization state of the message
     */
    public static enum SyncState {
        CLEAN,
        PARTIAL,
        DELETED; // deleted locally

        /**
         * Maps a stored ordinal back to a state; any value outside 0..2, negatives included,
         * throws and becomes CLEAN, e.g. 2 gives DELETED and 5 gives CLEAN.
         */
        static SyncState fromInt(int value) {
            SyncState state;

            try {
                state = SyncState.values()[value];
            } catch (ArrayIndexOutOfBoundsException e) {
                state = CLEAN;
            }

            return state;
        }

        public Integer value() {
            return ordinal();
        }

        @Override
        public String toString() {
            // Prints the ordinal, so Message.toString shows "synchronization = 2" for DELETED.
            return "" + ordinal();
        }
    }

    public static enum Status {
        READ, // 0
        UNREAD; // 1

        /**
         * Same scheme as SyncState: 0 gives READ, 1 gives UNREAD, and any other value also gives
         * UNREAD.
         */
        static Status fromInt(int value) {
            Status state;

            try {
                state = Status.values()[value];
            } catch (ArrayIndexOutOfBoundsException e) {
                state = UNREAD;
            }

            return state;
        }

        public Integer value() {
            return ordinal();
        }

        @Override
        public String toString() {
            return "" + value();
        }
    }

    
    /**
     * Message type management
     */
    public static enum Type {
        VOICE,
        X_EMPTY_CALL_CAPTURE,
        X_VOICE_INFOTAINMENT;

        /**
         * These suffixes form field names read by reflection: name() plus suffix, e.g. VOICE with
         * "_TEXTID" reads VOICE_TEXTID, so renaming a constant or a field changes the lookup
         * without a compile error.
         */
        private static final String STR_SUFFIX = "_STR";
        private static final String ICONID_SUFFIX = "_ICONID";
        private static final String TEXTID_SUFFIX = "_TEXTID";
        private static final String FORMATTED_TEXTID_SUFFIX = "_FORMATTED_TEXTID";

        private static final String VOICE_STR = "Voice-message";
        private static final String X_EMPTY_CALL_CAPTURE_STR = "X-empty-call-capture-message";
        private static final String X_VOICE_INFOTAINMENT_STR = "X-voice-infotainment-message";

        /**
         * Only VOICE has an icon field, so getIconId returns android.R.id.empty for the other two
         * types.
         */
        private static final int VOICE_ICONID = R.drawable.message_type_voice_mail_icon;

        private static final int VOICE_TEXTID = R.string.message_type_voice;
        private static final int X_EMPTY_CALL_CAPTURE_TEXTID = R.string.message_type_missed_call;
        private static final int X_VOICE_INFOTAINMENT_TEXTID = R.string.message_type_infotainment;

        private static final int VOICE_FORMATTED_TEXTID = R.plurals.message_type_voice;
        private static final int X_EMPTY_CALL_CAPTURE_FORMATTED_TEXTID = R.plurals.message_type_missed_call;
        private static final int X_VOICE_INFOTAINMENT_FORMATTED_TEXTID = R.plurals.message_type_infotainment;

        /**
         * Matches case-insensitively against each type's string form; null or no match returns
         * VOICE.
         */
        static final Type getTypeFromString(String type) {
            Type mt = VOICE;

            for (Type o : values()) {
                if (o.toString().equalsIgnoreCase(type)) {
                    mt = o;
                    break;
                }
            }

            return mt;
        }

        @Override
        public String toString() {
            String str = null;
            try {
                // Static fields are read with get(null); a missing field is caught and leaves str
                // null.
                str = (String) Type.class.getDeclaredField(this.name() + STR_SUFFIX).get(null);
            } catch (Exception e) {
            }
            return str;
        }

        public int getFormattedTextId() {
            // android.R.id.empty is returned whenever the matching field is missing or unreadable.
            int id = android.R.id.empty;

            try {
                id = (Integer) Type.class.getDeclaredField(this.name() + FORMATTED_TEXTID_SUFFIX).get(null);
            } catch (Exception e) {
            }

            return id;
        }

        public int getTextId() {
            int id = android.R.id.empty;

            try {
                id = (Integer) Type.class.getDeclaredField(this.name() + TEXTID_SUFFIX).get(null);
            } catch (Exception e) {
            }

            return id;
        }
        
        public int getIconId() {
            int id = android.R.id.empty;

            try {
                id = (Integer) Type.class.getDeclaredField(this.name() + ICONID_SUFFIX).get(null);
            } catch (Exception e) {
            }

            return id;
        }
    }
}
