package fr.allano.vvmandroid.platform;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import fr.allano.vvmandroid.service.MainService;
import fr.allano.vvmandroid.service.sms.legacy.LegacySmsService;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.tools.VVMApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone network between the app (under Robolectric) and the voicemail platform stand-in: it
 * delivers the platform's SMS to the app as the network does (ordered SMS_RECEIVED or
 * DATA_SMS_RECEIVED broadcast with the "pdus"), hands the platform the data SMS the app sends, and
 * lets the app's services run what was asked of them (Robolectric records startService; here the
 * intents reach the running MainService, or a LegacySmsService, as Android would deliver them).
 * The SMS the platform sends (its answers, and what it tells on its own) are delivered as the app settles.
 */
public final class Phone {

    private final VoicemailPlatform mPlatform;
    public Phone(VoicemailPlatform platform) {
        mPlatform = platform;
    }

    /** The phone's SMS store (content://sms, content://mms-sms). */
    public static void installSmsStore() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms-sms";
        Robolectric.buildContentProvider(SmsStore.class).create(info);
    }

    /** Texts of the SMS kept in the phone's SMS store. */
    public static List<String> storedSms() {
        List<String> out = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://sms"), new String[] { "body" }, null, null,
                "_id")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /**
     * Delivers an SMS from the platform, then lets the app work until it is quiet again. A text SMS
     * also goes to the phone's SMS store, as the default SMS app keeps it.
     */
    public void deliver(VoicemailPlatform.Sms sms) {
        if (sms.port < 0) {
            ContentValues row = new ContentValues();
            row.put("address", sms.from);
            row.put("body", sms.text);
            row.put("date", System.currentTimeMillis());
            app().getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
        }
        Intent intent = new Intent(sms.port < 0 ? "android.provider.Telephony.SMS_RECEIVED"
                : "android.intent.action.DATA_SMS_RECEIVED");
        // On a phone a data SMS comes as sms://localhost:<port>, which the receiver's filter matches;
        // Robolectric registers manifest filters without their <data>, so that URI would match none.
        intent.putExtra("pdus", (Serializable) sms.pdus);
        intent.putExtra("format", "3gpp");
        // The network side holds BROADCAST_SMS (the receivers ask it of the sender); the app holds RECEIVE_SMS.
        shadowOf(app()).grantPermissions("android.permission.BROADCAST_SMS");
        app().sendOrderedBroadcast(intent, "android.permission.RECEIVE_SMS");
        settle();
    }

    /** Puts a launcher on the phone's home screen that shows badge counts (BADGE_COUNT_UPDATE). */
    public static void installLauncher() {
        ComponentName badges = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = shadowOf(app().getPackageManager()).addReceiverIfNotPresent(badges);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(badges,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /**
     * Runs the main thread, the services' threads and the SMS traffic until nothing is left to do.
     */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                busy |= Host.runStartedServices() > 0;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle(Host.service(LegacySmsService.class));
            MainService service = VVMApplication.getService();
            if (service != null) {
                idle(service);
            }
            ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
            ShadowSmsManager.DataMessageParams sent = sms.getLastSentDataMessageParams();
            if (sent != null) {
                busy = true;
                sms.clearLastSentDataMessageParams();
                send(sent.getSentIntent());
                mPlatform.receive(sent.getDestinationAddress(), sent.getDestinationPort(), sent.getData());
            }
            VoicemailPlatform.Sms incoming = mPlatform.takeSms();
            if (incoming != null) {
                busy = true;
                deliver(incoming);
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("The app did not settle");
    }

    private static void idle(Object service) {
        try {
            Field looper = service.getClass().getDeclaredField("mLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(PendingIntent sentIntent) {
        if (sentIntent != null) {
            try {
                sentIntent.send(app(), Activity.RESULT_OK, null);
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
