/*
 * Collects messages that share a group, the first one added being the header, and derives per-type
 * counts and a localized summary from them. Each add appends the message to a list and its key to
 * a one-column cursor in the same order, so a cursor position indexes the list. Counts, the unread
 * total and the summary are filled only by computeSummaryInfo, which getSummaryString runs lazily
 * once and MessageGroupCursor runs for each group it builds.
 */
package fr.allano.vvmandroid.storage;

import android.content.Context;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class MessageGroup {
    /**
     * Entries here and rows of mCursor stay in step; both are only appended, always together in
     * add.
     */
    final ArrayList<Message> mMessages = new ArrayList<Message>();
    private final ChildrenCursor mCursor = new ChildrenCursor();
    /**
     * Unread count per type, reset on each buildMessageCounters.
     */
    final HashMap<Message.Type, Integer> mUnreadCounters = new HashMap<Message.Type, Integer>();
    final HashMap<Message.Type, Integer> mTypeCounters = new HashMap<Message.Type, Integer>();
    /**
     * Null until computed; messages added later are not reflected until computeSummaryInfo runs
     * again.
     */
    String mSummaryString = null;
    private final Context mContext = Application.getContext();

    private final Message mHeaderMsg;
    private int mUnreadTotal;

    public MessageGroup(Message headerMsg) {
        mHeaderMsg = headerMsg;
        // The header becomes the first row of the cursor and the first list element.
        add(headerMsg);
    }

    public void add(Message msg) {
        mCursor.newRow().add(msg.getKey());
        mMessages.add(msg);
    }

    public boolean isSingleItemGroup() {
        return (1 == mMessages.size());
    }

    public Message getHeaderMessage() {
        return mHeaderMsg;
    }

    public String getSummaryString() {
        if (null == mSummaryString) {
            computeSummaryInfo();
        }
        return mSummaryString;
    }

    public boolean hasUnreads() {
        // Stays 0 until the counters have been built.
        return (mUnreadTotal > 0);
    }

    void computeSummaryInfo() {
        buildMessageCounters();
        buildSummaryString();
    }

    public ChildrenCursor getCursor() {
        // A group of one has no children to expand, so null is returned instead of a one-row
        // cursor.
        return (mCursor.getCount() > 1 ? mCursor : null);
    }

    public ArrayList<Message> getMessages() {
        return mMessages;
    }

    private void buildMessageCounters() {
        // Every type is set to 0 first so incrementCounter always finds a value to add to.
        initCounterMap(mTypeCounters);
        initCounterMap(mUnreadCounters);
        mUnreadTotal = 0;
        for (Message msg : mMessages) {
            Message.Type type = msg.getType();
            if (Message.Status.UNREAD == msg.getStatus()) {
                incrementCounter(mUnreadCounters, type);
                mUnreadTotal++;
            }
            incrementCounter(mTypeCounters, type);
        }
    }

    private void initCounterMap(HashMap<Message.Type, Integer> map) {
        for (Message.Type type : Message.Type.values()) {
            map.put(type, 0);
        }
    }

    private void incrementCounter(HashMap<Message.Type, Integer> map, Message.Type type) {
        map.put(type, map.get(type) + 1);
    }

    private void buildSummaryString() {
        boolean isFirst = true;

        StringBuilder sb = new StringBuilder();

        for (Message.Type type : Message.Type.values()) {
            // Types are walked in enum order and those with no messages are skipped, so separators
            // fall only between printed types.
            int total = mTypeCounters.get(type), unreads = mUnreadCounters.get(type);
            if (total > 0) {
                if (!isFirst) {
                    sb.append(mContext.getString(R.string.message_type_counters_separator));
                }
                // Example: 3 voice messages with 1 unread use the mixed text with the plural for 1
                // and the total 3; 3 of 3 unread use the all-unread text with 3; none unread use
                // the all-read text with 3.
                if (unreads == total) {
                    sb.append(mContext.getString(R.string.message_type_all_unread_counter_text,
                            mContext.getResources().getQuantityString(type.getFormattedTextId(), unreads, unreads)));
                } else if (unreads == 0) {
                    sb.append(mContext.getString(R.string.message_type_all_read_counter_text,
                            mContext.getResources().getQuantityString(type.getFormattedTextId(), total, total)));
                } else {
                    sb.append(mContext.getString(R.string.message_type_read_unread_counter_text,
                            mContext.getResources().getQuantityString(type.getFormattedTextId(), unreads, unreads),
                            total));
                }
                isFirst = false;
            }
        }

        mSummaryString = sb.toString();
    }

    public class ChildrenCursor extends MatrixCursor {

        public ChildrenCursor() {
            super(new String[] {
                BaseColumns._ID
            });
        }

        public Message getCurrent() {
            // Cursor position equals list index because add fills both in the same order.
            return mMessages.get(getPosition());
        }
    }
}
