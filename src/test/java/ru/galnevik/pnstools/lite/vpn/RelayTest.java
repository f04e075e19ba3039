/*
 * Drives Relay with hand-built IPv4 packets that appear to come from the app at APP, and collects
 * every packet the relay writes into the tun queue, while real loopback sockets act as the
 * servers. The shared fields model the app's side of one TCP connection: send moves seq forward,
 * connect and read move ack, and acked keeps the last acknowledgement the app sent, so connect
 * must come before write or read. Each packet taken from the queue passes through checked. The
 * last test uses a shadow of VpnService.Builder to check the statuses CaptureVpnService reports
 * when establish() gives null and when it is stopped.
 */
package ru.galnevik.pnstools.lite.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galnevik.pnstools.lite.core.Frames.frame;
import static ru.galnevik.pnstools.lite.vpn.Packets.ACK;
import static ru.galnevik.pnstools.lite.vpn.Packets.FIN;
import static ru.galnevik.pnstools.lite.vpn.Packets.PSH;
import static ru.galnevik.pnstools.lite.vpn.Packets.RST;
import static ru.galnevik.pnstools.lite.vpn.Packets.SYN;
import static ru.galnevik.pnstools.lite.vpn.Packets.u16;
import static ru.galnevik.pnstools.lite.vpn.Packets.u32;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import ru.galnevik.pnstools.lite.AppUpdater$$ExternalSyntheticLambda5;
import ru.galnevik.pnstools.lite.Capture;
import ru.galnevik.pnstools.lite.CaptureVpnService;
import ru.galnevik.pnstools.lite.core.GameDecoder;

