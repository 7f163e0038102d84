package fr.allano.vvmandroid.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

import fr.allano.vvmandroid.service.IMainService;
import fr.allano.vvmandroid.service.MainServiceCallback;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.tools.VVMLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the tests that run the app against the voicemail platform stand-in: the phone
 * booted (Host), the platform (subscriber 0612345678, password "secret", PIN 1234) listening on
 * loopback and the phone network between them. Robolectric builds a new Application for every test
 * of a class in the same class loader: what the app keeps in static fields (its service binding,
 * singletons bound to the previous Application, the IMAP session, the database on the SD card) is
 * dropped first, as a new start of the app would find it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class PlatformTestCase {

    protected VoicemailPlatform platform;
    protected Phone phone;

    @Before
    public void startPlatform() throws Exception {
        Host.deleteTree(new File(VVMProvider.EXTERNAL_STORAGE_PATH));
        ReflectionHelpers.setStaticField(VVMApplication.class, "mInnerLooper", new VVMLooper());
        Host.boot();
        ShadowStatFs.registerStats(VVMProvider.EXTERNAL_STORAGE_PATH, 1 << 20, 1 << 19, 1 << 19);
        ReflectionHelpers.setStaticField(Class.forName("fr.allano.vvmandroid.service.imap.ImapClient"), "sessionCounter", 0);
        for (String name : new String[] { "common.android.tools.NetworkStatus.mInstance",
                "vvmandroid.service.status.WifiStatus.mInstance", "vvmandroid.service.status.PhoneStatus.mInstance",
                "vvmandroid.service.status.SubscribingStatus.mInstance", "vvmandroid.service.sms.client.ClientSMSManager.mInstance",
                "vvmandroid.service.config.LegacyHandling.mInstance", "vvmandroid.tools.GreetingManager.mInstance",
                "vvmandroid.service.imap.ImapClient.session", "vvmandroid.service.imap.ImapClient.store",
                "vvmandroid.service.imap.MessageHandling.mScreenOnReceiver", "common.android.contacts.ContactAPI.api",
                "common.android.contacts.ContactCache.mCache" }) {
            int dot = name.lastIndexOf('.');
            ReflectionHelpers.setStaticField(Class.forName("fr.allano." + name.substring(0, dot)), name.substring(dot + 1), null);
        }
        Phone.installLauncher();
        Phone.installSmsStore();
        platform = new VoicemailPlatform("0612345678", "secret", "1234");
        platform.start(0);
        phone = new Phone(platform);
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    /** The platform tells the phone the box is ready (STATUS st=R), and the app syncs. */
    protected void provision() {
        platform.setState('R');
        phone.deliver(platform.statusSms());
    }

    /** The service as the screens reach it (the Application's binding). */
    protected static IMainService service() {
        return VVMApplication.getIService();
    }

    /** A service callback that writes down what the service reports. */
    public static final class Recorder extends MainServiceCallback {
        public final List<String> calls = new ArrayList<>();

        @Override public void updatePasswordResult(boolean result) { calls.add("updatePasswordResult " + result); }
        @Override public void triggerSynchronizationResult(boolean result) { calls.add("triggerSynchronizationResult " + result); }
        @Override public void closeNUTResult(boolean result) { calls.add("closeNUTResult " + result); }
        @Override public void changeActivationStatusResult(boolean result) { calls.add("changeActivationStatusResult " + result); }
        @Override public void onError(String error) { calls.add("onError " + error); }
    }

    /** The app's message rows as the screens read them, oldest first. */
    protected static List<Message> messages() {
        List<Message> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VVMProvider.Messages.CONTENT_URI,
                null, null, null, "_id")) {
            while (c.moveToNext()) {
                out.add(Message.fromCursor(c));
            }
        }
        return out;
    }

    /** One column of the app's message rows, oldest first. */
    protected static List<String> messages(String column) {
        List<String> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VVMProvider.Messages.CONTENT_URI,
                new String[] { column }, null, null, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /** The notification the app shows under that id, or null. */
    protected static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    protected static String setting(String key) {
        return VVMApplication.getServiceConfiguration().getParameter(key);
    }
}
