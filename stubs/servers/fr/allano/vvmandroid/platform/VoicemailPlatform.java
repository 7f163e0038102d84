/*
 * Stand-in for the operator's voicemail platform that the app talks to (the real one cannot be had
 * here). It keeps one subscriber's voicemail box in memory (Inbox voicemails, Greetings, flags,
 * UIDVALIDITY, quota from the bytes stored, the voicemail PIN, the tutorial state), serves it over
 * IMAP on loopback (ImapServer) and plays the SMS side: it composes the STATUS and SYNC SMS it sends
 * to the phone (SmsPdu), answers the phone's Activate/Deactivate/STATUS SMS with a STATUS SMS and sends
 * one when XCLOSE_NUT makes a new subscriber ready.
 * main() runs it (optional argument: the IMAP port) and prints the STATUS SMS as PDUs in hex.
 */
package fr.allano.vvmandroid.platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class VoicemailPlatform {

    /** The number the platform's SMS come from and the app's SMS go to (service_setup destination_number). */
    public static final String NUMBER = "20250";
    /** The number of the operator's old text notifications (service_setup legacy_destination_number). */
    public static final String LEGACY_NUMBER = "888";
    /** The port the app's data SMS go to (R.integer.operator_service_sms_port). */
    public static final int SMS_PORT = 5499;
    public static final String PREFIX = "//VVM";
    public static final String GREETING_ON = "$CNS-Greeting-On";

    /** A message kept in a folder. */
    public static final class Mail {
        public final long uid;
        public final byte[] raw;
        public final Set<String> flags = new LinkedHashSet<>();
        public final Date internalDate = new Date();

        Mail(long uid, byte[] raw) {
            this.uid = uid;
            this.raw = raw;
        }
    }

    /** A folder of the box. */
    public static final class Folder {
        public final String name;
        public long uidValidity;
        long uidNext = 1;
        public final List<Mail> mails = new ArrayList<>();

        Folder(String name, long uidValidity) {
            this.name = name;
            this.uidValidity = uidValidity;
        }

        public Mail byUid(long uid) {
            for (Mail m : mails) {
                if (m.uid == uid) {
                    return m;
                }
            }
            return null;
        }
    }

    /** An SMS as the network delivers it: its PDUs, and the port for a data SMS (-1 for text). */
    public static final class Sms {
        public final String from;
        public final byte[][] pdus;
        public final int port;
        public final String text;

        Sms(String from, byte[][] pdus, int port, String text) {
            this.from = from;
            this.pdus = pdus;
            this.port = port;
            this.text = text;
        }
    }

    final String user;
    final String password;
    private String mPin;
    /** Subscriber state as the STATUS SMS tells it: P(rovisioned, client not active), N(ew), R(eady), B(locked), U(nknown). */
    private char mState = 'P';
    private boolean mTutorialClosed;
    private boolean mDataSms;
    private long mQuotaLimitKb = 10240;
    final Folder inbox = new Folder("INBOX", 1000);
    final Folder greetings = new Folder("Greetings", 2000);
    private final Set<String> mRefused = new LinkedHashSet<>();
    private final List<String> mReceived = new ArrayList<>();
    private final List<Sms> mOutgoing = new ArrayList<>();
    private ImapServer mServer;
    private int mCount;

    public VoicemailPlatform(String user, String password, String pin) {
        this.user = user;
        this.password = password;
        mPin = pin;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        VoicemailPlatform platform = new VoicemailPlatform("0612345678", "secret", "1234");
        platform.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        platform.activate();
        platform.addVoicemail("0698765432", 12);
        Sms sms = platform.statusSms();
        System.out.println("IMAP on 127.0.0.1:" + platform.port() + ", STATUS SMS: " + sms.text);
        for (byte[] pdu : sms.pdus) {
            StringBuilder hex = new StringBuilder();
            for (byte b : pdu) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            System.out.println(hex);
        }
        Thread.currentThread().join(); // serves until stopped
    }

    /** Starts the IMAP server on loopback (port 0: any free port). */
    public synchronized void start(int port) throws IOException {
        mServer = new ImapServer(this, port);
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.close();
            mServer = null;
        }
    }

    public int port() {
        return mServer.port();
    }

    // ---- the box --------------------------------------------------------------------------------

    /** Deposits a voicemail from that caller and returns its UID. */
    public synchronized long addVoicemail(String caller, int seconds) {
        return addVoicemail(caller, seconds, new Date(), "Voice-message");
    }

    public synchronized long addVoicemail(String caller, int seconds, Date date, String context) {
        StringBuilder h = new StringBuilder();
        h.append("From: ").append(caller).append("@vvm.platform\r\n");
        h.append("Sender: ").append(caller).append("@vvm.platform\r\n");
        h.append("To: ").append(user).append("@vvm.platform\r\n");
        h.append("Date: ").append(rfc822(date)).append("\r\n");
        h.append("Subject: voice message from ").append(caller).append("\r\n");
        h.append("Message-Context: ").append(context).append("\r\n");
        h.append("Content-Duration: ").append(seconds).append("\r\n");
        return addMail(inbox, multipart(h, "voicemail.amr", seconds), new String[0]);
    }

    /** Stores a greeting as the platform's own and returns its UID. */
    public synchronized long addGreeting(boolean voiceSignature, boolean active) {
        StringBuilder h = new StringBuilder();
        h.append("Date: ").append(rfc822(new Date())).append("\r\n");
        h.append("X-CNS-Greeting-Type: ").append(voiceSignature ? "voice-signature" : "normal-greeting").append("\r\n");
        long uid = addMail(greetings, multipart(h, "greeting.amr", 3), new String[0]);
        if (active) {
            setFlag(greetings, greetings.byUid(uid), GREETING_ON, true);
        }
        return uid;
    }

    /** Stores a message given whole (RFC 822 text with CRLF) in Inbox or Greetings. */
    public synchronized long addRaw(boolean inInbox, String rfc822, String... flags) {
        return addMail(inInbox ? inbox : greetings, rfc822.getBytes(StandardCharsets.UTF_8), flags);
    }

    synchronized long addMail(Folder folder, byte[] raw, String[] flags) {
        Mail m = new Mail(folder.uidNext++, raw);
        for (String f : flags) {
            m.flags.add(f);
        }
        folder.mails.add(m);
        return m.uid;
    }

    /** Sets or clears a flag; the active-greeting keyword stays on one greeting at most. */
    synchronized void setFlag(Folder folder, Mail mail, String flag, boolean set) {
        if (set && folder == greetings && GREETING_ON.equalsIgnoreCase(flag)) {
            for (Mail other : folder.mails) {
                other.flags.remove(GREETING_ON);
            }
            flag = GREETING_ON;
        }
        if (set) {
            mail.flags.add(flag);
        } else {
            mail.flags.remove(flag);
        }
    }

    /** Removes a message as a call to the voicemail (TUI) would. */
    public synchronized void deleteVoicemail(long uid) {
        inbox.mails.remove(inbox.byUid(uid));
    }

    /** Marks a message read as a call to the voicemail (TUI) would. */
    public synchronized void markSeen(long uid) {
        inbox.byUid(uid).flags.add("\\Seen");
    }

    public synchronized Set<String> flags(long uid) {
        Mail m = inbox.byUid(uid);
        return m == null ? null : new LinkedHashSet<>(m.flags);
    }

    public synchronized List<Long> inboxUids() {
        List<Long> uids = new ArrayList<>();
        for (Mail m : inbox.mails) {
            uids.add(m.uid);
        }
        return uids;
    }

    public synchronized List<Mail> greetings() {
        return new ArrayList<>(greetings.mails);
    }

    /**
     * Renumbers the Inbox as a rebuilt mailbox would: a new UIDVALIDITY and new UIDs, the same
     * messages (Message-ID unchanged).
     */
    public synchronized void renumberInbox() {
        List<Mail> old = new ArrayList<>(inbox.mails);
        inbox.mails.clear();
        inbox.uidValidity++;
        inbox.uidNext += 100;
        for (Mail m : old) {
            Mail n = new Mail(inbox.uidNext++, m.raw);
            n.flags.addAll(m.flags);
            inbox.mails.add(n);
        }
    }

    /** Bytes stored in the box, the quota usage. */
    public synchronized long usedBytes() {
        long total = 0;
        for (Folder f : new Folder[] { inbox, greetings }) {
            for (Mail m : f.mails) {
                total += m.raw.length;
            }
        }
        return total;
    }

    public synchronized long quotaLimitKb() {
        return mQuotaLimitKb;
    }

    public synchronized void setQuotaLimitKb(long limitKb) {
        mQuotaLimitKb = limitKb;
    }

    public synchronized String pin() {
        return mPin;
    }

    /**
     * Changes the PIN as XCHANGE_TUI_PWD asks; returns the error text, or null when changed. While
     * the tutorial is open the subscriber chooses a first PIN without giving the old one.
     */
    synchronized String changePin(String oldPin, String newPin) {
        if (oldPin == null || !(oldPin.equals(mPin) || (!mTutorialClosed && oldPin.isEmpty()))) {
            return "Old password mismatch";
        }
        if (newPin == null || !newPin.matches("[0-9]{4,8}")) {
            return "Invalid new password";
        }
        mPin = newPin;
        return null;
    }

    /** Closes the tutorial as XCLOSE_NUT asks; false when it was already closed. */
    synchronized boolean closeTutorial() {
        if (mTutorialClosed) {
            return false;
        }
        mTutorialClosed = true;
        if (mState == 'N') {
            mState = 'R';
            mOutgoing.add(statusSms());
        }
        return true;
    }

    public synchronized char state() {
        return mState;
    }

    /** Subscriber state: 'N' new (tutorial not done), 'R' ready, 'P' provisioned (client not active), 'B', 'U'. */
    public synchronized void setState(char state) {
        mState = state;
        mTutorialClosed = state == 'R';
    }

    /** Activates the client: the subscriber goes to N, or R once the tutorial is closed. */
    public synchronized void activate() {
        if (mState == 'P') {
            mState = mTutorialClosed ? 'R' : 'N';
        }
    }

    /** Sends its SMS as 8-bit data SMS to the app's port instead of 7-bit text SMS. */
    public synchronized void setDataSms(boolean data) {
        mDataSms = data;
    }

    /** Commands (e.g. "APPEND", "XCLOSE_NUT", "LOGIN", "UID FETCH") answered NO from now on. */
    public synchronized void refuse(String command) {
        mRefused.add(command.toUpperCase(Locale.ROOT));
    }

    public synchronized void accept(String command) {
        mRefused.remove(command.toUpperCase(Locale.ROOT));
    }

    synchronized boolean refused(String command) {
        return mRefused.contains(command);
    }

    // ---- SMS --------------------------------------------------------------------------------------

    /** The STATUS SMS telling the subscriber state and where the box is. */
    public synchronized Sms statusSms() {
        return sms(PREFIX + ":STATUS:st=" + mState + ";rc=0;srv=127.0.0.1;ipt=" + port() + ";u=" + user + ";pw="
                + password + ";dn=" + NUMBER + ";pw_len=4-8;g_len=60;vs_len=10");
    }

    /** The SYNC SMS telling of a new message (the one with that UID). */
    public synchronized Sms newMessageSms(long uid) {
        String caller = header(inbox.byUid(uid), "Sender");
        caller = caller == null ? "" : caller.replaceAll("@.*", "");
        String duration = header(inbox.byUid(uid), "Content-Duration");
        String dt = new SimpleDateFormat("dd/MM/yyyy HH:mm Z", Locale.ROOT).format(inbox.byUid(uid).internalDate);
        return sms(PREFIX + ":SYNC:ev=NM;id=" + uid + ";c=" + inbox.mails.size() + ";t=v;s=" + caller + ";dt=" + dt + ";l="
                + (duration == null ? "0" : duration));
    }

    /** The SYNC SMS telling that the box changed (ev=MBU) or the greetings did (ev=GU). */
    public synchronized Sms syncSms(String event) {
        return sms(PREFIX + ":SYNC:ev=" + event + ";c=" + inbox.mails.size());
    }

    /** A text SMS from the legacy notification number. */
    public Sms legacySms(String text) {
        return new Sms(LEGACY_NUMBER, SmsPdu.text(LEGACY_NUMBER, text), -1, text);
    }

    /** Any text SMS from any number (e.g. to check what the app leaves alone). */
    public static Sms textSms(String from, String text) {
        return new Sms(from, SmsPdu.text(from, text), -1, text);
    }

    private Sms sms(String text) {
        if (mDataSms) {
            return new Sms(NUMBER, SmsPdu.data(NUMBER, SMS_PORT, text.getBytes(StandardCharsets.UTF_8)), SMS_PORT, text);
        }
        return new Sms(NUMBER, SmsPdu.text(NUMBER, text), -1, text);
    }

    /**
     * An SMS from the phone. Activate/Deactivate data SMS to NUMBER on SMS_PORT are answered with a
     * STATUS SMS (see takeSms), and so is a STATUS request, which changes nothing; anything else gets
     * no answer.
     */
    public synchronized void receive(String destination, int port, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        mReceived.add(text);
        if (!NUMBER.equals(destination) || port != SMS_PORT) {
            return;
        }
        if (text.startsWith("Activate:")) {
            activate();
        } else if (text.startsWith("Deactivate:")) {
            mState = 'P';
        } else if (!text.startsWith("STATUS:")) {
            return;
        }
        mOutgoing.add(statusSms());
    }

    /** Takes the oldest SMS the platform has sent and the network has not delivered yet, or null. */
    public synchronized Sms takeSms() {
        return mOutgoing.isEmpty() ? null : mOutgoing.remove(0);
    }

    /** The SMS texts received from the phone, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(mReceived);
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private byte[] multipart(StringBuilder headers, String fileName, int seconds) {
        String boundary = "=_vvm_" + (++mCount) + "_" + System.nanoTime();
        headers.append("Message-ID: <").append(System.nanoTime()).append('.').append(mCount).append("@vvm.platform>\r\n");
        headers.append("MIME-Version: 1.0\r\n");
        headers.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
        headers.append("--").append(boundary).append("\r\n");
        headers.append("Content-Type: text/plain; charset=us-ascii\r\n\r\n");
        headers.append("Voice message attached.\r\n");
        headers.append("--").append(boundary).append("\r\n");
        headers.append("Content-Type: audio/amr\r\n");
        headers.append("Content-Transfer-Encoding: base64\r\n");
        headers.append("Content-Disposition: attachment; filename=").append(fileName).append("\r\n\r\n");
        headers.append(Base64.getMimeEncoder().encodeToString(amr(seconds))).append("\r\n");
        headers.append("--").append(boundary).append("--\r\n");
        return headers.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** An AMR-NB file of that many seconds of silence frames (50 frames of 20 ms a second). */
    static byte[] amr(int seconds) {
        byte[] magic = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
        int frames = Math.max(1, seconds) * 50;
        byte[] out = new byte[magic.length + frames * 6];
        System.arraycopy(magic, 0, out, 0, magic.length);
        for (int i = 0; i < frames; i++) {
            out[magic.length + i * 6] = 0x0C; // 4.75 kbit/s mode frame header; payload left zero
        }
        return out;
    }

    static String rfc822(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** The (unfolded) value of a header of a stored message, or null. */
    static String header(Mail mail, String name) {
        if (mail == null) {
            return null;
        }
        String text = new String(mail.raw, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        String head = (end < 0 ? text : text.substring(0, end)).replaceAll("\r\n[ \t]+", " ");
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
