package fr.allano.vvmandroid.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.Screens;
import fr.allano.vvmandroid.ui.activity.Navigation;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageConsultationFragmentTest {

    private Navigation mNavigation;
    private Uri mMessage;

    @Before
    public void open() {
        Screens.boot();
        mMessage = Screens.message("0611111111", 1, null, Screens.audio("message.amr"));
        mNavigation = Screens.navigation();
    }

    private View consult() {
        View view = Screens.consult(((MessagesFragment) mNavigation.getContent()).getCurrentFragment());
        assertTrue(MessageConsultationFragment.getInstance().getDialog().isShowing());
        return view;
    }

    @Test
    public void tappedMessageOpensWithItsContactAndMediaPanels() {
        View view = consult();
        assertEquals("0611111111", ((TextView) view.findViewById(R.id.message_item_name)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.media_panel_media_bar).getVisibility());
        assertEquals("0:10", ((TextView) view.findViewById(R.id.media_bar_end_time)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.action_bar_call_back_btn).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.action_bar_move_to_btn).getVisibility());

        Screens.tap(view.findViewById(R.id.msg_close));
        assertNull(MessageConsultationFragment.getInstance());
        assertNull(mNavigation.getSupportFragmentManager().findFragmentByTag("fragment_consultation"));
    }

    @Test
    public void listeningMarksTheMessageReadAndTheSpeakerIsKept() {
        View view = consult();
        Screens.tap(view.findViewById(R.id.action_bar_speaker_btn));
        AudioManager audio = (AudioManager) mNavigation.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(VVMApplication.getConfiguration().speakerPhoneOn());

        Screens.tap(view.findViewById(R.id.action_bar_play_btn));
        assertTrue(((ShadowMediaPlayer) Shadow.extract(mediaPlayer())).isReallyPlaying());
        Screens.idle();
        Screens.tap(view.findViewById(R.id.msg_close));
        assertEquals("0", Screens.stored(mMessage, "STATUS"));
    }

    private static android.media.MediaPlayer mediaPlayer() {
        return org.robolectric.util.ReflectionHelpers.getField(fr.allano.vvmandroid.media.MediaController.getInstance(), "mPlayer");
    }
}
