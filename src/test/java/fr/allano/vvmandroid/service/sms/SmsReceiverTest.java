/*
 * Tests hand SMS to the Phone fake, which delivers them to the app. They then check which texts
 * remain in the phone's SMS store and which provisioning settings the app took from them.
 */
package fr.allano.vvmandroid.service.sms;

import org.junit.Test;

import java.util.Collections;

import fr.allano.vvmandroid.platform.Phone;
import fr.allano.vvmandroid.platform.PlatformTestCase;
import fr.allano.vvmandroid.platform.VoicemailPlatform;
import fr.allano.vvmandroid.service.sms.legacy.LegacySmsService;
import fr.allano.vvmandroid.start.Host;

import static org.junit.Assert.assertEquals;

/**
 * SMS reaching the phone: the platform's (text or data, in one or several parts), the operator's
 * old text notifications, and others the app must leave alone.
 */
public class SmsReceiverTest extends PlatformTestCase {

    @Test
    public void legacyTextSmsIsRemovedFromThePhoneStore() {
        // The legacy notification is removed and an ordinary text from another number stays, so
        // the store holds just that one body.
        phone.deliver(platform.legacySms("You have 1 new voice message"));
        phone.deliver(VoicemailPlatform.textSms("0611223344", "See you at 8"));

        assertEquals(Collections.singletonList("See you at 8"), Phone.storedSms());
    }

    @Test
    public void legacyServiceRestartedWithoutIntentStillRemovesTheSms() {
        // A null intent imitates the system restarting a sticky service; the SMS delivered
        // afterwards must still be removed.
        Host.service(LegacySmsService.class).onStartCommand(null, 0, 1); // sticky restart after the process was killed

        phone.deliver(platform.legacySms("You have 1 new voice message"));

        assertEquals(Collections.emptyList(), Phone.storedSms());
    }

    @Test
    public void smsFromAnotherNumberOrWithAnotherPrefixIsIgnored() {
        platform.setState('R');
        // The platform's state is set before its STATUS text is built, and that text is then
        // altered three ways below.
        String status = platform.statusSms().text;

        // The three variants are a wrong sender, a changed prefix and a missing colon after
        // STATUS; none must be taken as the platform's.
        phone.deliver(VoicemailPlatform.textSms("0611223344", status));
        phone.deliver(VoicemailPlatform.textSms(VoicemailPlatform.NUMBER, status.replace("//VVM:", "//XYZ:")));
        phone.deliver(VoicemailPlatform.textSms(VoicemailPlatform.NUMBER, status.replace("//VVM:STATUS:", "//VVM:STATUS")));

        // No variant set any setting, and all three texts stay in the phone's store.
        assertEquals("", setting("provisioning_status"));
        assertEquals("", setting("imap_server"));
        assertEquals(3, Phone.storedSms().size());
    }

    @Test
    public void dataSmsInSeveralPartsIsJoined() throws Exception {
        // The password is long enough that the status data SMS needs two PDUs, as the assertion on
        // status.pdus checks.
        String password = "a-password-long-enough-to-need-a-second-sms-part-0123456789-0123456789";
        // A separate platform with its own credentials, so the long password is the one the joined
        // SMS must carry.
        VoicemailPlatform box = new VoicemailPlatform("0612345678", password, "1234");
        box.start(0);
        box.setState('R');
        box.setDataSms(true);
        box.addVoicemail("0698765432", 3);
        try {
            VoicemailPlatform.Sms status = box.statusSms();
            assertEquals(2, status.pdus.length);

            new Phone(box).deliver(status);

            // Only a correctly joined text gives the whole password, the READY status and the one
            // voicemail synced.
            assertEquals(password, setting("imap_password"));
            assertEquals("READY", setting("provisioning_status"));
            assertEquals(1, messages().size());
        } finally {
            // Stopped in finally, so the extra platform does not outlive a failed assertion.
            box.stop();
        }
    }
}