/** The relay driven with the app's IP packets, talking to servers on loopback; the VPN service's statuses. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    /**
     * APP is the app's source address and LO the loopback address where the servers listen;
     * checked requires every reply to go from LO to APP.
     */
    static final byte[] APP = {10, (byte) 215, (byte) 173, 1}, LO = {127, 0, 0, 1};
    /**
     * Masks sequence arithmetic to 32 bits, so (0xffffffff + 2) & M wraps to 1.
     */
    static final long M = 0xffffffffL;
    final LinkedBlockingQueue<byte[]> tun = new LinkedBlockingQueue<>();
    Relay relay;
    // The app's side of one connection: its port, next seq, what it acknowledged, its window.
    int port = 40000, server, window = 65535, stalls;
    /**
     * seq is the app's next sequence number, ack the next byte it expects from the relay, and
     * acked the ack value its last ACK carried; read measures the relay's unacknowledged bytes
     * from acked.
     */
    long seq = 1000, ack, acked;
    /**
     * Stays true once read sees a FIN, so any later read returns at once.
     */
    boolean fin;

    @Before
    public void setUp() {
        Capture.decoder = null;
        CaptureVpnService service = Robolectric.buildService(CaptureVpnService.class).get();
        // The sink copies the given range, so each queued packet is independent of the array the
        // relay passed; the last argument accepts every value.
        relay = new Relay((b, o, l) -> tun.add(Arrays.copyOfRange(b, o, o + l)),
            new AppUpdater$$ExternalSyntheticLambda5(service), s -> true);
    }

    @After
    public void tearDown() {
        relay.stop();
        Capture.decoder = null;
    }

    /** The ones' complement sum, byte by byte (independent of Packets.sum). */
    static int ones(byte[] b, int off, int len, int s) {
        // Bytes at even offsets form the high half of each 16-bit word, so an odd final byte is
        // padded with a zero low byte; carries are then folded back, e.g. 0x1fffe becomes 0xfffe +
        // 1 = 0xffff. A header summed with a correct checksum gives 0xffff.
        for (int i = 0; i < len; i++) s += (b[off + i] & 0xff) << ((i & 1) == 0 ? 8 : 0);
        while (s > 0xffff) s = (s & 0xffff) + (s >> 16);
        return s;
    }

    /** The next packet the relay wrote, with its IP and TCP/UDP checksums verified. */
    byte[] next() throws InterruptedException {
        return checked(tun.poll(5, TimeUnit.SECONDS));
    }

    static byte[] checked(byte[] p) {
        assertNotNull("no packet from the relay", p);
        assertEquals(p.length, u16(p, 2));
        assertEquals("IP checksum", 0xffff, ones(p, 0, 20, 0));
        // Seeds the sum with the pseudo-header: both addresses (8 bytes from offset 12), the
        // protocol byte, and the segment length; this assumes a 20-byte IP header.
        assertEquals("TCP/UDP checksum", 0xffff, ones(p, 20, p.length - 20, ones(p, 12, 8, 0) + (p[9] & 0xff) + p.length - 20));
        assertArrayEquals(APP, Arrays.copyOfRange(p, 16, 20));
        assertArrayEquals(LO, Arrays.copyOfRange(p, 12, 16));
        return p;
    }

    void send(int flags, byte[] data) {
        // The packet is padded into a 2000-byte array, so the relay must use the given length and
        // not the array's size.
        byte[] p = Packets.tcp(APP, port, LO, server, seq, ack, flags, window, data, 0, data.length);
        relay.onPacket(Arrays.copyOf(p, 2000), p.length);
        // SYN and FIN each take one sequence number: a SYN at 1000 leaves seq at 1001, and 5 data
        // bytes then move it to 1006.
        seq = (seq + data.length + ((flags & (SYN | FIN)) != 0 ? 1 : 0)) & M;
        // Only packets with the ACK flag move acked; a bare SYN acknowledges nothing.
        if ((flags & ACK) != 0) acked = ack;
    }

    void connect(int serverPort) throws Exception {
        server = serverPort;
        send(SYN, new byte[0]);
        byte[] p = next();
        // The SYN-ACK's ack field must already count the app's SYN, and its ports are the reverse
        // of the app's.
        assertEquals(SYN | ACK, p[33]);
        assertEquals(seq, u32(p, 28));
        assertEquals(server, u16(p, 20));
        assertEquals(port, u16(p, 22));
        // The relay's SYN takes one number, so the first byte it sends is its initial sequence
        // plus one.
        ack = (u32(p, 24) + 1) & M;
        send(ACK, new byte[0]);
    }

    /** Sends data; the relay acknowledges it. */
    void write(byte[] data) throws Exception {
        send(ACK | PSH, data);
        byte[] p = next();
        // A pure ACK with no data: 20 bytes of IP header plus 20 of TCP, acknowledging every byte
        // just sent.
        assertEquals(ACK, p[33]);
        assertEquals(seq, u32(p, 28));
        assertEquals(40, p.length);
    }

    /** Takes the server's bytes in order, acknowledging whenever the relay waits, until n bytes or a FIN. */
    byte[] read(int n) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        while (got.size() < n && !fin) {
            byte[] p = tun.poll(300, TimeUnit.MILLISECONDS);
            // No packet for 300 ms is taken as the relay waiting for window, and a bare ACK with
            // the current ack reopens it; after 20 such waits the test fails.
            if (p == null) {
                assertTrue("the relay stopped sending", ++stalls < 20);
                send(ACK, new byte[0]);
                continue;
            }
            checked(p);
            // Each segment must start exactly at the next expected byte, so segments must arrive
            // in order with no gap or overlap.
            assertEquals(ack, u32(p, 24));
            assertEquals(seq, u32(p, 28));
            assertTrue(p.length <= 1500);
            got.write(p, 40, p.length - 40);
            fin = (p[33] & FIN) != 0;
            ack = (ack + p.length - 40 + (fin ? 1 : 0)) & M;
            // Bytes past the last acknowledgement must fit the window, with one extra allowed for
            // a FIN: with window 3000 and acked 5001, ack may reach 8001.
            assertTrue("beyond the app's window", ((ack - acked) & M) <= window + (fin ? 1 : 0));
        }
        return got.toByteArray();
    }

    @Test
    public void tcpCarriesBothWaysWithinTheWindowAndCloses() throws Exception {
        // 4000 bytes against a window of 3000 force the relay to wait for at least one ACK, which
        // the stalls check confirms.
        byte[] reply = new byte[4000];
        new Random(1).nextBytes(reply);
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByAddress(LO))) {
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                try (Socket s = ss.accept()) {
                    byte[] got = s.getInputStream().readNBytes(5);
                    s.getOutputStream().write(reply);
                    s.shutdownOutput();
                    // After the app's FIN the server reads -1, so the expected result is
                    // "hello-1".
                    return new String(got) + s.getInputStream().read();
                } catch (Exception e) {
                    return e.toString();
                }
            });
            window = 3000;
            connect(ss.getLocalPort());
            // relay.tcp holds one entry per open connection; it must be empty again once both
            // sides have closed.
            assertEquals(1, relay.tcp.size());
            write("hello".getBytes());
            assertArrayEquals(reply, read(Integer.MAX_VALUE));
            assertTrue(fin);
            assertTrue("the window never held the relay back", stalls > 0);
            send(FIN | ACK, new byte[0]);
            byte[] p = next();
            assertEquals(ACK, p[33]);
            assertEquals(seq, u32(p, 28));
            assertEquals("hello-1", request.get(5, TimeUnit.SECONDS));
            assertTrue(relay.tcp.isEmpty());
        }
        // Now unknown: a RST is dropped, data is answered with a RST at the acknowledged number.
        send(RST, new byte[0]);
        // A RST for an unknown connection gets no answer.
        assertNull(tun.poll(200, TimeUnit.MILLISECONDS));
        send(ACK | PSH, "late".getBytes());
        byte[] p = next();
        assertEquals(RST, p[33]);
        // The RST for stray data carries the app's acknowledged number as its sequence number.
        assertEquals(ack, u32(p, 24));
    }

    @Test
    public void gamePortBytesReachTheDecoderInBothDirections() throws Exception {
        byte[] board = frame(901, 0, "{'content':{'bottles':[{'id':1,'colors':[3,2,2]},{'id':2,'colors':[1,2]},{'id':3,'colors':[]}],'sn':4}}");
        byte[] move = frame(2, 1, "{'id':1,'targetId':2}");
        // No state marker: decoded only as the answer to the move, so only if both directions share a flow name.
        byte[] answer = frame(2, 1, "{'content':{'orgDto':{'id':1,'colors':[3]},'targetDto':{'id':2,'colors':[1,2,2,2]},'result':0,'sn':5}}");
        // Listens on 8013, the server port that Frames uses for the game.
        try (ServerSocket ss = new ServerSocket(8013, 1, InetAddress.getByAddress(LO))) {
            CompletableFuture<byte[]> moved = CompletableFuture.supplyAsync(() -> {
                try (Socket s = ss.accept()) {
                    s.getOutputStream().write(board);
                    byte[] got = s.getInputStream().readNBytes(move.length);
                    s.getOutputStream().write(answer);
                    return got;
                } catch (Exception e) {
                    return new byte[0];
                }
            });
            connect(8013);
            assertArrayEquals(board, read(board.length));
            write(move);
            assertArrayEquals(answer, read(answer.length));
            assertArrayEquals(move, moved.get(5, TimeUnit.SECONDS));
        }
        // The decoder's count can lag behind the relayed bytes, so wait up to five seconds for all
        // three frames.
        long until = System.currentTimeMillis() + 5000;
        while (Capture.frames < 3 && System.currentTimeMillis() < until) Thread.sleep(20);
        synchronized (Capture.class) {
            GameDecoder d = Capture.decoder;
            // Board, move and answer count as three frames, and two of them are counted for flask.
            assertEquals(3, d.stats.frames);
            assertEquals(Long.valueOf(2), d.stats.byGame.get("flask"));
        }
    }

    @Test
    public void udpIsAnsweredAndStopClosesEverySocket() throws Exception {
        try (DatagramSocket dns = new DatagramSocket(0, InetAddress.getByAddress(LO));
             ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByAddress(LO))) {
            CompletableFuture.runAsync(() -> {
                try {
                    DatagramPacket d = new DatagramPacket(new byte[100], 100);
                    dns.receive(d);
                    byte[] a = ("answer:" + new String(d.getData(), 0, d.getLength())).getBytes();
                    dns.send(new DatagramPacket(a, a.length, d.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            // A UDP packet from the app's port 5353 carrying "query"; the reply's payload starts
            // at offset 28, after 20 bytes of IP and 8 of UDP.
            byte[] q = Packets.udp(APP, 5353, LO, dns.getLocalPort(), "query".getBytes(), 0, 5);
            relay.onPacket(q, q.length);
            byte[] p = next();
            assertEquals(17, p[9]);
            assertEquals(dns.getLocalPort(), u16(p, 20));
            assertEquals(5353, u16(p, 22));
            assertEquals("answer:query", new String(p, 28, p.length - 28));
            // Kept so the test can check that stop closed this UDP socket.
            DatagramSocket flow = relay.udp.values().iterator().next();

            connect(ss.getLocalPort());
            try (Socket s = ss.accept()) {
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                // stop must close the relay's socket to the server, so the server reads end of
                // stream.
                relay.stop();
                assertEquals(-1, in.read());
            }
            assertTrue(flow.isClosed());
            assertTrue(relay.tcp.isEmpty() && relay.udp.isEmpty());
            // After stop, even a new SYN gets no answer.
            send(SYN, new byte[0]);
            assertNull(tun.poll(200, TimeUnit.MILLISECONDS));
        }
    }

    /** The phone's VPN builder (Robolectric's cannot parse addresses nor look up apps); without permission establish() gives null. */
    @Implements(VpnService.Builder.class)
    public static class NoPermission {
        /**
         * Each method returns the builder unchanged, so building does not fail on addresses.
         */
        @RealObject VpnService.Builder real;

        @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return real; }

        @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return real; }

        @Implementation protected VpnService.Builder addDnsServer(String address) { return real; }

        @Implementation protected VpnService.Builder addAllowedApplication(String app) throws NameNotFoundException {
            // Throws NameNotFoundException for a package that is not installed, which is why the
            // test installs the game package first.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(app, 0);
            return real;
        }

        /**
         * A null descriptor is what the service gets when the VPN is not permitted.
         */
        @Implementation protected ParcelFileDescriptor establish() { return null; }
    }

    @Test
    @Config(shadows = NoPermission.class)
    public void serviceWithoutVpnPermissionAndStopSetTheirStatuses() {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.global.ztmslg";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        // create() runs before onStartCommand, as it would on a device.
        CaptureVpnService service = Robolectric.buildService(CaptureVpnService.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        assertTrue(CaptureVpnService.status, CaptureVpnService.status.startsWith("нет разрешения на VPN"));
        assertFalse(CaptureVpnService.running);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // As if the tunnel were up: stop ends the relay and says so.
        CaptureVpnService.running = true;
        // Gives the service a live relay so the stop action has something to end, which
        // relay.stopped then confirms.
        service.relay = relay;
        service.onStartCommand(new Intent().setAction("stop"), 0, 2);
        assertEquals("VPN выключен", CaptureVpnService.status);
        assertFalse(CaptureVpnService.running);
        assertTrue(relay.stopped);
        assertNull(service.relay);
    }
}
