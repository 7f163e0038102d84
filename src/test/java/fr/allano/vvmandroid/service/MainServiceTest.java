/*
 * Exercises the voicemail service end to end on top of PlatformTestCase. Each test sets up the
 * platform's box, then drives the app either by delivering the platform's SMS or by calling the
 * service binding. It then calls phone.settle() so that the app's threads and the SMS exchange run
 * until quiet. Results are read from what the platform received or holds, from the app's message
 * rows and settings, and from notifications looked up by id. record writes a greeting file and
 * commits it. setNetwork toggles connectivity and broadcasts the change, keeping the last network
 * info so it can be put back.
 */
package fr.allano.vvmandroid.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fr.allano.vvmandroid.platform.PlatformTestCase;
import fr.allano.vvmandroid.platform.VoicemailPlatform;
import fr.allano.vvmandroid.service.notification.PINCodeErrorNotification;
import fr.allano.vvmandroid.service.notification.QuotaNotification;
import fr.allano.vvmandroid.storage.Greeting;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.storage.VVMSettings;
import fr.allano.vvmandroid.tools.GreetingManager;
import fr.allano.vvmandroid.tools.VVMApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The voicemail service's jobs, from the platform's SMS and the app's own calls to the box kept by
 * the platform stand-in.
 */
public class MainServiceTest extends PlatformTestCase {

    @Test
    public void provisioningActivatesTheClientThenSyncsTheBox() {
        // The voicemail sits in the box before provisioning, so it is fetched only once the box is
        // ready.
        platform.addVoicemail("0698765432", 12);
        platform.addGreeting(false, true);

        phone.deliver(platform.statusSms()); // st=P: provisioned, client not active yet

        // The only SMS the app sends in answer to st=P is the activation request.
        assertEquals(Collections.singletonList("Activate:pv=11;ct=android"), platform.received());
        assertEquals("NEW", setting("provisioning_status")); // the platform's answer, st=N
        assertEquals("127.0.0.1", setting("imap_server"));
        assertNotNull(GreetingManager.getInstance().getActiveGreeting()); // greetings synced for st=N
        assertTrue(messages().isEmpty());

        // Moving the box to R and telling the phone starts the sync that downloads the waiting
        // voicemail.
        platform.setState('R');
        phone.deliver(platform.statusSms());

        assertEquals("READY", setting("provisioning_status"));
        Message message = messages().get(0);
        assertEquals("0698765432", message.getSender());
        assertEquals(12, message.getDuration());
        // The message's file URI points to a non-empty file on disk, so the body was fetched.
        assertTrue(new File(android.net.Uri.parse(message.getFile()).getPath()).length() > 0);
    }

