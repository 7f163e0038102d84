/*
 * Unit tests feed STATUS and SYNC texts to ServerSms.createSMS, which returns a subclass chosen by
 * the word after the prefix. They check each field's parsing rule and the null results for unknown
 * or missing types.
 */
package fr.allano.vvmandroid.service.sms.server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.allano.vvmandroid.service.status.SubscribingStatus.ProvisioningStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the platform's STATUS and SYNC texts are read by. */
@RunWith(RobolectricTestRunner.class)
public class ServerSmsTest {

    @Test
    public void statusFieldsFollowTheParsingRules() {
        // One text packs the edge cases: st given twice, ':' inside srv, a non-numeric ipt, '='
        // inside pw, a pw_len of "4-", an entry without '=' and an unknown key.
        StatusServerSms sms = (StatusServerSms) ServerSms.createSMS(
                "//VVM:STATUS:st=B;rc=2;srv=host:143;ipt=1x4;u=user;pw=p=q;pw_len=4-;g_len=30;lang=fr;junk;zz=1;st=N");

        assertEquals(ProvisioningStatus.NEW, sms.getStatus()); // the later st wins
        assertEquals(2, sms.getReturnCode());
        assertEquals("host:143", sms.getImapServer()); // ':' kept in the parameters
        assertEquals(0, sms.getImapPort()); // not a number: unchanged
        assertEquals("p=q", sms.getImapPW()); // split on the first '='
        // From "4-" the minimum becomes 4 and the maximum stays 0, its upper bound being empty.
        assertEquals(4, sms.getMinTUIPWLength());
        assertEquals(0, sms.getMaxTUIPWLength());
        assertEquals(30, sms.getMaxGreetingLength());
        assertNull(sms.getDestinationNumber());
    }

    @Test
    public void syncFieldsAndUnknownTypes() {
        SyncServerSms sms = (SyncServerSms) ServerSms.createSMS("//VVM:SYNC:ev=NM;id=3;c=1;t=v;dt=01/01/2020 10:00 +0100;l=12");
        assertEquals(SyncServerSms.EventType.NEWMESSAGE, sms.getType());
        assertEquals("Anonymous", sms.getMessageSender()); // no s=
        assertEquals(12, sms.getMessageLength());

        // An unknown event still yields a SyncServerSms, with a null type.
        assertNull(((SyncServerSms) ServerSms.createSMS("//VVM:SYNC:ev=XX")).getType());
        // An unknown message type, or no type at all as on the next line, makes createSMS return
        // null.
        assertNull(ServerSms.createSMS("//VVM:GREETING:x=1"));
        assertNull(ServerSms.createSMS("//VVM"));
    }
}
