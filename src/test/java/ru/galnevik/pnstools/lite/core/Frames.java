package ru.galnevik.pnstools.lite.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Test helper: builds the game's frames (MiniJson.MAGIC, size, seq, payload = command word + body,
 * big-endian) and the IPv4/TCP packets that carry them between the game (127.0.0.1:40000) and
 * its server (127.0.0.2:8013).
 */
public final class Frames {
    public static final String GAME = "127.0.0.1", SERVER = "127.0.0.2";
    public static final int GAME_PORT = 40000, SERVER_PORT = 8013;

    private Frames() {}

    /** A frame: magic, size (= 12 + payload), a zero word, seq, a zero word, cmd, body. */
    public static byte[] frame(long seq, long cmd, byte[] body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(MiniJson.MAGIC, 0, 4);
        u32(o, 12 + 4 + body.length);
        u32(o, 0);
        u32(o, seq);
        u32(o, 0);
        u32(o, cmd);
        o.write(body, 0, body.length);
        return o.toByteArray();
    }

    /** A frame whose body is the JSON text; JSON quotes may be written as ' for brevity. */
    public static byte[] frame(long seq, long cmd, String json) {
        return frame(seq, cmd, utf8(json));
    }

    public static byte[] utf8(String json) {
        return json.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] gzip(byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(o)) { z.write(data); } catch (IOException e) { throw new AssertionError(e); }
        return o.toByteArray();
    }

    /** zlib stream (78 9c). */
    public static byte[] zlib(byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(o)) { z.write(data); } catch (IOException e) { throw new AssertionError(e); }
        return o.toByteArray();
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    public static byte[] slice(byte[] b, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(b, from, r, 0, r.length);
        return r;
    }

    /** IPv4 + TCP (20-byte headers, ACK|PSH, or SYN) packet carrying data. */
    public static byte[] ip(String src, int sport, String dst, int dport, long tcpSeq, boolean syn, byte[] data) {
        int len = 40 + data.length;
        byte[] p = new byte[len];
        p[0] = 0x45; p[2] = (byte) (len >> 8); p[3] = (byte) len; p[8] = 64; p[9] = 6;
        String[] s = src.split("\\."), d = dst.split("\\.");
        for (int k = 0; k < 4; k++) { p[12 + k] = (byte) Integer.parseInt(s[k]); p[16 + k] = (byte) Integer.parseInt(d[k]); }
        p[20] = (byte) (sport >> 8); p[21] = (byte) sport; p[22] = (byte) (dport >> 8); p[23] = (byte) dport;
        for (int k = 0; k < 4; k++) p[24 + k] = (byte) (tcpSeq >> (24 - 8 * k));
        p[32] = 0x50; p[33] = (byte) (syn ? 0x02 : 0x18);
        System.arraycopy(data, 0, p, 40, data.length);
        return p;
    }

    /** A packet from the game to its server. */
    public static byte[] up(long tcpSeq, byte[] data) {
        return ip(GAME, GAME_PORT, SERVER, SERVER_PORT, tcpSeq, false, data);
    }

    /** A packet from the server to the game. */
    public static byte[] down(long tcpSeq, byte[] data) {
        return ip(SERVER, SERVER_PORT, GAME, GAME_PORT, tcpSeq, false, data);
    }

    private static void u32(ByteArrayOutputStream o, long v) {
        for (int k = 24; k >= 0; k -= 8) o.write((int) (v >> k) & 0xff);
    }
}