    @Test
    public void newVoicemailIsAnnouncedThenDownloadedAndNotified() {
        provision();
        long uid = platform.addVoicemail("0698765432", 7);
        // While EXAMINE is refused, the announcement still creates a row, but its download cannot
        // finish.
        platform.refuse("EXAMINE"); // the box is busy for a moment

        phone.deliver(platform.newMessageSms(uid));

        assertEquals(Arrays.asList("0698765432"), messages("SENDER"));
        assertEquals(Arrays.asList("1"), messages("SYNC")); // placeholder until downloaded
        // Notification 14 shows the placeholder text while SYNC is still 1.
        assertEquals("New message from 0698765432 (downloading…)", text(notification(14)));

        platform.accept("EXAMINE");
        // Earlier recorded service starts are cleared, so only those the connectivity broadcast
        // causes remain.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        phone.settle();

        assertEquals(Arrays.asList("0"), messages("SYNC"));
        assertNotNull(messages().get(0).getFile());
        // number is 1: the notification counts one new voicemail.
        assertEquals(1, notification(14).number);
        Intent badge = null;
        // The loop keeps the last matching broadcast, so the count checked is the most recent
        // badge value.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badge = sent;
            }
        }
        assertEquals(1, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void readingAndDeletingReachTheServerWhichMayRenumberItsBox() throws Exception {
        platform.addVoicemail("0611111111", 3);
        platform.addVoicemail("0622222222", 4);
        long third = platform.addVoicemail("0633333333", 5);
        provision();
        List<Message> rows = messages();
        // Three changes for the sync to reconcile: a read flag and a local delete to push, and a
        // server-side delete to pull. Renumbering then makes every UID the app holds stale.
        rows.get(0).setStatus(Message.Status.READ); // read in the app
        rows.get(0).updateInStorage();
        rows.get(1).deleteInStorage(); // deleted in the app
        platform.deleteVoicemail(third); // deleted through a call to the voicemail
        platform.renumberInbox(); // new UIDVALIDITY, same messages

        service().triggerSynchronization(null);
        phone.settle();

        // Only the first voicemail survives, with \Seen on the server, and its row carries the new
        // UID, so rows were matched again after renumbering.
        List<Long> left = platform.inboxUids();
        assertEquals(1, left.size());
        assertTrue(platform.flags(left.get(0)).contains("\\Seen"));
        assertEquals(Collections.singletonList(String.valueOf(left.get(0))), messages("MESSAGE_UID"));
        assertEquals("0611111111", messages().get(0).getSender());
    }

    @Test
    public void quotaOverTheThresholdIsNotified() {
        platform.addVoicemail("0698765432", 12);
        // Rounds the used bytes up to whole kilobytes. For example, 1500 bytes gives (1500 + 1023)
        // / 1024 = 2, so the limit equals the usage.
        platform.setQuotaLimitKb((platform.usedBytes() + 1023) / 1024); // full once it is stored

        provision();

        Notification quota = notification(19);
        assertEquals("Your mailbox is almost full: delete some messages.", text(quota));
        // The channel named by the notification must also be registered with the manager.
        assertNotNull(notificationManager().getNotificationChannel(quota.getChannelId()));
    }

    @Test
    public void greetingRecordedInTheAppIsUploadedAndActivated() throws Exception {
        // The greeting already on the box becomes the app's active greeting once the box is
        // provisioned.
        long old = platform.addGreeting(false, true);
        provision();
        assertEquals(old, GreetingManager.getInstance().getActiveGreeting().getServerId());

        record(Greeting.Type.VOICE_SIGNATURE);

        Greeting active = GreetingManager.getInstance().getActiveGreeting();
        assertEquals(Greeting.Type.VOICE_SIGNATURE, active.getType());
        // The upload is the box's second greeting and carries exactly GREETING_ON, while the older
        // greeting's flags are now empty.
        VoicemailPlatform.Mail uploaded = platform.greetings().get(1);
        assertEquals(uploaded.uid, active.getServerId());
        assertEquals(Collections.singleton(VoicemailPlatform.GREETING_ON), uploaded.flags);
        assertTrue(platform.greetings().get(0).flags.isEmpty());
    }

    @Test
    public void greetingUploadRetriesFollowTheTimers() throws Exception {
        provision();
        // Every APPEND fails, so each upload attempt of the new greeting is refused.
        platform.refuse("APPEND");

        record(Greeting.Type.GREETING);
        long timer = VVMSettings.getTimeLastGreetingRetry(RuntimeEnvironment.getApplication());
        assertTrue(timer > 0); // retry timer set
        // At most three more rounds, stopping as soon as notification 29 appears.
        for (int i = 0; i < 3 && notification(29) == null; i++) {
            setNetwork(true); // what the timer starts the service with
            phone.settle();
        }
        assertNotNull(notification(29)); // after max_greeting_uploads failures
        // The failed retries leave the retry time stamp unchanged.
        assertEquals(timer, VVMSettings.getTimeLastGreetingRetry(RuntimeEnvironment.getApplication()));

        // Once APPEND is accepted, one more connectivity round uploads the greeting, and the box's
        // first greeting becomes the active one.
        platform.accept("APPEND");
        setNetwork(true);
        phone.settle();
        assertEquals(platform.greetings().get(0).uid, GreetingManager.getInstance().getActiveGreeting().getServerId());
    }

    @Test
    public void pinChangeAndTutorialCloseFollowTheServersAnswers() throws Exception {
        // Activated directly on the platform, so no activation SMS exchange comes before the
        // status.
        platform.activate();
        phone.deliver(platform.statusSms()); // st=N: the tutorial is open
        Recorder calls = new Recorder();

        service().updatePassword(calls, "1234", "5678");
        phone.settle();
        // "0000" does not match the current PIN 5678, so the platform refuses and the recorder
        // gets false.
        service().updatePassword(calls, "0000", "9999");
        phone.settle();
        // The first close is refused to exercise the error path; the second is accepted.
        platform.refuse("XCLOSE_NUT");
        service().closeNUT(calls); // the server says NO
        phone.settle();
        platform.accept("XCLOSE_NUT");
        service().closeNUT(calls);
        phone.settle();

        assertEquals("5678", platform.pin());
        assertTrue(VVMApplication.getServiceConfiguration().getLongParameter("last_password_change") > 0);
        assertNotNull(notification(28));
        assertEquals('R', platform.state());
        assertEquals("READY", setting("provisioning_status")); // the platform's STATUS SMS, st=R
        // The order shows each call's answer: an error report comes before the refused close's
        // result, and the accepted close is followed by a sync that reports too.
        assertEquals(Arrays.asList("updatePasswordResult true", "updatePasswordResult false",
                "onError The tutorial could not be closed on the server.", "closeNUTResult false", "closeNUTResult true",
                "triggerSynchronizationResult true"), calls.calls);
    }

    @Test
    public void settingsDeactivateAndActivateWithinTheSmsWindow() throws Exception {
        provision();
        VVMApplication.getConfiguration().activationChangeOngoing(true); // as the settings screen does
        Recorder calls = new Recorder();

        // Deactivate, then activate, then four alternating changes: six requests in all against
        // the SMS window.
        service().changeActivationStatus(calls, false);
        phone.settle();
        service().changeActivationStatus(calls, true);
        phone.settle();
        for (int i = 0; i < 4; i++) { // at most 5 SMS a window (each status request counts too)
            service().changeActivationStatus(calls, i % 2 == 1);
            phone.settle();
        }

        List<String> sent = platform.received();
        assertEquals("Deactivate:pv=11;ct=android", sent.get(0));
        assertTrue(sent.contains("Activate:pv=11;ct=android"));
        // However many changes were asked for, only five SMS reached the platform.
        assertEquals(5, sent.size());
        assertTrue(calls.calls.contains("changeActivationStatusResult true"));
        assertTrue(calls.calls.contains("changeActivationStatusResult false"));
    }

    @Test
    public void statusRequestLeavesADeactivatedClientDeactivated() throws Exception {
        provision();
        VVMApplication.getConfiguration().activationChangeOngoing(true); // as the settings screen does
        service().changeActivationStatus(null, false);
        phone.settle();

        service().triggerSynchronization(null); // the IMAP login asks the status of a provisioned client
        phone.settle();

        // The second SMS the platform sees is the status request that follows the deactivation.
        assertEquals("STATUS:pv=11;ct=android", platform.received().get(1));
        // The status answer leaves the client provisioned rather than reactivating it.
        assertEquals('P', platform.state());
        assertEquals("PROVISIONED", setting("provisioning_status"));
    }

    @Test
    public void eachErrorNotificationOpensTheApp() throws Exception {
        new PINCodeErrorNotification().displayNotification();
        new QuotaNotification().displayNotification();

        // Both sends must succeed; send throws PendingIntent.CanceledException on a cancelled
        // intent, which would fail the test.
        notification(28).contentIntent.send();
        notification(19).contentIntent.send(); // not the one the first tap used up
    }

    @Test
    public void networkBackAndScreenOnRunThePendingSync() throws Exception {
        provision();
        platform.addVoicemail("0698765432", 5);
        // Offline, the triggered sync fetches nothing; the broadcast sent when the network returns
        // runs it.
        setNetwork(false);
        service().triggerSynchronization(null);
        phone.settle();
        assertTrue(messages().isEmpty());
        setNetwork(true); // CONNECTIVITY_CHANGE
        phone.settle();
        assertEquals(1, messages().size());

        platform.addVoicemail("0698765433", 5);
        // The stats report no free space, so neither of the two triggered syncs adds the second
        // voicemail.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0); // SD card full
        service().triggerSynchronization(null);
        phone.settle();
        service().triggerSynchronization(null);
        phone.settle();
        assertEquals(1, messages().size());
        // Space is restored without a new trigger; only the screen-on broadcast starts the pending
        // sync.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        phone.settle();
        assertEquals(2, messages().size());
    }

    /** Records a greeting in the app as the greeting screen does, and lets the app upload it. */
    private void record(Greeting.Type type) throws Exception {
        GreetingManager greetings = GreetingManager.getInstance();
        greetings.setTempGreetingType(type);
        // The temp file's directory is created first, since it may not exist yet.
        greetings.getTempFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(greetings.getTempFile())) {
            // A short AMR header, so that the committed file is not empty.
            out.write("#!AMR\n".getBytes("US-ASCII")); // what the recorder leaves
        }
        // commitTempFile must accept the file; settle then lets the upload run.
        assertTrue(greetings.commitTempFile());
        phone.settle();
    }

    /**
     * Remembers the last non-null active network in saved, because disconnecting sets it to null
     * and reconnecting needs a NetworkInfo to put back.
     */
    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo() == null ? saved : cm.getActiveNetworkInfo();
        saved = info;
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Static, so it carries over between setNetwork calls within a test.
     */
    private static NetworkInfo saved;

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into the string "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
