package com.zentatix.lib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zentatix.collector.CollectorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

import fr.allano.common.android.zentatix.TagCo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the analytics tests. The SDK's singletons live as long as the JVM, as they would in the
 * app's process, but Robolectric builds a new Application for every test: they are dropped before
 * the first test and after each one, so that each test's Application.onCreate (TagCo.init) builds
 * them afresh on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TCTestCase {

    /** The collector stand-in, at the address of the app's string resource; each test starts it. */
    protected final CollectorServer collector = new CollectorServer(CollectorServer.PORT);

    @BeforeClass
    public static void resetBeforeClass() throws Exception {
        resetSdk();
    }

    @Before
    public void startSdk() {
        // The call VVMApplication.onCreate makes: here it finds the tracker already built.
        TagCo.init(RuntimeEnvironment.getApplication());
        idle();
    }

    @After
    public void resetAfter() throws Exception {
        collector.stop();
        resetSdk();
    }

    private static void resetSdk() throws Exception {
        clear(TagCo.class, "TC");
        TagCo.setSkipStats(false);
        clear(TCState.class, "INSTANCE");
        clear(TCNetworkManager.class, "INSTANCE");
        clear(TCLocation.class, "INSTANCE");
        TCLocation.GPSInterval = 0;
        clear(TCPredefinedVariables.class, "INSTANCE");
        clear(LocalBroadcastManager.class, "mInstance");
    }

    /** Runs what is waiting on the main thread (local broadcasts, location callbacks). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Switches the device's network to a connected one of that type, or to none (-1). */
    public static void setNetwork(int type) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
