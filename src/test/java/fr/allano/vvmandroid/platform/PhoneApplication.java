package fr.allano.vvmandroid.platform;

import android.content.ComponentName;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.zentatix.lib.TCTestSupport;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;

import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.tools.VVMLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own Application (VVMApplication, from the manifest) on a phone made ready first, as a
 * phone is before the app starts: SD card mounted with free space, a connected mobile network,
 * bindService reaching the real MainService in this process, a launcher that shows badge counts.
 * Robolectric builds a new Application for every test in the same class loader, so what the app keeps in static fields (singletons
 * bound to the previous Application, the IMAP session, the SD card database) is dropped first.
 * Tests use it with {@code @Config(application = PhoneApplication.class)}.
 */
public class PhoneApplication extends VVMApplication {

    @Override
    public void onCreate() {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(sd, 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(VVMProvider.EXTERNAL_STORAGE_PATH, 1 << 20, 1 << 19, 1 << 19);
        delete(new File(VVMProvider.EXTERNAL_STORAGE_PATH));
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        // The home screen: a launcher that shows badge counts (BADGE_COUNT_UPDATE broadcasts).
        ComponentName badges = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = shadowOf(getPackageManager()).addReceiverIfNotPresent(badges);
        shadowOf(getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(getPackageManager()).addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        try {
            Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
            typeName.setAccessible(true);
            typeName.set(mobile, "MOBILE");
            TCTestSupport.resetSdk();
            set(VVMApplication.class, "mInnerLooper", new VVMLooper());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        try {
            set(Class.forName("fr.allano.vvmandroid.service.imap.ImapClient"), "sessionCounter", 0);
            for (String name : new String[] { "common.android.tools.NetworkStatus.mInstance",
                    "vvmandroid.service.status.WifiStatus.mInstance", "vvmandroid.service.status.PhoneStatus.mInstance",
                    "vvmandroid.service.status.SubscribingStatus.mInstance",
                    "vvmandroid.service.sms.client.ClientSMSManager.mInstance",
                    "vvmandroid.service.config.LegacyHandling.mInstance", "vvmandroid.tools.GreetingManager.mInstance",
                    "vvmandroid.service.imap.ImapClient.session", "vvmandroid.service.imap.ImapClient.store",
                    "vvmandroid.service.imap.MessageHandling.mScreenOnReceiver",
                    "common.android.contacts.ContactAPI.api", "common.android.contacts.ContactCache.mCache" }) {
                int dot = name.lastIndexOf('.');
                set(Class.forName("fr.allano." + name.substring(0, dot)), name.substring(dot + 1), null);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
