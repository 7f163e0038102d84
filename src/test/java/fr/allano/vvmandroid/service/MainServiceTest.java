package fr.allano.vvmandroid.service;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import fr.allano.vvmandroid.platform.PlatformTestCase;
import fr.allano.vvmandroid.storage.Greeting;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.tools.GreetingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The voicemail service's jobs, from the platform's SMS and the app's own calls to the box kept by
 * the platform stand-in.
 */
public class MainServiceTest extends PlatformTestCase {

    @Test
    public void provisioningActivatesTheClientThenSyncsTheBox() {
        platform.addVoicemail("0698765432", 12);
        platform.addGreeting(false, true);

        phone.deliver(platform.statusSms()); // st=P: provisioned, client not active yet

        assertEquals(Collections.singletonList("Activate:pv=11;ct=android"), platform.received());
        assertEquals("NEW", setting("provisioning_status")); // the platform's answer, st=N
        assertEquals("127.0.0.1", setting("imap_server"));
        assertEquals(1, GreetingManager.getInstance().getActiveGreeting() == null ? 0 : 1);
        assertTrue(messages().isEmpty());

        platform.setState('R');
        phone.deliver(platform.statusSms());

        assertEquals("READY", setting("provisioning_status"));
        Message message = messages().get(0);
        assertEquals("0698765432", message.getSender());
        assertEquals(12, message.getDuration());
        assertTrue(new java.io.File(android.net.Uri.parse(message.getFile()).getPath()).length() > 0);
    }

    @Test
    public void newVoicemailIsAnnouncedThenDownloadedAndNotified() {
        provision();
        long uid = platform.addVoicemail("0698765432", 7);
        platform.refuse("EXAMINE"); // the box is busy for a moment

        phone.deliver(platform.newMessageSms(uid));

        assertEquals(Arrays.asList("0698765432"), messages("SENDER"));
        assertEquals(Arrays.asList("1"), messages("SYNC")); // placeholder until downloaded
        assertEquals("New message from 0698765432 (downloading…)", text(notification(14)));

        platform.accept("EXAMINE");
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        phone.settle();

        assertEquals(Arrays.asList("0"), messages("SYNC"));
        assertNotNull(messages().get(0).getFile());
        assertEquals(1, notification(14).number);
        Intent badge = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badge = sent;
            }
        }
        assertEquals(1, badge.getIntExtra("badge_count", -1));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
