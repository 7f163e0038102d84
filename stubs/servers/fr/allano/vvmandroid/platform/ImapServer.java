/*
 * Part of the voicemail platform stand-in: the IMAP4rev1 server (loopback only, a thread per
 * connection) that serves the VoicemailPlatform's box. It speaks what the app's JavaMail client
 * sends: CAPABILITY, LOGIN / AUTHENTICATE PLAIN, SELECT / EXAMINE, FETCH and UID FETCH (FLAGS, UID,
 * ENVELOPE, INTERNALDATE, RFC822.SIZE, BODY[] with partial ranges), STORE, EXPUNGE, CLOSE, UNSELECT,
 * SEARCH, APPEND (answered with APPENDUID), GETQUOTAROOT, LIST, NOOP, LOGOUT, and the platform's own
 * XCLOSE_NUT and XCHANGE_TUI_PWD.
 */
package fr.allano.vvmandroid.platform;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import fr.allano.vvmandroid.platform.VoicemailPlatform.Folder;
import fr.allano.vvmandroid.platform.VoicemailPlatform.Mail;

/**
 * Runs a loopback-only IMAP server over the VoicemailPlatform's two folders. An accept thread
 * starts one daemon Session thread per client socket. Each Session parses a tagged command line,
 * including literals, into nested tokens, dispatches it in handle and writes any untagged data
 * before a tagged reply. Work on folders runs while holding the platform's monitor, so a folder
 * that grew since the client last heard is announced with EXISTS before the tagged reply. A No
 * exception becomes a NO reply, and any RuntimeException, including a parse failure, becomes BAD;
 * close() shuts the listener and every tracked client socket.
 */
final class ImapServer {

    static final String CAPABILITIES = "IMAP4rev1 QUOTA UIDPLUS UNSELECT AUTH=PLAIN";

    private final VoicemailPlatform mPlatform;
    private final ServerSocket mSocket;
    private final List<Socket> mClients = Collections.synchronizedList(new ArrayList<Socket>());

