package fr.allano.vvmandroid.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import fr.allano.vvmandroid.service.MainService;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * The host's part of Android under Robolectric, shared by the start and the tests: a phone with
 * mounted external storage and free space whose user granted the permissions, the application
 * installed as signed with the build's key, its services created and bound in process, the services
 * the application starts run, and the activities it starts created.
 */
public final class Host {

    /** The application's package as the build signs it (build/android-resources.sh). */
    public static final File SIGNED_PACKAGE = new File("target/vvmandroid.apk");

    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    private Host() {
    }

    /**
     * Boots the phone: mounted external storage with free space, the application from the manifest
     * created (its bind reaches the real MainService: robolectric.bindRealServices), installed with
     * the signatures of the build's signed package, and the permissions granted by its user. Needs
     * {@code @LazyApplication(LazyLoad.ON)} on the caller, so that the application is created here,
     * on the phone, and not before.
     */
    public static Application boot() {
        SERVICES.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f6c1a9e52b04d87");
        // Embedded activities (ActivityGroup) start through ActivityThread, which reads the system
        // context that Robolectric leaves unset...
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        // ... and asks the package manager for the SDK sandbox package, which Robolectric's lacks:
        // this phone has no SDK sandbox.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(
                ReflectionHelpers.<FeatureFlags>getStaticField(Flags.class, "FEATURE_FLAGS"));
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                pm.getPackageArchiveInfo(SIGNED_PACKAGE.getPath(), PackageManager.GET_SIGNATURES).signatures;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** Deletes a file, or a folder with all it holds (e.g. what the app left on the phone's storage). */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** The running instance of an application service, created on first use. */
    public static Service service(Class<? extends Service> cls) {
        if (cls == MainService.class && VVMApplication.getService() != null) {
            return VVMApplication.getService();
        }
        ServiceController<? extends Service> controller = SERVICES.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            SERVICES.put(cls, controller);
        }
        return controller.get();
    }

    /** Runs the start requests the application sent to its services; returns how many ran. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            service.onStartCommand(intent, 0, ++count);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    /** Creates, starts and resumes the next activity the application started, or returns null. */
    @SuppressWarnings("unchecked")
    public static Activity nextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        if (controller.get() instanceof ActivityGroup) {
            adoptChild((ActivityGroup) controller.get());
        }
        return controller.get();
    }

    /**
     * Robolectric answers getParent() from its own record, not from the parent that ActivityThread
     * gave the embedded activity: records the group as the parent of its children.
     */
    public static void adoptChild(ActivityGroup group) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity child : children(group)) {
            shadowOf(child).setParent(group);
        }
    }

    /** The view of one of the group's embedded activities, or null. */
    public static View findView(ActivityGroup group, int id) {
        for (Activity child : children(group)) {
            View view = child.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static List<Activity> children(ActivityGroup group) {
        List<Activity> children = new ArrayList<>();
        Map<String, Object> records = ReflectionHelpers.getField(group.getLocalActivityManager(), "mActivities");
        for (Object record : records.values()) {
            Activity child = ReflectionHelpers.getField(record, "activity");
            if (child != null && !child.isFinishing()) {
                children.add(child);
            }
        }
        return children;
    }
}
