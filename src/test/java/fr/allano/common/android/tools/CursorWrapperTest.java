/*
 * Checks that a CursorWrapper subclass passes count, moves, reads and close through to the
 * MatrixCursor it wraps, with the wrapped cursor's position following every move made on the
 * wrapper.
 */
package fr.allano.common.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorWrapperTest {

    /** A caller's cursor that changes nothing of the wrapped rows. */
    static class Names extends CursorWrapper<MatrixCursor> {
        Names(MatrixCursor cursor) {
            super(cursor);
        }

        public int getType(int columnIndex) {
            // Forwards to mWrappedCursor, the field through which CursorWrapper gives subclasses
            // the wrapped cursor.
            return mWrappedCursor.getType(columnIndex);
        }

        public Uri getNotificationUri() {
            return null;
        }

        public void setExtras(Bundle extras) {
        }
    }

    @Test
    public void wrapperReadsMovesAndClosesTheWrappedCursor() {
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "name"});
        rows.addRow(new Object[] {1L, "Anna"});
        rows.addRow(new Object[] {2L, "Bob"});
        Names names = new Names(rows);

        assertEquals(2, names.getCount());
        assertTrue(names.moveToLast());
        assertEquals("Bob", names.getString(names.getColumnIndexOrThrow("name")));
        // Position 1 is the last of two rows, which shows that moveToLast moved the wrapped cursor
        // itself.
        assertEquals(1, rows.getPosition());
        assertTrue(names.moveToPrevious());
        // Column 0 is _id, and stepping back from the last row lands on the first, whose id is 1.
        assertEquals(1L, names.getLong(0));

        names.close();
        assertTrue(rows.isClosed());
    }
}