    ImapServer(VoicemailPlatform platform, int port) throws IOException {
        mPlatform = platform;
        mSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    int port() {
        return mSocket.getLocalPort();
    }

    void start() {
        Thread t = new Thread(() -> {
            while (!mSocket.isClosed()) {
                try {
                    Socket client = mSocket.accept();
                    mClients.add(client);
                    Thread s = new Thread(() -> new Session(client).run(), "imap-session");
                    s.setDaemon(true);
                    s.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "imap-accept");
        t.setDaemon(true);
        t.start();
    }

    void close() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (mClients) {
            for (Socket s : mClients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** A command answered NO. */
    private static final class No extends Exception {
        No(String text) {
            super(text);
        }
    }

    private final class Session {
        private final Socket mClient;
        private InputStream mIn;
        private OutputStream mOut;
        private boolean mAuthenticated;
        private Folder mSelected;
        private boolean mReadOnly;
        /** Messages the client was told of in the selected folder. */
        private int mKnown;

        Session(Socket client) {
            mClient = client;
        }

        void run() {
            try {
                mIn = new BufferedInputStream(mClient.getInputStream());
                mOut = mClient.getOutputStream();
                line("* OK [CAPABILITY " + CAPABILITIES + "] Voicemail platform IMAP ready");
                List<Object> cmd;
                while ((cmd = readCommand()) != null) {
                    if (cmd.size() < 2) {
                        line("* BAD Missing command");
                        continue;
                    }
                    String tag = (String) cmd.get(0);
                    String name = ((String) cmd.get(1)).toUpperCase(Locale.ROOT);
                    List<Object> args = new ArrayList<>(cmd.subList(2, cmd.size()));
                    boolean uid = false;
                    if ("UID".equals(name) && !args.isEmpty()) {
                        uid = true;
                        name = ((String) args.remove(0)).toUpperCase(Locale.ROOT);
                    }
                    try {
                        if (mPlatform.refused((uid ? "UID " : "") + name) || mPlatform.refused(name)) {
                            throw new No("[UNAVAILABLE] " + name + " refused by the platform");
                        }
                        String ok = handle(name, uid, args);
                        synchronized (mPlatform) {
                            if (mSelected != null && mSelected.mails.size() > mKnown) {
                                mKnown = mSelected.mails.size();
                                line("* " + mKnown + " EXISTS");
                            }
                        }
                        line(tag + " OK " + (ok == null ? "LOGOUT completed" : ok));
                        if (ok == null) {
                            return;
                        }
                    } catch (No no) {
                        line(tag + " NO " + no.getMessage());
                    } catch (RuntimeException e) {
                        line(tag + " BAD " + e);
                    }
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                try {
                    mClient.close();
                } catch (IOException ignored) {
                }
                mClients.remove(mClient);
            }
        }

        /** Runs one command; returns the text of its tagged OK, or null after LOGOUT. */
        private String handle(String name, boolean uid, List<Object> a) throws IOException, No {
            switch (name) {
                case "CAPABILITY":
                    line("* CAPABILITY " + CAPABILITIES);
                    return "CAPABILITY completed";
                case "NOOP":
                case "CHECK":
                    return name + " completed";
                case "LOGOUT":
                    line("* BYE Voicemail platform logging out");
                    return null;
                case "LOGIN":
                    // Unlike a standard IMAP server, which rejects LOGIN once the session is
                    // authenticated, this one accepts LOGIN and AUTHENTICATE again at any time and
                    // simply re-checks the credentials.
                    login(str(a, 0), str(a, 1));
                    return "LOGIN completed";
                case "AUTHENTICATE":
                    authenticate(str(a, 0), a.size() > 1 ? str(a, 1) : null);
                    return "AUTHENTICATE completed";
                default:
                    break;
            }
            if (!mAuthenticated) {
                throw new No("Not authenticated");
            }
            synchronized (mPlatform) {
                switch (name) {
                    case "SELECT":
                    case "EXAMINE":
                        return select(str(a, 0), "EXAMINE".equals(name));
                    case "LIST":
                    case "LSUB":
                        for (Folder f : new Folder[] { mPlatform.inbox, mPlatform.greetings }) {
                            // The reference argument is ignored and the pattern is matched only as
                            // exactly "*", "%" or a folder name. A standard LIST applies wildcards
                            // inside patterns, so a pattern such as "IN*" lists nothing here.
                            String p = str(a, 1);
                            if (p.equals("*") || p.equals("%") || folder(p) == f) {
                                line("* " + name + " (\\HasNoChildren) \"/\" " + f.name);
                            }
                        }
                        return name + " completed";
                    case "APPEND":
                        return append(a);
                    case "GETQUOTAROOT":
                        // Any mailbox name, even one that does not exist, gets the single quota
                        // root "user", whereas a standard server answers NO for a nonexistent
                        // mailbox.
                        line("* QUOTAROOT " + quote(str(a, 0)) + " user");
                        quota();
                        return "GETQUOTAROOT completed";
                    case "GETQUOTA":
                        quota();
                        return "GETQUOTA completed";
                    case "XCHANGE_TUI_PWD":
                        return changePassword(a);
                    default:
                        break;
                }
                if (mSelected == null) {
                    throw new No("No mailbox selected");
                }
                switch (name) {
                    case "FETCH":
                        fetch(str(a, 0), a.get(1), uid);
                        return "FETCH completed";
                    case "STORE":
                        store(str(a, 0), str(a, 1), a.get(2), uid);
                        return "STORE completed";
                    case "SEARCH":
                        search(a, uid);
                        return "SEARCH completed";
                    case "EXPUNGE":
                        checkWritable();
                        expunge(true);
                        return "EXPUNGE completed";
                    case "CLOSE":
                        if (!mReadOnly) {
                            expunge(false);
                        }
                        mSelected = null;
                        return "CLOSE completed";
                    case "UNSELECT":
                        mSelected = null;
                        return "UNSELECT completed";
                    case "XCLOSE_NUT":
                        if (!mPlatform.closeTutorial()) {
                            throw new No("Tutorial already closed");
                        }
                        return "XCLOSE_NUT completed";
                    default:
                        throw new IllegalArgumentException("Unknown command " + name);
                }
            }
        }

        private void login(String user, String password) throws No {
            if (!mPlatform.user.equals(user) || !mPlatform.password.equals(password)) {
                throw new No("[AUTHENTICATIONFAILED] Invalid credentials");
            }
            mAuthenticated = true;
        }

        private void authenticate(String mechanism, String initial) throws IOException, No {
            if (!"PLAIN".equalsIgnoreCase(mechanism)) {
                throw new No("Unsupported mechanism " + mechanism);
            }
            if (initial == null) {
                line("+ ");
                initial = readLine();
            }
            String[] parts = new String(Base64.getDecoder().decode(initial.trim()), StandardCharsets.UTF_8).split("\0", -1);
            if (parts.length != 3) {
                throw new No("[AUTHENTICATIONFAILED] Bad PLAIN response");
            }
            login(parts[1], parts[2]);
        }

        private String select(String mailbox, boolean examine) throws IOException, No {
            Folder f = folder(mailbox);
            mSelected = null;
            if (f == null) {
                throw new No("[NONEXISTENT] No such mailbox " + mailbox);
            }
            line("* FLAGS (\\Answered \\Flagged \\Deleted \\Seen \\Draft " + VoicemailPlatform.GREETING_ON + ")");
            line("* OK [PERMANENTFLAGS (\\Deleted \\Seen " + VoicemailPlatform.GREETING_ON + " \\*)] Flags permitted");
            line("* " + f.mails.size() + " EXISTS");
            // RECENT is always reported as 0 because no \Recent state is kept, unlike a standard
            // server, which counts the messages that are new to the session.
            line("* 0 RECENT");
            line("* OK [UIDVALIDITY " + f.uidValidity + "] UIDs valid");
            line("* OK [UIDNEXT " + f.uidNext + "] Predicted next UID");
            mSelected = f;
            mKnown = f.mails.size();
            mReadOnly = examine;
            return examine ? "[READ-ONLY] EXAMINE completed" : "[READ-WRITE] SELECT completed";
        }

        private Folder folder(String name) {
            if ("INBOX".equalsIgnoreCase(name)) {
                return mPlatform.inbox;
            }
            return mPlatform.greetings.name.equalsIgnoreCase(name) ? mPlatform.greetings : null;
        }

        private String append(List<Object> a) throws No {
            Folder f = folder(str(a, 0));
            if (f == null) {
                throw new No("[TRYCREATE] No such mailbox");
            }
            // Only an optional flag list and the final literal are read. An APPEND date-time
            // argument, which a standard server would store as the internal date, is accepted but
            // ignored.
            byte[] raw = (byte[]) a.get(a.size() - 1);
            List<String> flags = new ArrayList<>();
            if (a.size() > 2 && a.get(1) instanceof List) {
                for (Object o : (List<?>) a.get(1)) {
                    flags.add((String) o);
                }
            }
            long uid = mPlatform.addMail(f, raw, flags.toArray(new String[0]));
            return "[APPENDUID " + f.uidValidity + " " + uid + "] APPEND completed";
        }

        private void quota() throws IOException {
            long usedKb = (mPlatform.usedBytes() + 1023) / 1024;
            line("* QUOTA user (STORAGE " + usedKb + " " + mPlatform.quotaLimitKb() + ")");
        }

        private String changePassword(List<Object> a) throws IOException, No {
            String newPin = null;
            String oldPin = null;
            for (Object o : a) {
                String s = (String) o;
                if (s.startsWith("PWD=")) {
                    newPin = s.substring(4);
                } else if (s.startsWith("OLD_PWD=")) {
                    oldPin = s.substring(8);
                }
            }
            String error = mPlatform.changePin(oldPin, newPin);
            if (error != null) {
                line("* CNS1 " + error);
                throw new No("XCHANGE_TUI_PWD failed");
            }
            return "XCHANGE_TUI_PWD completed";
        }

        private void checkWritable() throws No {
            if (mReadOnly) {
                throw new No("Mailbox is read-only");
            }
        }

        /** Indexes (0-based) of the selected folder's messages in a sequence or UID set. */
        private List<Integer> matching(String set, boolean uid) {
            List<Mail> mails = mSelected.mails;
            long max = uid ? (mails.isEmpty() ? 0 : mails.get(mails.size() - 1).uid) : mails.size();
            List<Integer> out = new ArrayList<>();
            for (int i = 0; i < mails.size(); i++) {
                long v = uid ? mails.get(i).uid : i + 1;
                for (String range : set.split(",")) {
                    String[] ends = range.split(":");
                    long lo = "*".equals(ends[0]) ? max : Long.parseLong(ends[0]);
                    long hi = ends.length < 2 ? lo : "*".equals(ends[1]) ? max : Long.parseLong(ends[1]);
                    if (v >= Math.min(lo, hi) && v <= Math.max(lo, hi)) {
                        out.add(i);
                        break;
                    }
                }
            }
            return out;
        }

        private void fetch(String set, Object items, boolean uid) throws IOException {
            List<String> wanted = new ArrayList<>();
            if (items instanceof List) {
                for (Object o : (List<?>) items) {
                    wanted.add(((String) o).toUpperCase(Locale.ROOT));
                }
            } else {
                wanted.add(((String) items).toUpperCase(Locale.ROOT));
            }
            if (uid && !wanted.contains("UID")) {
                wanted.add(0, "UID");
            }
            for (int i : matching(set, uid)) {
                Mail m = mSelected.mails.get(i);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                write(out, "* " + (i + 1) + " FETCH (");
                boolean first = true;
                boolean seen = false;
                for (String item : wanted) {
                    if (!first) {
                        write(out, " ");
                    }
                    first = false;
                    if (item.equals("UID")) {
                        write(out, "UID " + m.uid);
                    } else if (item.equals("FLAGS")) {
                        write(out, "FLAGS " + flagList(m));
                    } else if (item.equals("INTERNALDATE")) {
                        SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
                        f.setTimeZone(TimeZone.getTimeZone("UTC"));
                        write(out, "INTERNALDATE \"" + f.format(m.internalDate) + "\"");
                    } else if (item.equals("RFC822.SIZE")) {
                        write(out, "RFC822.SIZE " + m.raw.length);
                    } else if (item.equals("ENVELOPE")) {
                        write(out, "ENVELOPE " + envelope(m));
                    } else if (item.startsWith("BODY[") || item.startsWith("BODY.PEEK[") || item.startsWith("RFC822")) {
                        seen |= !item.startsWith("BODY.PEEK") && !item.equals("RFC822.HEADER");
                        body(out, item, m);
                    } else {
                        // Items such as BODYSTRUCTURE or BODY, which a standard server supports,
                        // end here in a BAD reply.
                        throw new IllegalArgumentException("Unsupported fetch item " + item);
                    }
                }
                if (seen && !mReadOnly && m.flags.add("\\Seen") && !wanted.contains("FLAGS")) {
                    write(out, " FLAGS " + flagList(m));
                }
                write(out, ")\r\n");
                mOut.write(out.toByteArray());
            }
            mOut.flush();
        }

        /** BODY[section]<origin.count> (also BODY.PEEK, RFC822, RFC822.HEADER, RFC822.TEXT). */
        private void body(ByteArrayOutputStream out, String item, Mail m) {
            String section = "";
            String name = item;
            int open = item.indexOf('[');
            if (open >= 0) {
                section = item.substring(open + 1, item.indexOf(']'));
                name = "BODY[" + section + "]";
            }
            byte[] raw = m.raw;
            int split = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            int headerEnd = split < 0 ? raw.length : split + 4;
            byte[] data;
            if (section.equals("HEADER") || item.equals("RFC822.HEADER")) {
                data = slice(raw, 0, headerEnd);
            } else if (section.equals("TEXT") || item.equals("RFC822.TEXT")) {
                data = slice(raw, headerEnd, raw.length);
            } else if (section.isEmpty()) {
                data = raw;
            } else {
                // Only the whole message, HEADER and TEXT are served. Numbered parts and
                // HEADER.FIELDS, which standard IMAP supports, give BAD.
                throw new IllegalArgumentException("Unsupported section " + section);
            }
            int lt = item.indexOf('<');
            if (lt >= 0) {
                String[] range = item.substring(lt + 1, item.indexOf('>')).split("\\.");
                int origin = Integer.parseInt(range[0]);
                int count = range.length > 1 ? Integer.parseInt(range[1]) : data.length;
                int from = Math.min(origin, data.length);
                data = slice(data, from, Math.min(data.length, from + count));
                name += "<" + origin + ">";
            }
            write(out, name + " {" + data.length + "}\r\n");
            out.write(data, 0, data.length);
        }

        private void store(String set, String op, Object flags, boolean uid) throws IOException, No {
            checkWritable();
            String o = op.toUpperCase(Locale.ROOT);
            List<String> list = new ArrayList<>();
            if (flags instanceof List) {
                for (Object f : (List<?>) flags) {
                    list.add((String) f);
                }
            } else {
                list.add((String) flags);
            }
            for (int i : matching(set, uid)) {
                Mail m = mSelected.mails.get(i);
                if (o.startsWith("FLAGS")) {
                    m.flags.clear();
                }
                for (String f : list) {
                    mPlatform.setFlag(mSelected, m, f, !o.startsWith("-"));
                }
                if (!o.endsWith(".SILENT")) {
                    line("* " + (i + 1) + " FETCH (" + (uid ? "UID " + m.uid + " " : "") + "FLAGS " + flagList(m) + ")");
                }
            }
        }

        private void search(List<Object> a, boolean uid) throws IOException {
            int k = 0;
            // The charset name is skipped and never checked, where a standard server answers NO to
            // a charset it does not support.
            if (k < a.size() && "CHARSET".equalsIgnoreCase(str(a, k))) {
                k += 2;
            }
            List<Mail> mails = mSelected.mails;
            StringBuilder result = new StringBuilder("* SEARCH");
            for (int i = 0; i < mails.size(); i++) {
                Mail m = mails.get(i);
                boolean match = true;
                for (int j = k; j < a.size() && match; j++) {
                    String key = str(a, j).toUpperCase(Locale.ROOT);
                    if (key.equals("ALL")) {
                        continue;
                    } else if (key.equals("HEADER")) {
                        String value = VoicemailPlatform.header(m, str(a, j + 1));
                        String wanted = str(a, j + 2).toLowerCase(Locale.ROOT);
                        match = value != null && value.toLowerCase(Locale.ROOT).contains(wanted);
                        j += 2;
                    } else if (key.equals("SEEN") || key.equals("UNSEEN")) {
                        match = m.flags.contains("\\Seen") == key.equals("SEEN");
                    } else if (key.equals("DELETED") || key.equals("UNDELETED")) {
                        match = m.flags.contains("\\Deleted") == key.equals("DELETED");
                    } else if (key.equals("UID")) {
                        match = matching(str(a, ++j), true).contains(i);
                    } else {
                        // Keys other than ALL, HEADER, SEEN, UNSEEN, DELETED, UNDELETED and UID
                        // are parsed as a sequence set. A standard search key such as FROM or
                        // SINCE therefore fails number parsing and gives BAD rather than a search
                        // result.
                        match = matching(key, false).contains(i);
                    }
                }
                if (match) {
                    result.append(' ').append(uid ? m.uid : i + 1);
                }
            }
            line(result.toString());
        }

        private void expunge(boolean report) throws IOException {
            List<Mail> mails = mSelected.mails;
            for (int i = 0; i < mails.size();) {
                if (mails.get(i).flags.contains("\\Deleted")) {
                    mails.remove(i);
                    mKnown--;
                    if (report) {
                        line("* " + (i + 1) + " EXPUNGE");
                    }
                } else {
                    i++;
                }
            }
        }

        private String flagList(Mail m) {
            return "(" + String.join(" ", m.flags) + ")";
        }

        private String envelope(Mail m) {
            String from = addresses(VoicemailPlatform.header(m, "From"));
            String sender = VoicemailPlatform.header(m, "Sender") == null ? from : addresses(VoicemailPlatform.header(m, "Sender"));
            String replyTo = VoicemailPlatform.header(m, "Reply-To") == null ? from : addresses(VoicemailPlatform.header(m, "Reply-To"));
            return "(" + nstring(VoicemailPlatform.header(m, "Date")) + " " + nstring(VoicemailPlatform.header(m, "Subject")) + " " + from
                    + " " + sender + " " + replyTo + " " + addresses(VoicemailPlatform.header(m, "To")) + " "
                    + addresses(VoicemailPlatform.header(m, "Cc")) + " NIL " + nstring(VoicemailPlatform.header(m, "In-Reply-To")) + " "
                    + nstring(VoicemailPlatform.header(m, "Message-ID")) + ")";
        }

        private String addresses(String value) {
            if (value == null || value.trim().isEmpty()) {
                return "NIL";
            }
            StringBuilder out = new StringBuilder("(");
            for (String one : value.split(",")) {
                String addr = one.trim();
                String name = null;
                int lt = addr.indexOf('<');
                if (lt >= 0) {
                    name = addr.substring(0, lt).trim().replace("\"", "");
                    addr = addr.substring(lt + 1, addr.indexOf('>', lt));
                }
                int at = addr.indexOf('@');
                String mailbox = at < 0 ? addr : addr.substring(0, at);
                String host = at < 0 ? null : addr.substring(at + 1);
                out.append('(').append(nstring(name == null || name.isEmpty() ? null : name)).append(" NIL ")
                        .append(nstring(mailbox)).append(' ').append(nstring(host)).append(')');
            }
            return out.append(')').toString();
        }

        // ---- wire ---------------------------------------------------------------------------------

        private void line(String text) throws IOException {
            mOut.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
            mOut.flush();
        }

        private void write(ByteArrayOutputStream out, String text) {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = mIn.read()) != -1) {
                if (c == '\n') {
                    byte[] b = line.toByteArray();
                    int n = b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length;
                    return new String(b, 0, n, StandardCharsets.UTF_8);
                }
                line.write(c);
            }
            return null;
        }

        /**
         * Reads one command as tokens: atoms and quoted strings as String, literals as byte[],
         * parenthesised lists as List. Literals are acknowledged with a continuation request.
         */
        private List<Object> readCommand() throws IOException {
            String text = readLine();
            if (text == null) {
                return null;
            }
            List<Object> top = new ArrayList<>();
            List<List<Object>> stack = new ArrayList<>();
            stack.add(top);
            int i = 0;
            while (true) {
                List<Object> cur = stack.get(stack.size() - 1);
                if (i >= text.length()) {
                    return top;
                }
                char c = text.charAt(i);
                if (c == ' ') {
                    i++;
                } else if (c == '(') {
                    List<Object> sub = new ArrayList<>();
                    cur.add(sub);
                    stack.add(sub);
                    i++;
                } else if (c == ')') {
                    if (stack.size() > 1) {
                        stack.remove(stack.size() - 1);
                    }
                    i++;
                } else if (c == '"') {
                    StringBuilder s = new StringBuilder();
                    i++;
                    while (i < text.length() && text.charAt(i) != '"') {
                        if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                            i++;
                        }
                        s.append(text.charAt(i++));
                    }
                    i++;
                    cur.add(s.toString());
                } else if (c == '{' && text.endsWith("}")) {
                    String size = text.substring(i + 1, text.length() - 1);
                    boolean plus = size.endsWith("+");
                    int n = Integer.parseInt(plus ? size.substring(0, size.length() - 1) : size);
                    if (!plus) {
                        line("+ Ready for literal data");
                    }
                    byte[] data = new byte[n];
                    int got = 0;
                    while (got < n) {
                        int r = mIn.read(data, got, n - got);
                        if (r < 0) {
                            return null;
                        }
                        got += r;
                    }
                    cur.add(data);
                    text = readLine();
                    if (text == null) {
                        return null;
                    }
                    i = 0;
                } else {
                    int start = i;
                    int depth = 0;
                    while (i < text.length()) {
                        char d = text.charAt(i);
                        if (d == '[') {
                            depth++;
                        } else if (d == ']') {
                            depth--;
                        } else if (depth == 0 && (d == ' ' || d == '(' || d == ')')) {
                            break;
                        }
                        i++;
                    }
                    cur.add(text.substring(start, i));
                }
            }
        }
    }

    private static String str(List<Object> a, int i) {
        Object o = a.get(i);
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : (String) o;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String nstring(String s) {
        return s == null ? "NIL" : quote(s);
    }

    private static int indexOf(byte[] data, byte[] what) {
        outer:
        for (int i = 0; i + what.length <= data.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] slice(byte[] data, int from, int to) {
        byte[] out = new byte[Math.max(0, to - from)];
        System.arraycopy(data, from, out, 0, out.length);
        return out;
    }
}
