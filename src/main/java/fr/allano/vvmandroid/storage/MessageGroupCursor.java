/*
 * Presents a source message cursor as one row per group, each row's _id being the group's header
 * message key. loadData reads every source row into a Message, sorts them with the GroupSort
 * message comparator, buckets them by group key, sorts the groups and builds a fresh matrix cursor
 * alongside the group list. requery reloads through the source and notifies this cursor's own data
 * set observers, while content observers and notification URIs go to the source cursor, and close
 * and deactivate reach both cursors.
 */
package fr.allano.vvmandroid.storage;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import fr.allano.common.android.tools.CursorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

public class MessageGroupCursor extends CursorWrapper<MatrixCursor> {
    /**
     * Data set observers live here rather than on the wrapped matrix, which is replaced on each
     * load, so registrations survive requery.
     */
    final DataSetObservable mDataSetObservable = new DataSetObservable();
    private ArrayList<MessageGroup> mMessageGroups = new ArrayList<MessageGroup>();
    protected final Cursor mIntCursor;
    private final GroupSort mGroupSort;

    public MessageGroupCursor(Cursor cursor, GroupSort groupSort) {
        // The wrapped cursor is created by resetData during loadData.
        super(null);
        mIntCursor = cursor;
        mGroupSort = groupSort;
        loadData();
    }

    private void resetData() {
        mMessageGroups.clear();
        // Replacing the wrapped cursor restarts its position, so group indexes from before a
        // reload no longer apply.
        mWrappedCursor = new MatrixCursor(new String[] {
            BaseColumns._ID
        });
    }

    @Override
    public void setExtras(Bundle extras) {
    }
    
    @Override
    public Uri getNotificationUri() {
    	return null;
    }

    private void loadData() {
        resetData();

        // An empty source leaves zero groups and an empty matrix.
        if (!mIntCursor.moveToFirst()) {
            return;
        }

        ArrayList<Message> messageList = new ArrayList<Message>();

        while (!mIntCursor.isAfterLast()) {
            messageList.add(Message.fromCursor(mIntCursor));
            mIntCursor.moveToNext();
        }

        // Sorted before grouping so each group's header, its first message, is the first in
        // comparator order, and children keep that order.
        Collections.sort(messageList, mGroupSort.getMessageComparator());

        TreeMap<String, MessageGroup> messageGroupTreeMap = new TreeMap<String, MessageGroup>();

        for (Message msg : messageList) {
            String groupKey = mGroupSort.getGroupKey(msg);
            // Messages with the same key join one group; the TreeMap key order is then replaced by
            // the group comparator below.
            if (messageGroupTreeMap.containsKey(groupKey)) {
                messageGroupTreeMap.get(groupKey).add(msg);
            } else {
                MessageGroup item = new MessageGroup(msg);
                messageGroupTreeMap.put(groupKey, item);
            }
        }

        mMessageGroups = new ArrayList<MessageGroup>(messageGroupTreeMap.values());
        Collections.sort(mMessageGroups, mGroupSort.getMessageGroupComparator());
        for (final MessageGroup group : mMessageGroups) {
            // Summaries are computed here so hasUnreads and the counters are valid for every group
            // without a prior getSummaryString.
            group.computeSummaryInfo();
            mWrappedCursor.newRow().add(group.getHeaderMessage().getKey());
        }
    }

    public MessageGroup getCurrent() {
        // Matrix rows and mMessageGroups are filled in one loop, so the wrapped position indexes
        // the group list.
        return mMessageGroups.get(mWrappedCursor.getPosition());
    }

    @Override
    public boolean requery() {
        // On a failed source requery nothing is reloaded and the previous groups stay.
        if (mIntCursor.requery()) {
            loadData();
            mDataSetObservable.notifyChanged();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void close() {
        mIntCursor.close();
        super.close();
    }

    @Override
    public void deactivate() {
        mIntCursor.deactivate();
        super.deactivate();
    }


    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Content changes are observed on the source cursor, whose requery drives a reload here.
        mIntCursor.registerContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        mIntCursor.setNotificationUri(cr, uri);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        mIntCursor.unregisterContentObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }
    
	@Override
	public int getType(int columnIndex) {
		return 0;
	}
}
