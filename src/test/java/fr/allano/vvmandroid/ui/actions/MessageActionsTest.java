/*
 * Drives the message consultation screen and the action policy through Robolectric, with a
 * contacts provider that knows a single caller. Each test stores messages through Screens, opens
 * Navigation, then taps or picks actions on the consultation view. Results are read back as
 * intents started from the application, the latest alert dialog, the last toast, or stored message
 * columns. boot() prepares Screens and registers the provider before each test, and wipe() clears
 * Screens after it. The last test builds MessageActionPolicyResolver directly and compares the
 * allowed actions, by class name, for three kinds of message.
 */
package fr.allano.vvmandroid.ui.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.ContactPanel;
import fr.allano.vvmandroid.ui.Screens;
import fr.allano.vvmandroid.ui.activity.Navigation;
import fr.allano.vvmandroid.ui.fragment.MessageConsultationFragment;
import fr.allano.vvmandroid.ui.fragment.MessagesFragment;
import fr.allano.vvmandroid.widget.MessageItemView;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageActionsTest {

    /** The phone's address book: Alice (0622222222, alice@example.com), contact 7. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers two lookups and returns an empty cursor with the requested columns for anything
         * else. The first is a phone lookup whose last path segment is 0622222222. The second is a
         * query on the Email content URI whose first selection argument is "7", the contact id
         * that the phone lookup gives.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/phone_lookup/") && "0622222222".equals(uri.getLastPathSegment())) {
                List<Object> row = new ArrayList<>();
                for (String column : projection) {
                    // Fills each requested column by its name, so the row fits whatever projection
                    // the caller asks for: _id gives 7, display_name gives Alice, type gives 2,
                    // and any other column stays null.
                    row.add(column.equals("_id") ? (Object) 7 : column.equals("display_name") ? "Alice" : column.equals("type") ? 2 : null);
                }
                cursor.addRow(row);
            } else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) && "7".equals(args[0])) {
                // MatrixCursor rejects a row whose length differs from its column count, so this
                // branch only works when the email query asks for exactly one column.
                cursor.addRow(new Object[] { "alice@example.com" });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Navigation mNavigation;
    private Uri mMessage;

    @Before
    public void boot() {
        Screens.boot();
        // Registers Contacts under ContactsContract.AUTHORITY so that every contacts lookup the
        // screens make during the test reaches the class above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void wipe() {
        Screens.wipe();
    }

    /** Opens the unread message of the given caller from the messages tab. */
    private View consult(String sender) {
        // Keeps the stored message's URI in mMessage so tests can read its columns back.
        // Navigation is built only after the message exists, and its content must be a
        // MessagesFragment for the cast below to hold.
        mMessage = Screens.message(sender, 1, null, Screens.audio("message.amr"));
        mNavigation = Screens.navigation();
        return Screens.consult(((MessagesFragment) mNavigation.getContent()).getCurrentFragment());
    }

    private static Intent started() {
        // Robolectric removes and returns the oldest intent started since the last call, or null
        // when none is left, so each call consumes one intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when no dialog was ever shown and when the latest one has been
        // dismissed, which is why tests dismiss a dialog before checking that the next action
        // shows none.
        return (dialog == null || !dialog.isShowing()) ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void unknownCallerCanBeCalledBackTextedAndAddedToTheContacts() {
        View dialog = consult("0611111111");
        // 0611111111 matches no row in Contacts, so this caller is unknown to the screen.
        Screens.tap(dialog.findViewById(R.id.action_bar_call_back_btn));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0611111111", dial.getDataString());
        Screens.tap(dialog.findViewById(R.id.action_bar_send_sms_btn));
        // Each started intent is consumed in turn, so this reads the SMS intent and not the
        // earlier dial one.
        assertEquals("sms:0611111111", started().getDataString());

        Screens.pick(dialog, R.id.action_add_new_contact);
        Intent add = started();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, add.getType());
        assertEquals("0611111111", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void knownCallerIsNamedMailedAndEdited() {
        // 0622222222 is the number that Contacts resolves to contact 7, so the name shown and the
        // mail address both come from the provider.
        View dialog = consult("0622222222");
        assertEquals("Alice", ((TextView) dialog.findViewById(R.id.message_item_name)).getText().toString());
        Screens.pick(dialog, R.id.action_send_mail);
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The address comes from the second lookup, which the provider answers only because the
        // first one gave id 7.
        assertArrayEquals(new String[] { "alice@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Screens.pick(dialog, R.id.action_edit_contact);
        Intent edit = started();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit URI is built from that same contact id, 7, appended to the contacts content
        // URI.
        assertEquals("content://com.android.contacts/contacts/7", edit.getDataString());
    }

    @Test
    public void messageIsSavedThenDeletedAfterTheUnreadWarning() {
        View dialog = consult("0611111111");
        // Tagging the message as favorites shows a toast and closes the consultation, so the
        // deletion later in this test has to reopen it from the saved list.
        Screens.pick(dialog, R.id.action_move_to_favorites);
        assertEquals("favorites", Screens.stored(mMessage, "TAG"));
        assertEquals("1 message saved", Screens.toast());
        assertNull(MessageConsultationFragment.getInstance());

        Screens.tap(mNavigation.findViewById(R.id.action_save));
        // After the save tab is tapped, the content is a MessageListFragment, which
        // Screens.consult opens the saved message from.
        dialog = Screens.consult((fr.allano.vvmandroid.ui.fragment.MessageListFragment) mNavigation.getContent());
        Screens.tap(dialog.findViewById(R.id.action_bar_move_to_btn));
        assertEquals(mNavigation.getString(R.string.confirm_message_deletion_dialog_title), dialogTitle());
        // Confirms the deletion. Screens.idle then lets the posted work run before the stored SYNC
        // column and the toast are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("2", Screens.stored(mMessage, "SYNC"));
        assertEquals("1 message deleted", Screens.toast());
    }

    @Test
    public void deletionAsksNothingWhenTheSettingIsOff() {
        // The preference is written under the configuration's preferences name and the warning key
        // before the screen opens. commit() writes synchronously, so the setting is in place when
        // consult runs.
        RuntimeEnvironment.getApplication().getSharedPreferences(fr.allano.vvmandroid.tools.Configuration.PREFERENCES_NAME, 0)
                .edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.settings_key_message_deletion_warning), false)
                .commit();
        View dialog = consult("0611111111");
        Screens.tap(dialog.findViewById(R.id.action_bar_move_to_btn));
        // With the warning off, the delete button acts at once and no dialog shows.
        assertNull(dialogTitle());
        assertEquals("2", Screens.stored(mMessage, "SYNC"));
    }

    @Test
    public void readOnlyModeBlocksTheActionsWithItsDialogButSaving() {
        // Registers the external storage with 1 << 20 = 1048576 blocks and zero free or available
        // ones. checkStorage has to run before consult so that the screen opens with the read-only
        // warning in force.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
        VVMApplication.checkStorage();
        View dialog = consult("0611111111");
        String title = mNavigation.getString(R.string.action_warn_read_only_title);

        Screens.tap(dialog.findViewById(R.id.action_bar_move_to_btn));
        assertEquals(title, dialogTitle());
        // Dismissing each warning keeps dialogTitle from seeing a stale dialog that is still
        // showing in the checks that follow.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Screens.pick(dialog, R.id.action_add_new_contact);
        assertEquals(title, dialogTitle());
        // No intent was started and SYNC is still null, so the blocked actions did nothing beyond
        // showing the warning.
        assertNull(started());
        assertNull(Screens.stored(mMessage, "SYNC"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Saving to favorites is the one action of the three tried here that still goes through:
        // no dialog shows and the TAG column is written.
        Screens.pick(dialog, R.id.action_move_to_favorites);
        assertNull(dialogTitle());
        assertEquals("favorites", Screens.stored(mMessage, "TAG"));
    }

    @Test
    public void aMessageShownAfterAnEmptyCallCaptureCanBeAnswered() {
        View dialog = consult("0611111111");
        ContactPanel panel = (ContactPanel) dialog.findViewById(R.id.contactPanel);
        // A second message is stored, and its TYPE column is then rewritten through the provider
        // by _id, since Screens.message is not given a type.
        Uri capture = Screens.message("0622222222", 0, null, null);
        ContentValues values = new ContentValues();
        values.put("TYPE", "X-empty-call-capture-message");
        RuntimeEnvironment.getApplication().getContentResolver().update(VVMProvider.Messages.CONTENT_URI, values, "_id = ?",
                new String[] { capture.getLastPathSegment() });
        // The panel on the open screen is switched to the capture message instead of a new screen
        // being opened; update() refreshes the buttons from it.
        panel.setMessage(load(capture));
        panel.update();
        assertFalse(dialog.findViewById(R.id.action_bar_call_back_btn).isEnabled());

        // Switching back to the regular message must enable the buttons again, so the disabled
        // state does not stick to the panel.
        panel.setMessage(load(mMessage));
        panel.update();
        for (int id : new int[] { R.id.action_bar_call_back_btn, R.id.action_bar_send_sms_btn, R.id.action_bar_more_options_btn }) {
            assertTrue(dialog.findViewById(id).isEnabled());
        }
    }

    /** The message as the list reads it. */
    private static Message load(Uri uri) {
        // Uses the same columns as MessageItemView, so Message.fromCursor reads what the list
        // reads. The row is expected to exist, since the result of moveToFirst is not checked.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VVMProvider.Messages.CONTENT_URI,
                MessageItemView.MESSAGE_QUERY_FIELDS, "_id = ?", new String[] { uri.getLastPathSegment() }, null);
        c.moveToFirst();
        Message message = Message.fromCursor(c);
        c.close();
        return message;
    }

    private List<String> offered(Uri uri) {
        List<String> names = new ArrayList<>();
        for (MessageAction action : new MessageActionPolicyResolver(mNavigation, load(uri)).getAllowedActions()) {
            // Each action appears as its simple class name, with (off) appended when
            // shallBeDisabled is true; for example, a disabled Untag reads Untag(off).
            names.add(action.getClass().getSimpleName() + (action.shallBeDisabled() ? "(off)" : ""));
        }
        return names;
    }

    @Test
    public void policyOffersTheActionsThatFitEachMessage() {
        Uri unread = Screens.message("0611111111", 1, null, null);
        Uri saved = Screens.message("0622222222", 0, "favorites", null);
        // Stored like the saved message, then given LIFETIME 1 and the capture TYPE in one update.
        // Its list then lacks Tag and Untag, and MarkAsRead becomes its main action.
        Uri expired = Screens.message("0633333333", 0, "favorites", null);
        ContentValues values = new ContentValues();
        values.put("LIFETIME", 1);
        values.put("TYPE", "X-empty-call-capture-message");
        RuntimeEnvironment.getApplication().getContentResolver().update(VVMProvider.Messages.CONTENT_URI, values, "_id = ?",
                new String[] { expired.getLastPathSegment() });
        // Navigation is built after all three messages exist, and the resolver uses it as its
        // context.
        mNavigation = Screens.navigation();

        assertEquals(List.of("CallBack", "SendSMS", "SendMail", "AddNewContact", "Tag", "Delete"), offered(unread));
        assertEquals(List.of("CallBack", "SendSMS", "SendMail", "EditContact", "Untag", "Delete"), offered(saved));
        assertEquals(List.of("CallBack", "SendSMS", "SendMail", "AddNewContact", "Delete"), offered(expired));
        assertTrue(MessageActionPolicyResolver.getMainAction(mNavigation, load(unread)) instanceof ListenMessage);
        assertTrue(MessageActionPolicyResolver.getMainAction(mNavigation, load(expired)) instanceof MarkAsRead);

        // In read-only mode the saved message still offers Untag, but disabled. The check on the
        // unread message only proves that Tag is not listed as disabled.
        VVMApplication.readOnlyMode(true);
        assertEquals(List.of("CallBack", "SendSMS", "SendMail", "EditContact", "Untag(off)", "Delete"), offered(saved));
        assertFalse(offered(unread).contains("Tag(off)"));

        // The unread message was stored with a null fourth argument, unlike the one consult stores
        // with an audio file, and applying its main action gives the unavailable toast.
        MessageActionPolicyResolver.getMainAction(mNavigation, load(unread)).apply();
        assertEquals(mNavigation.getString(R.string.messageconsult_msg_unavailable), Screens.toast());
    }
}
