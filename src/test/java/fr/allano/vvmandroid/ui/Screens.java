package fr.allano.vvmandroid.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.media.MediaController;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.GreetingManager;
import fr.allano.vvmandroid.tools.TabSetupLoader;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.actions.ActionSetupLoader;
import fr.allano.vvmandroid.ui.actions.MessageAction;
import fr.allano.vvmandroid.ui.activity.Navigation;
import fr.allano.vvmandroid.ui.fragment.MessageConsultationFragment;
import fr.allano.vvmandroid.ui.fragment.MessageListFragment;

/**
 * What the screen tests share: a booted phone (with the app's process-wide singletons of an earlier
 * test dropped, as a new process would have them), messages in the provider, the main screen.
 */
public final class Screens {

    private Screens() {
    }

    /** Boots the phone as a fresh process: singletons and the database of an earlier test are dropped. */
    public static Application boot() {
        Application app = Host.boot();
        ReflectionHelpers.setStaticField(TabSetupLoader.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TabSetupLoader.class, "mConf", VVMApplication.getConfiguration());
        ReflectionHelpers.setStaticField(ActionSetupLoader.class, "mInstanceMap", new HashMap<Integer, ActionSetupLoader>());
        ReflectionHelpers.setStaticField(GreetingManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MediaController.class, "sInstance", null);
        MessageConsultationFragment.remove();
        VVMApplication.readOnlyMode(false);
        wipe();
        return app;
    }

    /**
     * Drops the messages, greetings and their files: they live on the external storage path that the first
     * test of the run fixed, so they would outlive the test.
     */
    public static void wipe() {
        Host.deleteTree(new File(VVMProvider.getStoragePath()));
        RuntimeEnvironment.getApplication().getContentResolver().query(VVMProvider.RESET_URI, null, null, null, null);
    }

    /** Stores a message as the synchronisation would; status 1 = unread, 0 = read. */
    public static Uri message(String sender, int status, String tag, String file) {
        ContentValues values = new ContentValues();
        values.put("SENDER", sender);
        values.put("STATUS", status);
        values.put("TAG", tag);
        values.put("FILE", file);
        values.put("DURATION", 12);
        values.put("DEPOSIT_DATE", System.currentTimeMillis());
        values.put("LIFETIME", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(VVMProvider.Messages.CONTENT_URI, values);
    }

    /** A column of a stored message, as text (null when empty). */
    public static String stored(Uri message, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VVMProvider.Messages.CONTENT_URI,
                new String[] { column }, "_id = ?", new String[] { message.getLastPathSegment() }, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /** A downloaded 10 s message recording, as the synchronisation leaves it; returns its path. */
    public static String audio(String name) {
        File audio = new File(VVMProvider.Messages.STORAGE_FOLDER, name);
        audio.getParentFile().mkdirs();
        try {
            new FileOutputStream(audio).close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(audio.getPath())),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        return audio.getPath();
    }

    /** The main screen, opened on its messages tab. */
    public static Navigation navigation() {
        Navigation navigation = Robolectric.buildActivity(Navigation.class).setup().get();
        idle();
        return navigation;
    }

    /** Lets the main thread run what is due, the list refreshes (posted 200 ms later) included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    public static void tap(View view) {
        view.performClick();
        idle();
    }

    /** Taps the first row of the list shown by a message list page; returns the consultation dialog's view. */
    public static View consult(MessageListFragment page) {
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.message_list);
        tap(list.getChildAt(0));
        return MessageConsultationFragment.getInstance().getView();
    }

    /** Picks an action in the consultation dialog's "more" menu, as its popup does with the tapped item. */
    public static void pick(View dialog, int actionId) {
        ContactPanel panel = (ContactPanel) dialog.findViewById(R.id.contactPanel);
        tap(dialog.findViewById(R.id.action_bar_more_options_btn));
        ArrayList<MessageAction> actions = panel.getActions();
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getId() == actionId) {
                panel.handleContextMenuClick(new RoboMenuItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("action not offered");
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
