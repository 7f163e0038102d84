package fr.allano.vvmandroid.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.media.AudioMonitor;
import fr.allano.vvmandroid.media.MediaController;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.storage.Greeting;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.ui.activity.Navigation;

/**
 * The greetings tab playing the active greeting.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GreetingFragmentTest {

    private Navigation nav;

    /** Opens the greetings tab with an active greeting of 10 s, whose player meets the given events. */
    private ToggleButton openGreetings(ShadowMediaPlayer.MediaInfo info) {
        ReflectionHelpers.setStaticField(AudioMonitor.class, "sInstance", null);
        Application app = Host.boot();
        nav = Robolectric.buildActivity(Navigation.class).setup().get();
        Uri file = Uri.fromFile(new File(VVMProvider.Greetings.STORAGE_FOLDER, "greeting.amr"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, file), info);
        Greeting.createInStorage(file, Greeting.Type.GREETING, 1, Greeting.State.ACTIVE);

        nav.findViewById(R.id.action_gretting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ToggleButton play = nav.findViewById(R.id.greeting_play_btn);
        assertTrue(play.isEnabled());
        play.performClick();
        return play;
    }

    @Test
    public void activeGreetingPlaysOnTheGreetingsScreen() {
        ToggleButton play = openGreetings(new ShadowMediaPlayer.MediaInfo(10000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MediaController.State.PLAYING, MediaController.getInstance().getState());
        assertEquals("0:03", ((TextView) nav.findViewById(R.id.greeting_start_text)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(MediaController.State.IDLE, MediaController.getInstance().getState());
        assertFalse(play.isChecked());
    }

    @Test
    public void playerErrorStopsThePlayback() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ToggleButton play = openGreetings(info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        MediaController ctl = MediaController.getInstance();
        assertFalse(play.isChecked());
        assertEquals(MediaController.State.IDLE, ctl.getState());
        assertNull(ctl.getSource());
        assertFalse(ctl.play());
    }
}
