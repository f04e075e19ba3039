package ru.galnevik.pnstools.lite.vpn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.galnevik.pnstools.lite.AppUpdater$$ExternalSyntheticLambda5;
import ru.galnevik.pnstools.lite.core.MiniJson;
import ru.galnevik.pnstools.lite.update.Updates$Release;
import ru.galnevik.pnstools.lite.update.Updates$UpdateException;

/** Разбор и сборка IP-пакетов, шестнадцатеричный вид байтов и обмен с сервером обновлений. */
public abstract class Packets {

    public static String hexOf(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    // --- Updates ---

    /** Where the release description lies; tests point it at the stand-in. */
    public static String UPDATES = "https://updates.example/apps/android/latest.json";

    /** Fetches the description of the latest release; the installed version goes along as a query. */
    public static Updates$Release check(String version, String userAgent) throws Updates$UpdateException {
        int status;
        String body;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(UPDATES + "?version="
                    + URLEncoder.encode(version, "UTF-8")).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", userAgent);
            status = connection.getResponseCode();
            if (status != 200) {
                connection.disconnect();
                throw new Updates$UpdateException("сервер обновлений ответил ошибкой " + status);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            }
            connection.disconnect();
            body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            if (connection != null) connection.disconnect();
            throw new Updates$UpdateException("нет связи с сервером обновлений: " + e.getClass().getSimpleName());
        }
        // version, code, url, size and sha256 are required; cert, minSdk and notes may be absent.
        try {
            Map<?, ?> m = (Map<?, ?>) MiniJson.parse(body);
            Object name = m.get("version"), code = m.get("code"), url = m.get("url"), size = m.get("size"),
                    sha256 = m.get("sha256"), cert = m.get("cert"), minSdk = m.get("minSdk"), notes = m.get("notes");
            if (!(name instanceof String) || !(code instanceof Long) || !(url instanceof String)
                    || !(size instanceof Long) || !(sha256 instanceof String))
                throw new IllegalArgumentException("missing field");
            ArrayList<String> lines = new ArrayList<>();
            if (notes instanceof List) for (Object n : (List<?>) notes) lines.add(String.valueOf(n));
            return new Updates$Release((String) name, (Long) code, (String) url, (Long) size, (String) sha256,
                    cert instanceof String ? (String) cert : null,
                    minSdk instanceof Long ? ((Long) minSdk).intValue() : 0, lines);
        } catch (RuntimeException e) {
            throw new Updates$UpdateException("сервер обновлений прислал непонятный ответ");
        }
    }

    /** Fetches the release into file; a size or SHA-256 other than the release's deletes it. */
    public static void download(Updates$Release release, File file, String userAgent,
            AppUpdater$$ExternalSyntheticLambda5 progress) throws Updates$UpdateException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(release.url).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", userAgent);
            int status = connection.getResponseCode();
            if (status != 200) throw new Updates$UpdateException("сервер обновлений ответил ошибкой " + status);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    done += n;
                    // More bytes than announced already fail the size test below.
                    if (done > release.size) break;
                    progress.on(done, release.size);
                }
            }
            if (done != release.size)
                throw new Updates$UpdateException("файл обновления не того размера: " + done + " байт вместо " + release.size);
            if (!hexOf(digest.digest()).equalsIgnoreCase(release.sha256))
                throw new Updates$UpdateException("файл обновления повреждён: SHA-256 не совпал");
        } catch (Updates$UpdateException e) {
            file.delete();
            throw e;
        } catch (IOException | NoSuchAlgorithmException e) {
            file.delete();
            throw new Updates$UpdateException("обновление не скачалось: " + e.getClass().getSimpleName());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // --- IPv4, TCP and UDP packets ---

    /** TCP flags. */
    public static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;
    /** Data per TCP segment: the tunnel's MTU 1500 less 20 bytes of IP and 20 of TCP header. */
    public static final int MSS = 1460;

    public static int u16(byte[] b, int off) {
        return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

    /** Unsigned, as TCP sequence numbers are. */
    public static long u32(byte[] b, int off) {
        return MiniJson.u32(b, off) & 0xffffffffL;
    }

    static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void put32(byte[] b, int off, long v) {
        put16(b, off, (int) (v >> 16));
        put16(b, off + 2, (int) v);
    }

    /** One's-complement sum of big-endian 16-bit words (an odd last byte padded with zero), folded to 16 bits. */
    public static int sum(byte[] b, int off, int len, int sum) {
        for (int k = 0; k + 1 < len; k += 2) sum += u16(b, off + k);
        if ((len & 1) != 0) sum += (b[off + len - 1] & 0xff) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >>> 16);
        return sum;
    }

    /**
     * An IPv4 packet from src:srcPort to dst:dstPort carrying one TCP segment with both checksums.
     * A SYN carries the MSS option, so the other side sends segments that fit the tunnel.
     */
    public static byte[] tcp(byte[] src, int srcPort, byte[] dst, int dstPort, long seq, long ack, int flags,
            int window, byte[] data, int off, int len) {
        int header = (flags & SYN) != 0 ? 24 : 20;
        byte[] p = ip(6, src, dst, header + len);
        put16(p, 20, srcPort);
        put16(p, 22, dstPort);
        put32(p, 24, seq);
        put32(p, 28, ack);
        p[32] = (byte) (header / 4 << 4);
        p[33] = (byte) flags;
        put16(p, 34, window);
        if (header == 24) {
            p[40] = 2;
            p[41] = 4;
            put16(p, 42, MSS);
        }
        if (len > 0) System.arraycopy(data, off, p, 20 + header, len);
        put16(p, 36, ~transportSum(p) & 0xffff);
        return p;
    }

    /** An IPv4 packet from src:srcPort to dst:dstPort carrying one UDP datagram, checksums included. */
    public static byte[] udp(byte[] src, int srcPort, byte[] dst, int dstPort, byte[] data, int off, int len) {
        byte[] p = ip(17, src, dst, 8 + len);
        put16(p, 20, srcPort);
        put16(p, 22, dstPort);
        put16(p, 24, 8 + len);
        System.arraycopy(data, off, p, 28, len);
        int sum = ~transportSum(p) & 0xffff;
        // In UDP a zero checksum means "none", so a computed zero is sent as its complement.
        put16(p, 26, sum == 0 ? 0xffff : sum);
        return p;
    }

    /** A 20-byte IPv4 header (no options, "don't fragment", TTL 64) with its checksum, and room for the rest. */
    static byte[] ip(int protocol, byte[] src, byte[] dst, int payload) {
        byte[] p = new byte[20 + payload];
        p[0] = 0x45;
        put16(p, 2, p.length);
        p[6] = 0x40;
        p[8] = 64;
        p[9] = (byte) protocol;
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(dst, 0, p, 16, 4);
        put16(p, 10, ~sum(p, 0, 20, 0) & 0xffff);
        return p;
    }

    /** The sum of the pseudo-header (addresses, protocol, length) and the segment after a 20-byte IP header. */
    static int transportSum(byte[] p) {
        return sum(p, 20, p.length - 20, sum(p, 12, 8, (p[9] & 0xff) + p.length - 20));
    }
}
