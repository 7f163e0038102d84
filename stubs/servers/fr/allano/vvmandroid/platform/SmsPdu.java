/*
 * Part of the voicemail platform stand-in: builds the SMS-DELIVER PDUs (GSM 03.40) that the phone
 * network hands to the phone, for text SMS in the GSM 7-bit default alphabet and for 8-bit data SMS
 * sent to an application port (concatenated when longer than one SMS).
 */
package fr.allano.vvmandroid.platform;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public final class SmsPdu {

    /** GSM 03.38 default alphabet: the index of a character is its septet. */
    private static final String GSM7 = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    /** Extension table characters (sent after the escape septet 0x1B) and their septets. */
    private static final String GSM7_EXT = "\f^{}\\[~]|\u20ac";
    private static final int[] GSM7_EXT_CODES = { 0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65 };

    private static int sReference;

    private SmsPdu() {
    }

    /** A text SMS from that number, in the 7-bit default alphabet (at most 160 septets). */
    public static byte[][] text(String from, String text) {
        byte[] septets = toSeptets(text);
        if (septets.length > 160) {
            throw new IllegalArgumentException("Text longer than one SMS: " + text);
        }
        return new byte[][] { deliver(from, 0x00, null, pack(septets), septets.length) };
    }

    /** An 8-bit data SMS from that number to that application port, in as many parts as needed. */
    public static byte[][] data(String from, int port, byte[] data) {
        int single = 140 - 7;
        if (data.length <= single) {
            return new byte[][] { deliver(from, 0x04, portHeader(port, null, 0, 0), data, -1) };
        }
        int per = 140 - 12;
        int parts = (data.length + per - 1) / per;
        int ref = ++sReference & 0xFF;
        List<byte[]> pdus = new ArrayList<>();
        for (int i = 0; i < parts; i++) {
            int from0 = i * per;
            byte[] chunk = new byte[Math.min(per, data.length - from0)];
            System.arraycopy(data, from0, chunk, 0, chunk.length);
            pdus.add(deliver(from, 0x04, portHeader(port, ref, parts, i + 1), chunk, -1));
        }
        return pdus.toArray(new byte[0][]);
    }

    private static byte[] portHeader(int port, Integer ref, int parts, int seq) {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(0x05); // application port addressing, 16-bit ports
        h.write(4);
        h.write(port >> 8);
        h.write(port);
        h.write(port >> 8);
        h.write(port);
        if (ref != null) {
            h.write(0x00); // concatenated short message, 8-bit reference
            h.write(3);
            h.write(ref);
            h.write(parts);
            h.write(seq);
        }
        return h.toByteArray();
    }

    /**
     * One SMS-DELIVER. For 7-bit user data, septetCount is the number of septets in ud (no header
     * is used then); for 8-bit it is -1 and the header, if any, goes before ud.
     */
    private static byte[] deliver(String from, int dcs, byte[] header, byte[] ud, int septetCount) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address in the PDU
        pdu.write(0x04 | (header != null ? 0x40 : 0)); // SMS-DELIVER, no more messages, UDHI
        String digits = from.startsWith("+") ? from.substring(1) : from;
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        byte[] bcd = semiOctets(digits);
        pdu.write(bcd, 0, bcd.length);
        pdu.write(0x00); // protocol identifier
        pdu.write(dcs);
        byte[] ts = timestamp();
        pdu.write(ts, 0, ts.length);
        if (septetCount >= 0) {
            pdu.write(septetCount);
            pdu.write(ud, 0, ud.length);
        } else {
            int hl = header == null ? 0 : header.length + 1;
            pdu.write(hl + ud.length);
            if (header != null) {
                pdu.write(header.length);
                pdu.write(header, 0, header.length);
            }
            pdu.write(ud, 0, ud.length);
        }
        return pdu.toByteArray();
    }

    private static byte[] semiOctets(String digits) {
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        byte[] out = new byte[d.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int lo = Character.digit(d.charAt(2 * i), 16);
            int hi = Character.digit(d.charAt(2 * i + 1), 16);
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private static byte[] timestamp() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] v = { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0 };
        byte[] out = new byte[7];
        for (int i = 0; i < 7; i++) {
            out[i] = (byte) (((v[i] % 10) << 4) | (v[i] / 10));
        }
        return out;
    }

    private static byte[] toSeptets(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char ch : text.toCharArray()) {
            int i = GSM7.indexOf(ch);
            if (i >= 0 && ch != '\u001b') {
                out.write(i);
                continue;
            }
            int e = GSM7_EXT.indexOf(ch);
            if (e < 0) {
                throw new IllegalArgumentException("Not in the GSM 7-bit alphabet: " + ch);
            }
            out.write(0x1B);
            out.write(GSM7_EXT_CODES[e]);
        }
        return out.toByteArray();
    }

    private static byte[] pack(byte[] septets) {
        byte[] out = new byte[(septets.length * 7 + 7) / 8];
        for (int i = 0; i < septets.length; i++) {
            int bit = i * 7;
            int v = septets[i] & 0x7F;
            out[bit / 8] |= (byte) (v << (bit % 8));
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (v >> (8 - bit % 8));
            }
        }
        return out;
    }
}
