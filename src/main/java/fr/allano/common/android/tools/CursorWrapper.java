/*
 * Forwards each Cursor call it defines to one wrapped cursor and returns that cursor's result
 * unchanged. The wrapper keeps no state of its own: row position, column data, closed state,
 * extras and observers all live in the wrapped cursor. Subclasses choose the concrete cursor type
 * and can override single calls while the others keep passing through.
 */
package fr.allano.common.android.tools;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

/**
 * Declared abstract, so it is only used through a subclass; T lets that subclass call methods of
 * its own cursor type on mWrappedCursor without casting.
 */
public abstract class CursorWrapper<T extends Cursor> implements Cursor {
    /**
     * Protected and not final, so subclasses can read it directly and could replace it; every
     * forwarding method reads it at call time, so a replacement takes effect on the next call.
     */
    protected T mWrappedCursor;

    /**
     * The reference is stored as given with no null check, so a null cursor only fails with a
     * NullPointerException at the first forwarded call.
     */
    public CursorWrapper(T cursor) {
        mWrappedCursor = cursor;
    }

    @Override
    public boolean requery() {
        return mWrappedCursor.requery();
    }

    @Override
    public void close() {
        // Closing the wrapper closes the wrapped cursor as well, so whoever closes the wrapper
        // ends the underlying cursor for any other holder of it.
        mWrappedCursor.close();
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        mWrappedCursor.copyStringToBuffer(columnIndex, buffer);
    }

    @Override
    public void deactivate() {
        mWrappedCursor.deactivate();
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return mWrappedCursor.getBlob(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return mWrappedCursor.getColumnCount();
    }

    @Override
    public int getColumnIndex(String columnName) {
        return mWrappedCursor.getColumnIndex(columnName);
    }

    /**
     * The IllegalArgumentException for an unknown column comes from the wrapped cursor; nothing is
     * caught here.
     */
    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return mWrappedCursor.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return mWrappedCursor.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return mWrappedCursor.getColumnNames();
    }

    @Override
    public int getCount() {
        return mWrappedCursor.getCount();
    }

    @Override
    public double getDouble(int columnIndex) {
        return mWrappedCursor.getDouble(columnIndex);
    }

    @Override
    public Bundle getExtras() {
        return mWrappedCursor.getExtras();
    }

    @Override
    public float getFloat(int columnIndex) {
        return mWrappedCursor.getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return mWrappedCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return mWrappedCursor.getLong(columnIndex);
    }

    @Override
    public int getPosition() {
        return mWrappedCursor.getPosition();
    }

    @Override
    public short getShort(int columnIndex) {
        return mWrappedCursor.getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return mWrappedCursor.getString(columnIndex);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return mWrappedCursor.getWantsAllOnMoveCalls();
    }

    @Override
    public boolean isAfterLast() {
        return mWrappedCursor.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return mWrappedCursor.isBeforeFirst();
    }

    @Override
    public boolean isClosed() {
        return mWrappedCursor.isClosed();
    }

    @Override
    public boolean isFirst() {
        return mWrappedCursor.isFirst();
    }

    @Override
    public boolean isLast() {
        return mWrappedCursor.isLast();
    }

    @Override
    public boolean isNull(int columnIndex) {
        return mWrappedCursor.isNull(columnIndex);
    }

    /**
     * The offset is relative to the wrapped cursor's current position, and that cursor decides
     * what an out-of-range move does.
     */
    @Override
    public boolean move(int offset) {
        return mWrappedCursor.move(offset);
    }

    @Override
    public boolean moveToFirst() {
        return mWrappedCursor.moveToFirst();
    }

    @Override
    public boolean moveToLast() {
        return mWrappedCursor.moveToLast();
    }

    @Override
    public boolean moveToNext() {
        return mWrappedCursor.moveToNext();
    }

    @Override
    public boolean moveToPosition(int position) {
        return mWrappedCursor.moveToPosition(position);
    }

    @Override
    public boolean moveToPrevious() {
        return mWrappedCursor.moveToPrevious();
    }

    /**
     * Observers are attached to the wrapped cursor, so they are notified of its changes; they must
     * be removed through this wrapper or the wrapped cursor, since both reach the same
     * registration.
     */
    @Override
    public void registerContentObserver(ContentObserver observer) {
        mWrappedCursor.registerContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mWrappedCursor.registerDataSetObserver(observer);
    }

    @Override
    public Bundle respond(Bundle extras) {
        return mWrappedCursor.respond(extras);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        mWrappedCursor.setNotificationUri(cr, uri);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        mWrappedCursor.unregisterContentObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mWrappedCursor.unregisterDataSetObserver(observer);
    }
}
