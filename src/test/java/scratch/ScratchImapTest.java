package scratch;

import com.sun.mail.imap.*;
import javax.mail.*;
import javax.mail.internet.*;
import javax.mail.search.MessageIDTerm;
import java.util.*;
import org.junit.Test;
import fr.allano.vvmandroid.platform.VoicemailPlatform;

public class ScratchImapTest {
    @Test public void run() throws Exception {
        VoicemailPlatform p = new VoicemailPlatform("u1", "pw", "1234");
        p.start(0);
        p.addVoicemail("0611", 5);
        p.addGreeting(false, true);
        Properties props = new Properties();
        Session s = Session.getInstance(props);
        s.setDebug(true);
        IMAPStore st = (IMAPStore) s.getStore("imap");
        st.connect("127.0.0.1", p.port(), "u1", "pw");
        IMAPFolder f = (IMAPFolder) st.getFolder("Inbox");
        f.open(Folder.READ_ONLY);
        System.out.println("validity " + f.getUIDValidity());
        Message[] ms = f.getMessages();
        FetchProfile fp = new FetchProfile(); fp.add(IMAPFolder.FetchProfileItem.FLAGS); fp.add(UIDFolder.FetchProfileItem.UID);
        f.fetch(ms, fp);
        long uid = f.getUID(ms[0]);
        IMAPMessage m = (IMAPMessage) f.getMessageByUID(uid);
        m.setPeek(true);
        MimeMessage c = new MimeMessage(m);
        System.out.println("sender " + c.getSender() + " date " + c.getSentDate() + " dur " + c.getHeader("Content-Duration", null));
        Multipart mp = (Multipart) c.getContent();
        System.out.println("parts " + mp.getCount() + " disp " + mp.getBodyPart(1).getDisposition());
        Message[] found = f.search(new MessageIDTerm(c.getMessageID()));
        System.out.println("found " + found.length + " uid " + f.getUID(found[0]));
        f.close(false);
        f.open(Folder.READ_WRITE);
        Message t = f.getMessageByUID(uid);
        t.setFlags(new Flags(Flags.Flag.SEEN), true);
        f.close(true);
        System.out.println("flags " + p.flags(uid));
        Quota[] q = st.getQuota("");
        System.out.println("quota " + q[0].resources[0].usage + "/" + q[0].resources[0].limit);
        IMAPFolder g = (IMAPFolder) st.getFolder("Greetings");
        g.open(Folder.READ_WRITE);
        MimeMessage msg = new MimeMessage(s);
        msg.setHeader("X-CNS-Greeting-Type", "normal-greeting");
        MimeBodyPart bp = new MimeBodyPart(); bp.setText("abc"); bp.setDisposition("attachment");
        MimeMultipart mm = new MimeMultipart(); mm.addBodyPart(bp); msg.setContent(mm);
        AppendUID[] u = g.appendUIDMessages(new MimeMessage[]{msg});
        System.out.println("appenduid " + u[0].uid);
        g.getMessageByUID(u[0].uid).setFlags(new Flags("$CNS-Greeting-On"), true);
        g.close(false);
        System.out.println("greetings " + p.greetings().get(0).flags + " " + p.greetings().get(1).flags);
        f.open(Folder.READ_ONLY);
        Object r = f.doCommand(proto -> { com.sun.mail.iap.Response[] rs = proto.command("XCHANGE_TUI_PWD", new com.sun.mail.iap.Argument().writeString("PWD=5678").writeString("OLD_PWD=0000")); return rs[rs.length-1].toString() + " / " + rs[0]; });
        System.out.println("chg " + r + " pin " + p.pin());
        f.close(false);
        st.close();
        p.stop();
    }
}
