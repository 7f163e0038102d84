/*
 * Tests driving a fake voicemail platform, through the platform, phone and service helpers of
 * PlatformTestCase, check how synchronisation treats server data it cannot use and the server's NO
 * replies. The data covered is a voicemail with no Date, one with a non-numeric Content-Duration,
 * audio in an undecodable transfer encoding and a greeting that is not multipart. Each test sets
 * the platform's content or refusals, then provisions or triggers a sync and lets the phone
 * settle. It then checks the stored messages, the listener calls a Recorder captured, or stored
 * settings.
 */
package fr.allano.vvmandroid.service.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;

import fr.allano.vvmandroid.platform.PlatformTestCase;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.storage.VVMSettings;
import fr.allano.vvmandroid.tools.GreetingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the synchronisation does with server data it cannot use and with the server's NO answers. */
public class MessageHandlingTest extends PlatformTestCase {

    /**
     * Raw voicemail template: the first %s takes optional header lines such as Date and
     * Content-Duration, and the second takes the Message-ID local part; the body is plain text
     * with no audio part.
     */
    private static final String BAD_VOICEMAIL = "From: 0611@vvm.platform\r\nSender: 0611@vvm.platform\r\n%s"
            + "Message-ID: <%s@vvm.platform>\r\nContent-Type: text/plain\r\n\r\nno audio\r\n";
    /**
     * A single audio/amr attachment whose Content-Transfer-Encoding value is not a standard one,
     * so its content cannot be decoded.
     */
    private static final String UNREADABLE_AUDIO = "From: 0611@vvm.platform\r\nSender: 0611@vvm.platform\r\n"
            + "Date: Mon, 6 Jan 2020 10:00:00 +0000\r\nMessage-ID: <unreadable@vvm.platform>\r\n"
            + "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\nContent-Type: audio/amr\r\n"
            + "Content-Transfer-Encoding: x-unknown\r\nContent-Disposition: attachment; filename=v.amr\r\n\r\n#!AMR\r\n--b--\r\n";

    @Test
    public void messageWithoutDateOrWithBadDurationFailsTheSyncUntilItIsGone() throws Exception {
        // The recorder is registered after provisioning, so it holds only the results of the two
        // explicit syncs below.
        Recorder calls = new Recorder();
        long noDate = platform.addRaw(true, String.format(BAD_VOICEMAIL, "", "no-date"));
        provision();
        service().registerToServiceUpdates(calls);
        // Removing the dateless message leaves the bad-duration one as the only unusable message
        // for the next sync, so the failure recorded comes from it.
        platform.deleteVoicemail(noDate);
        long badDuration = platform.addRaw(true, String.format(BAD_VOICEMAIL,
                "Date: Mon, 6 Jan 2020 10:00:00 +0000\r\nContent-Duration: 12s\r\n", "bad-duration"));
        service().triggerSynchronization(null);
        phone.settle();
        // With the last unusable message gone, the following sync must succeed; the assertion on
        // the last recorded call checks exactly that.
        platform.deleteVoicemail(badDuration);
        service().triggerSynchronization(null);
        phone.settle();

        assertTrue(calls.calls.contains("triggerSynchronizationResult false"));
        assertEquals("triggerSynchronizationResult true", calls.calls.get(calls.calls.size() - 1));
        assertTrue(messages().isEmpty());
    }

    @Test
    public void voicemailWhoseAudioCannotBeReadIsNotStoredWithoutIt() {
        platform.addRaw(true, UNREADABLE_AUDIO);

        provision();

        assertTrue(messages().isEmpty());
    }

    @Test
    public void favoriteGoneFromTheServerKeepsItsLifetimesUntilTheyRunOut() throws Exception {
        platform.markSeen(platform.addVoicemail("0698765432", 3));
        provision();
        Message favorite = messages().get(0);
        // Tagging and storing the message as a favorite before it disappears from the server is
        // what the sync has to respect.
        favorite.setTag("favorites");
        favorite.updateInStorage();
        platform.deleteVoicemail(platform.inboxUids().get(0));

        service().triggerSynchronization(null);
        phone.settle();

        // Both lifetimes are compared with values read before the sync, so any reset or
        // recomputation by the sync fails the test.
        assertEquals(favorite.getLifeTime(), messages().get(0).getLifeTime());
        assertEquals(favorite.getNewLifeTime(), messages().get(0).getNewLifeTime());
    }

    @Test
    public void refusedPinChangeGivesTheServersReason() throws Exception {
        // A plain JavaMail IMAP connection to the fake platform, outside the app's service, runs
        // the PIN-change command directly.
        IMAPStore store = (IMAPStore) Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", platform.port(), "0612345678", "secret");
        IMAPFolder inbox = (IMAPFolder) store.getFolder("Inbox");
        inbox.open(Folder.READ_ONLY);

        // doCommand returns the command's result, expected to be the server's refusal text
        // verbatim, trailing space included.
        assertEquals("Old password mismatch ", inbox.doCommand(new ChangePasswordCommand("0000", "9999")));
        store.close();
    }

    @Test
    public void greetingThatIsNotMultipartIsSkipped() {
        // The invalid greeting is added before the valid one, and the test checks it neither wins
        // nor leaves the greeting sync pending.
        platform.addRaw(false, "X-CNS-Greeting-Type: normal-greeting\r\nContent-Type: audio/amr\r\n\r\n#!AMR\r\n");
        long good = platform.addGreeting(true, true);

        provision();

        assertEquals(good, GreetingManager.getInstance().getActiveGreeting().getServerId());
        assertFalse(fr.allano.vvmandroid.tools.VVMApplication.getServiceConfiguration().getBoolParameter("greetings_sync_needed"));
    }

    @Test
    public void noAnswersFailTheSyncAndScheduleItsRetry() throws Exception {
        platform.addVoicemail("0698765432", 3);
        // With AUTHENTICATE refused, provisioning stores nothing and records no retry time (still
        // 0).
        platform.refuse("AUTHENTICATE");
        provision();
        assertTrue(messages().isEmpty());
        assertEquals(0, VVMSettings.getTimeLastMessageRetry(RuntimeEnvironment.getApplication()));

        platform.accept("AUTHENTICATE");
        // Authentication now passes, but EXAMINE is refused, so this sync reports an error and
        // stores a retry time above 0.
        platform.refuse("EXAMINE");
        Recorder calls = new Recorder();
        service().triggerSynchronization(calls);
        phone.settle();

        assertTrue(calls.calls.contains("onError Your messages could not be synchronised."));
        assertTrue(VVMSettings.getTimeLastMessageRetry(RuntimeEnvironment.getApplication()) > 0);
        assertTrue(messages().isEmpty());
    }
}
