/*
 * Robolectric tests run VVMProvider through the application's ContentResolver after Host.boot.
 * Messages and greetings are stored, then read back with fromCursor. They also check that a
 * single-row URI limits update, delete and query to its row, and that a greeting without a file is
 * refused.
 */
package fr.allano.vvmandroid.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import fr.allano.vvmandroid.start.Host;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VVMProviderTest {

    /**
     * Taken after boot, from the application that boot set up for the current test.
     */
    private ContentResolver mResolver;

    @Before
    public void boot() {
        Host.boot();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void storesAndReturnsAMessageAsTheServiceDoes() {
        ContentValues values = new ContentValues();
        values.put("SENDER", "0612345678");
        values.put("DURATION", 12);
        values.put("SYNC", Message.SyncState.PARTIAL.value());
        // The URI is written out literally, so the test also pins the provider's authority and
        // messages path.
        Uri uri = mResolver.insert(Uri.parse("content://fr.allano.provider.vvmclient/messages"), values);
        assertNotNull(uri);

        Cursor c = mResolver.query(VVMProvider.Messages.CONTENT_URI, null, "SENDER = ?", new String[] { "0612345678" }, null);
        assertTrue(c.moveToFirst());
        Message message = Message.fromCursor(c);
        c.close();
        assertEquals(12, message.getDuration());
        // STATUS and TYPE were not given, so UNREAD and VOICE are the defaults the provider or
        // fromCursor produce.
        assertEquals(Message.Status.UNREAD, message.getStatus());
        assertEquals(Message.Type.VOICE, message.getType());
        assertEquals(Message.SyncState.PARTIAL, message.getSynchronizationState());
    }

    @Test
    public void storesAndReturnsAGreeting() {
        Uri file = Uri.parse("file:///sdcard/.sw-vvm/greetings/1.amr");
        Greeting greeting = Greeting.createInStorage(file, Greeting.Type.VOICE_SIGNATURE, 7, Greeting.State.PENDING);
        assertNotNull(greeting);

        Cursor c = mResolver.query(Uri.parse("content://fr.allano.provider.vvmclient/greetings"), null, null, null, null);
        assertTrue(c.moveToFirst());
        Greeting stored = Greeting.fromCursor(c);
        c.close();
        // The file URI must come back equal to the one given, as a Uri and not just as text.
        assertEquals(file, stored.getFile());
        assertEquals(Greeting.Type.VOICE_SIGNATURE, stored.getType());
        assertEquals(Greeting.State.PENDING, stored.getState());
    }

    @Test
    public void createdGreetingCanBeChangedThenDeleted() {
        Greeting greeting = Greeting.createInStorage(Uri.parse("file:///sdcard/.sw-vvm/greetings/1.amr"),
                Greeting.Type.VOICE_SIGNATURE, 7, Greeting.State.ACTIVE);

        greeting.setState(Greeting.State.INACTIVE);
        // Both calls return true on success; the test only checks that the row created above can
        // be changed and then removed.
        assertTrue(greeting.updateInStorage());
        assertTrue(greeting.deleteInStorage());
    }

    @Test
    public void singleMessageUriReachesOnlyItsRow() {
        // Inserts with empty values succeed for messages, which gives two rows with distinct ids.
        Uri first = mResolver.insert(VVMProvider.Messages.CONTENT_URI, new ContentValues());
        Uri second = mResolver.insert(VVMProvider.Messages.CONTENT_URI, new ContentValues());
        ContentValues read = new ContentValues();
        read.put("STATUS", Message.Status.READ.value());

        // Each call touches exactly one row, so the id at the end of the URI alone selects it.
        assertEquals(1, mResolver.update(first, read, null, null));
        assertEquals(1, mResolver.delete(second, null, null));
        Cursor c = mResolver.query(first, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(Message.Status.READ, Message.fromCursor(c).getStatus());
        c.close();
        c = mResolver.query(second, null, null, null, null);
        // The deleted row is gone while the updated one, queried the same way, still reads READ.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void refusesAGreetingWithoutFile() {
        ContentValues values = new ContentValues();
        values.put("NAME", "greeting");
        // A greeting with a name but no FILE value is refused, and insert returns null.
        assertNull(mResolver.insert(VVMProvider.Greetings.CONTENT_URI, values));
    }
}
