/*
 * Robolectric tests of the message consultation panel. Each test stores a message row, registers
 * media info or an exception for its audio file with ShadowMediaPlayer, opens the message through
 * its main action, and drives the play, seek and speaker controls while advancing the main looper.
 * The MediaController and AudioMonitor singletons and the static MessageConsultationFragment
 * instance carry state between tests, so setUp resets them before booting the host and building
 * Navigation. The view helper reads from MessageConsultationFragment.getInstance(), so open must
 * run before it. The tests check controller state, time labels, wake locks, audio routing, call
 * interruptions, deletion and rotation.
 */
package fr.allano.vvmandroid.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import fr.allano.common.android.tools.NetworkStatus;
import fr.allano.common.android.ui.toolkit.MediaBar;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.media.AudioMonitor;
import fr.allano.vvmandroid.media.MediaController;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.MediaPanel;
import fr.allano.vvmandroid.ui.actions.MessageActionPolicyResolver;
import fr.allano.vvmandroid.ui.activity.Navigation;

/**
 * A message's audio, opened from the message list into the consultation panel.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MessageConsultationFragmentTest {

    /**
     * Message length in milliseconds: 60000 ms is the "1:00" shown as the end time.
     */
    private static final int LENGTH = 60000;

    private Application app;
    private ActivityController<Navigation> screen;
    private Navigation nav;
    private MediaController ctl;

    @Before
    public void setUp() {
        // The singletons live as long as the process: each test is a new one
        ReflectionHelpers.setStaticField(AudioMonitor.class, "sInstance", null);
        // Drops a consultation fragment left by an earlier test, so getInstance later returns this
        // test's fragment.
        MessageConsultationFragment.remove();
        app = Host.boot();
        screen = Robolectric.buildActivity(Navigation.class).setup();
        nav = screen.get();
        // Runs the tasks posted during setup without moving the clock.
        idle(Duration.ZERO);
        ctl = MediaController.getInstance();
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Stores a message with an audio file, known to the player or unreadable, and taps it. */
    private Message open(boolean readable) {
        Uri file = Uri.fromFile(new File(VVMProvider.Messages.STORAGE_FOLDER, "message.amr"));
        DataSource source = DataSource.toDataSource(app, file);
        // A readable file gets 60 s of media info; an unreadable one makes the shadow player throw
        // FileNotFoundException when this source is set.
        if (readable) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        } else {
            ShadowMediaPlayer.addException(source, new FileNotFoundException(file.getPath()));
        }
        Message msg = store(file);
        // Opening goes through the message's main action, as a tap in the list would; the idle
        // lets the panel show.
        MessageActionPolicyResolver.getMainAction(nav, msg).apply();
        idle(Duration.ZERO);
        return msg;
    }

    private Message store(Uri file) {
        ContentValues values = new ContentValues();
        values.put("SENDER", "0600000001");
        // A null URI stores a message with no audio file, which
        // aMessageGivenItsFileKeepsItsBarWhenTheNetworkComesBack uses to show the info bar.
        values.put("FILE", file == null ? null : file.toString());
        Uri row = app.getContentResolver().insert(VVMProvider.Messages.CONTENT_URI, values);
        // The row is read back by its _id, the last path segment of the insert URI, so
        // Message.fromCursor sees every stored column.
        Cursor c = app.getContentResolver().query(VVMProvider.Messages.CONTENT_URI, null, "_id = ?",
                new String[] { row.getLastPathSegment() }, null);
        c.moveToFirst();
        Message msg = Message.fromCursor(c);
        c.close();
        return msg;
    }

    private <T> T view(int id) {
        // An unchecked cast: the type the caller expects decides the cast, and a mismatch fails
        // when the result is used.
        return (T) MessageConsultationFragment.getInstance().getView().findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    @Test
    public void messagePlaysPausesSeeksAndEnds() {
        open(true);
        ToggleButton play = view(R.id.action_bar_play_btn);
        assertEquals("1:00", text(R.id.media_bar_end_time));

        play.performClick();
        idle(Duration.ofSeconds(5));
        assertEquals(MediaController.State.PLAYING, ctl.getState());
        assertEquals("0:05", text(R.id.media_bar_current_time));

        // The second tap pauses: five more seconds leave both the state and the label at 0:05.
        play.performClick();
        idle(Duration.ofSeconds(5));
        assertEquals(MediaController.State.PAUSED, ctl.getState());
        assertEquals("0:05", text(R.id.media_bar_current_time));

        play.performClick();
        SeekBar bar = view(R.id.media_bar_seek_bar);
        // Seeking to 50000 ms as if from the user, then playing 2 s, gives "0:52".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50000, true);
        idle(Duration.ofSeconds(2));
        assertEquals("0:52", text(R.id.media_bar_current_time));
        assertTrue(play.isChecked());

        // Nine more seconds reach 61 s, past the 60 s end, so the controller is IDLE, the toggle
        // unchecks and the label falls back to "0:00".
        idle(Duration.ofSeconds(9));
        assertEquals(MediaController.State.IDLE, ctl.getState());
        assertFalse(play.isChecked());
        assertEquals("0:00", text(R.id.media_bar_current_time));
    }

    @Test
    public void mediaBarStartsPlaybackAndCountsOnTheLengthItIsGiven() {
        open(true);
        MediaBar bar = view(R.id.media_panel_media_bar);
        boolean[] reached = { false };
        // The bar is told half the length, 30 s, and a 0.5 threshold, so the listener fires at 15
        // s, within the 20 s idled below.
        bar.setMediaLength(LENGTH / 2);
        bar.setThresholdReachedListener(() -> reached[0] = true, 0.5f);

        bar.startPlayBack();
        idle(Duration.ofSeconds(20));
        assertEquals(MediaController.State.PLAYING, ctl.getState());
        assertTrue(reached[0]);
    }

    @Test
    public void quickPlayAndPauseTapsLeaveNoLockNorSyncBlock() {
        open(true);
        ToggleButton play = view(R.id.action_bar_play_btn);
        SeekBar bar = view(R.id.media_bar_seek_bar);
        // paused before the playback starts, then moved
        play.performClick();
        play.performClick();
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10000, true);
        assertFalse(play.isChecked());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Neither a held wake lock nor a blocked synchronisation is left behind by that sequence.
        assertFalse(VVMApplication.getConfiguration().dontSynchronizeMessages());

        // played again at once after a pause, then heard to the end
        play.performClick();
        idle(Duration.ofSeconds(1));
        // The wake lock taken by this playback is kept, so after a pause, an immediate replay and
        // 60 s of playing to the end, both it and the latest one must be released.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        play.performClick();
        play.performClick();
        idle(Duration.ofSeconds(60));
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void speakerToggleRoutesTheSoundAndIsRemembered() {
        open(true);
        ToggleButton speaker = view(R.id.action_bar_speaker_btn);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The speaker starts off, so each tap flips both the audio routing and the saved setting.
        assertFalse(audio.isSpeakerphoneOn());

        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(VVMApplication.getConfiguration().speakerPhoneOn());

        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(VVMApplication.getConfiguration().speakerPhoneOn());
    }

    @Test
    public void callPausesPlaybackAndBlocksGreetingsUntilItEnds() {
        open(true);
        ToggleButton play = view(R.id.action_bar_play_btn);
        play.performClick();
        idle(Duration.ofSeconds(1));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // A ringing call pauses playback, disables play and speaker, and makes the greetings tab
        // refuse to open with a toast.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(Duration.ZERO);
        assertEquals(MediaController.State.PAUSED, ctl.getState());
        assertFalse(play.isEnabled());
        assertFalse(this.<ToggleButton>view(R.id.action_bar_speaker_btn).isEnabled());
        nav.findViewById(R.id.action_gretting).performClick();
        assertEquals(app.getString(R.string.greeting_incall_cannot_launch_toast), ShadowToast.getTextOfLatestToast());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Going off-hook and then idle ends the call: the interrupt clears and play is enabled
        // again, but the state stays PAUSED, with no automatic resume.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(Duration.ZERO);
        assertFalse(AudioMonitor.getInstance().isInInterrupt());
        assertTrue(play.isEnabled());
        assertEquals(MediaController.State.PAUSED, ctl.getState());
    }

    @Test
    public void deletingThePlayingMessageResetsThePlayer() {
        Message msg = open(true);
        this.<ToggleButton>view(R.id.action_bar_play_btn).performClick();
        idle(Duration.ofSeconds(1));

        // Deleting another message leaves playback running; deleting the playing one resets the
        // controller's state, source and length.
        assertTrue(store(Uri.fromFile(new File(VVMProvider.Messages.STORAGE_FOLDER, "other.amr"))).deleteInStorage());
        assertEquals(MediaController.State.PLAYING, ctl.getState());
        assertTrue(msg.deleteInStorage());
        assertEquals(MediaController.State.IDLE, ctl.getState());
        assertEquals(null, ctl.getSource());
        assertEquals(0, ctl.getMediaLength());
    }

    @Test
    public void aMessageGivenItsFileKeepsItsBarWhenTheNetworkComesBack() {
        // NetworkStatus is cleared so it follows this test's ConnectivityManager.
        ReflectionHelpers.setStaticField(NetworkStatus.class, "mInstance", null);
        Message msg = open(true);
        MediaPanel panel = view(R.id.messageconsult_media_panel);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored to bring the network back.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, a message without a file shows the info bar in the panel.
        panel.setMessage(store(null));
        assertEquals(View.VISIBLE, this.<View>view(R.id.media_panel_info_bar_text).getVisibility());

        panel.setMessage(msg);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        idle(Duration.ofSeconds(2));
        // After the panel has its message with a file again and the network is back, two seconds
        // later the media bar is visible.
        assertEquals(View.VISIBLE, this.<View>view(R.id.media_panel_media_bar).getVisibility());
    }

    @Test
    public void unreadableFileDoesNotPlay() {
        open(false);
        ToggleButton play = view(R.id.action_bar_play_btn);
        // The player could not open the file, so no length is known and the end label stays at
        // "0:00".
        assertEquals("0:00", text(R.id.media_bar_end_time));

        play.performClick();
        idle(Duration.ofSeconds(1));
        assertFalse(play.isChecked());
        assertEquals(MediaController.State.IDLE, ctl.getState());
    }

    @Test
    public void dialogRecreatedOnRotationShowsItsMessageAndCloses() {
        open(true);
        // Recreating the activity replays a configuration change such as a rotation; the
        // consultation fragment is then found by its "fragment_consultation" tag and still shows
        // the 1:00 length.
        nav = screen.recreate().get();
        idle(Duration.ZERO);
        View dialog = nav.getSupportFragmentManager().findFragmentByTag("fragment_consultation").getView();
        assertEquals("1:00", ((TextView) dialog.findViewById(R.id.media_bar_end_time)).getText().toString());

        // The close button removes the fragment, so the tag lookup afterwards returns null.
        dialog.findViewById(R.id.msg_close).performClick();
        idle(Duration.ZERO);
        assertEquals(null, nav.getSupportFragmentManager().findFragmentByTag("fragment_consultation"));
    }
}
