/*
 * Robolectric tests drive the greetings tab of Navigation and check playback, time labels and the
 * recording flow. Each test registers media info with ShadowMediaPlayer for a file URI, stores a
 * greeting row, opens the tab and advances the main looper's clock. There are two setups.
 * openGreetings builds Navigation through Host.boot and taps play at once. start and openTab go
 * through Screens with a 1 s greeting limit and keep the tab's root view in mView, which text()
 * and record() read. Time moves only when the looper is idled, except during recording, which
 * follows the wall clock.
 */
package fr.allano.vvmandroid.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.media.AudioMonitor;
import fr.allano.vvmandroid.media.MediaController;
import fr.allano.vvmandroid.media.MediaFile;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.storage.Greeting;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.GreetingManager;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.Screens;
import fr.allano.vvmandroid.ui.activity.Navigation;

/**
 * The greetings tab: the active greeting played, a new greeting or voice signature recorded.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GreetingFragmentTest {

    /**
     * The Navigation activity of the current test, set by openGreetings or start; openTab and the
     * string and system service lookups read it.
     */
    private Navigation nav;

    @After
    public void wipe() {
        // Runs after every test, whichever helper set the screen up.
        Screens.wipe();
    }

    /** Opens the greetings tab with an active greeting of 10 s, whose player meets the given events. */
    private ToggleButton openGreetings(ShadowMediaPlayer.MediaInfo info) {
        // The AudioMonitor singleton outlives a test, so clearing its static instance lets the
        // next getInstance build one for this test's application.
        ReflectionHelpers.setStaticField(AudioMonitor.class, "sInstance", null);
        Application app = Host.boot();
        nav = Robolectric.buildActivity(Navigation.class).setup().get();
        // Only a path under the greetings storage folder; nothing is written here, because the
        // player needs just the media info registered for this data source.
        Uri file = Uri.fromFile(new File(VVMProvider.Greetings.STORAGE_FOLDER, "greeting.amr"));
        // The shadow player answers for this data source with the given info. For example,
        // MediaInfo(10000, 0) is a 10 s file ready with no preparation delay, plus any events
        // scheduled on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, file), info);
        Greeting.createInStorage(file, Greeting.Type.GREETING, 1, Greeting.State.ACTIVE);

        nav.findViewById(R.id.action_gretting).performClick();
        // Idling commits the tab switch and lets the fragment load the active greeting before the
        // play button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ToggleButton play = nav.findViewById(R.id.greeting_play_btn);
        // The button is enabled only once the greeting is loaded; the click then starts playback,
        // which the tests observe by idling further.
        assertTrue(play.isEnabled());
        play.performClick();
        return play;
    }

    @Test
    public void activeGreetingPlaysOnTheGreetingsScreen() {
        ToggleButton play = openGreetings(new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Advancing 3 s of looper time moves the position to 3000 ms, which the start label shows
        // as "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MediaController.State.PLAYING, MediaController.getInstance().getState());
        assertEquals("0:03", ((TextView) nav.findViewById(R.id.greeting_start_text)).getText().toString());

        // Eight more seconds brings the total to 11 s, past the 10 s length, so completion fires:
        // the controller is back to IDLE and the toggle unchecks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(MediaController.State.IDLE, MediaController.getInstance().getState());
        assertFalse(play.isChecked());
    }

    @Test
    public void playerErrorStopsThePlayback() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The error is due 2000 ms into playback, so the 3 s idle below passes it.
        info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ToggleButton play = openGreetings(info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        MediaController ctl = MediaController.getInstance();
        assertFalse(play.isChecked());
        assertEquals(MediaController.State.IDLE, ctl.getState());
        // After the error the controller keeps no source, so play() has nothing to start and
        // returns false.
        assertNull(ctl.getSource());
        assertFalse(ctl.play());
    }

    /**
     * Root view of the greetings fragment, captured by openTab; text() and record() read from it,
     * so openTab must run before them.
     */
    private View mView;

    /** A phone whose platform limits greetings to 1 s, on its main screen. */
    private void start() {
        Screens.boot();
        // A greetings_max_length of 1 caps a recording at 1 s, which
        // recordedGreetingIsSavedForUpload relies on to end its recording quickly.
        VVMApplication.getServiceConfiguration().setIntParameter("greetings_max_length", 1);
        nav = Screens.navigation();
    }

    private void openTab() {
        Screens.tap(nav.findViewById(R.id.action_gretting));
        // Screens.tap switches the content, so the view read here is that of the greetings
        // fragment now shown.
        mView = nav.getContent().getView();
    }

    private String text(int id) {
        return ((TextView) mView.findViewById(id)).getText().toString();
    }

    /** A 10 s audio file as the recorder or the synchronisation leaves it. */
    private static Uri audio(File file) throws IOException {
        // The storage folder may not exist yet in a fresh environment; an empty file is enough on
        // disk, because its length comes from the registered 10000 ms media info.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        Uri uri = Uri.fromFile(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        return uri;
    }

    /** Taps record, picks the type (0 greeting, 1 voice signature) and confirms; returns the type dialog. */
    private AlertDialog record(int type) {
        Screens.tap(mView.findViewById(R.id.greeting_switch_btn));
        // The switch button opens the type dialog, which is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A negative type leaves the dialog open without a choice, so the caller can read which
        // item is preselected.
        if (type >= 0) {
            dialog.getListView().setItemChecked(type, true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the work posted by the positive button run before the caller inspects the tab.
            Screens.idle();
        }
        return dialog;
    }

    private static void wait(int seconds) {
        // Moves the main looper's clock forward and runs every task that falls due, which drives
        // the playback position and the recording countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Cursor greetings() {
        // GREETING_QUERY_FIELDS gives the columns Greeting.fromCursor reads; callers either close
        // the cursor or only test whether a row exists.
        return RuntimeEnvironment.getApplication().getContentResolver().query(VVMProvider.Greetings.CONTENT_URI,
                GreetingManager.GREETING_QUERY_FIELDS, null, null, null);
    }

    @Test
    public void activeGreetingIsShownAndPlayedThroughTheSpeaker() throws Exception {
        start();
        ContentValues values = new ContentValues();
        // The row goes through the content resolver with raw column names, so the provider's
        // insert is what stores this active voice signature with server id 12.
        values.put("FILE", audio(new File(VVMProvider.Greetings.STORAGE_FOLDER, "signature.amr")).toString());
        values.put("TYPE", Greeting.Type.VOICE_SIGNATURE.value());
        values.put("SERVER_ID", 12);
        values.put("ACTIVE", Greeting.State.ACTIVE.value());
        RuntimeEnvironment.getApplication().getContentResolver().insert(VVMProvider.Greetings.CONTENT_URI, values);
        openTab();
        // " - 0:10" comes from the 10000 ms info that audio() registered for the stored file.
        assertEquals(" - 0:10", text(R.id.greeting_end_text));
        assertTrue(mView.findViewById(R.id.greeting_play_btn).isEnabled());

        Screens.tap(mView.findViewById(R.id.greeting_play_btn));
        Screens.tap(mView.findViewById(R.id.greeting_speaker_btn));
        // The speaker toggle both routes the sound through AudioManager and saves the choice in
        // the configuration.
        assertTrue(((AudioManager) nav.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertTrue(VVMApplication.getConfiguration().speakerPhoneOn());

        // record(-1) opens the type dialog without confirming; item 1, the voice signature, is
        // preselected, matching the active greeting's type.
        assertEquals(1, record(-1).getListView().getCheckedItemPosition());
    }

    @Test
    public void recordedGreetingIsSavedForUpload() throws Exception {
        start();
        // With the permission denied, record(0) has to ask for it instead of recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        openTab();
        record(0);
        assertTrue(shadowOf(nav).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.RECORD_AUDIO));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is delivered straight to the activity under request code 1, as if the user had
        // accepted.
        nav.onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_GRANTED });

        // The dialog shown right after the grant is the recording countdown.
        android.app.Dialog countdown = ShadowDialog.getLatestDialog();
        assertEquals(nav.getString(R.string.greeting_setup_notice_greeting), text(R.id.greeting_notice_text));
        wait(1);
        // After one second the countdown reads 2 seconds; three more seconds take it past zero and
        // start the recording.
        assertEquals("Recording starts in 2 seconds", ((TextView) countdown.findViewById(android.R.id.message)).getText().toString());
        wait(3);
        assertEquals(nav.getString(R.string.button_new_greeting_rec), text(R.id.greeting_switch_btn));
        assertEquals(View.VISIBLE, mView.findViewById(R.id.greeting_buttons).getVisibility());
        // Registers 10 s of media info for the temp file the recorder writes, so loading the
        // finished recording gives a known length.
        audio(GreetingManager.getInstance().getTempFile(Greeting.Type.GREETING));

        // The recording time is the wall clock's: the 1 s limit the platform set stops it
        Thread.sleep(1100);
        // Once the wall clock has passed the 1 s limit, one second of looper time lets the
        // recorder's check stop the recording.
        wait(1);
        assertEquals(nav.getString(R.string.button_new_greeting), text(R.id.greeting_switch_btn));
        // the finished recording is loaded for playback, with its own length
        assertEquals(" - 0:10", text(R.id.greeting_end_text));
        assertTrue(mView.findViewById(R.id.greeting_ok_btn).isEnabled());
        // A provider answers for data sources with no registered info, such as the saved copy
        // whose path holds "greeting-local-", which is not known ahead.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Screens.tap(mView.findViewById(R.id.greeting_ok_btn));
        assertEquals(nav.getString(R.string.greeting_recorded_toast), Screens.toast());
        // the tab now shows and plays the greeting just saved
        assertTrue(mView.findViewById(R.id.greeting_play_btn).isEnabled());
        assertTrue(((MediaFile) MediaController.getInstance().getSource()).getUri().getPath().contains("greeting-local-"));
        Cursor c = greetings();
        assertTrue(c.moveToFirst());
        Greeting saved = Greeting.fromCursor(c);
        c.close();
        assertEquals(Greeting.Type.GREETING, saved.getType());
        // A saved recording is stored as a GREETING in PENDING state, waiting for its upload.
        assertEquals(Greeting.State.PENDING, saved.getState());
    }

    @Test
    public void voiceSignatureRecordingCanBeCancelled() {
        start();
        openTab();
        record(1);
        // the back key on the countdown cancels it
        ShadowDialog.getLatestDialog().onBackPressed();
        // Four seconds would have ended the countdown; since it was cancelled, the switch button
        // still reads the new-greeting label.
        wait(4);
        assertEquals(nav.getString(R.string.button_new_greeting), text(R.id.greeting_switch_btn));
        // A second attempt with the voice signature type shows that type's notice text.
        record(1);
        assertEquals(nav.getString(R.string.greeting_setup_notice_voice_signature), text(R.id.greeting_notice_text));
        assertEquals(" - 0:10", text(R.id.greeting_end_text));
        wait(4);
        assertEquals(nav.getString(R.string.button_new_greeting_rec), text(R.id.greeting_switch_btn));
        // Cancelling during the recording brings back the idle label, hides the button row and
        // stores no greeting, so the query finds no rows.
        Screens.tap(mView.findViewById(R.id.greeting_cancel_btn));
        assertEquals(nav.getString(R.string.button_new_greeting), text(R.id.greeting_switch_btn));
        assertEquals(View.GONE, mView.findViewById(R.id.greeting_buttons).getVisibility());
        assertFalse(greetings().moveToFirst());
    }

    /** A storage whose path cannot be stat'ed while {@code unreadable} is set. */
    @Implements(StatFs.class)
    public static class UnreadableStatFs extends ShadowStatFs {
        /**
         * Static so the test can set it and the shadow can read it; the test resets it in a
         * finally block because the field outlives the test.
         */
        static boolean unreadable;

        @Implementation
        @Override
        protected void __constructor__(String path) {
            if (unreadable) {
                // An IllegalArgumentException is what StatFs throws for a path it cannot stat, so
                // the app's storage check meets the same failure.
                throw new IllegalArgumentException("Invalid path: " + path);
            }
            // When the flag is clear the shadow behaves as ShadowStatFs, so other StatFs users are
            // unaffected.
            super.__constructor__(path);
        }
    }

    @Test
    @Config(shadows = UnreadableStatFs.class)
    public void recordingOnAStorageThatCannotBeStatedSaysItIsAbsent() {
        start();
        openTab();
        // Set only once the tab is open, so the failure reaches the recording step and not the
        // tab's opening.
        UnreadableStatFs.unreadable = true;
        try {
            record(0);
            wait(4);
        } finally {
            // The reset runs even if recording throws, so a later test never inherits the flag.
            UnreadableStatFs.unreadable = false;
        }
        android.app.Dialog error = ShadowDialog.getLatestDialog();
        // The resource holds markup, so both sides are compared as the rendered plain text.
        assertEquals(Html.fromHtml(nav.getString(R.string.greeting_error_storage_absent)).toString(),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertEquals(nav.getString(R.string.button_new_greeting), text(R.id.greeting_switch_btn));
    }
}
