package ru.galnevik.pnstools.lite.vpn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import ru.galnevik.pnstools.lite.AppUpdater$$ExternalSyntheticLambda5;
import ru.galnevik.pnstools.lite.Diag;
import ru.galnevik.pnstools.lite.core.GameDecoder;

/** Ретранслятор TCP и UDP из TUN-интерфейса в настоящие сокеты. */
public final class Relay {
    /** Writes one packet into the tunnel. */
    public interface Tunnel {
        void write(byte[] packet, int offset, int length) throws IOException;
    }

    /** Keeps a socket out of the tunnel. */
    public interface Protector {
        boolean protect(Socket socket);
    }

    /** Порт игрового сервера: байты этих соединений идут и в декодер. */
    static final int GAME_PORT = 8013;
    /** The window offered to the app: what it sends is written to the socket at once. */
    static final int WINDOW = 65535;
    /** Sequence numbers count modulo 2^32. */
    static final long SEQ_MASK = 0xffffffffL;

    public final Tunnel out;
    public final AppUpdater$$ExternalSyntheticLambda5 sink;
    public final Protector protect;
    public volatile Consumer<String> debug;
    /** Open TCP connections by "app address:port>destination address:port". */
    public final Map<String, Conn> tcp = new ConcurrentHashMap<>();
    /** Open UDP flows, keyed the same way. */
    public final Map<String, DatagramSocket> udp = new ConcurrentHashMap<>();
    public volatile boolean stopped;

    public Relay(Tunnel out, AppUpdater$$ExternalSyntheticLambda5 sink, Protector protect) {
        this.out = out;
        this.sink = sink;
        this.protect = protect;
    }

    /** One IP packet the app sent into the tunnel. IPv6, fragments and protocols other than TCP and UDP are dropped. */
    public void onPacket(byte[] packet, int length) {
        if (stopped || length < 20 || (packet[0] & 0xf0) != 0x40) return;
        int ip = (packet[0] & 15) * 4;
        int end = Math.min(Packets.u16(packet, 2), length);
        // The offset and the "more fragments" flag; the tunnel's MTU keeps the app's packets whole.
        if ((Packets.u16(packet, 6) & 0x3fff) != 0 || end < ip + 8) return;
        byte[] src = Arrays.copyOfRange(packet, 12, 16), dst = Arrays.copyOfRange(packet, 16, 20);
        int protocol = packet[9] & 0xff;
        if (protocol == 6 && end >= ip + 20) segment(packet, ip, end, src, dst);
        else if (protocol == 17) datagram(packet, ip, end, src, dst);
    }

    public void stop() {
        stopped = true;
        for (Conn c : tcp.values()) c.close();
        for (DatagramSocket s : udp.values()) s.close();
        tcp.clear();
        udp.clear();
    }

    static String key(byte[] src, int srcPort, byte[] dst, int dstPort) {
        return GameDecoder.ip4(src, 0) + ":" + srcPort + ">" + GameDecoder.ip4(dst, 0) + ":" + dstPort;
    }

    /** Several threads write packets; the tunnel takes them one at a time. */
    synchronized void write(byte[] packet) {
        try {
            out.write(packet, 0, packet.length);
        } catch (IOException e) {
            log("запись в VPN: " + e.getMessage());
        }
    }

    void log(String text) {
        Consumer<String> d = debug;
        if (d != null) d.accept(text);
    }

    /** The game's bytes to the decoder; a decoder error must not break the game's connection. */
    void feed(String flow, boolean inbound, byte[] data, int length) {
        try {
            sink.onData(flow, inbound, data, length);
        } catch (RuntimeException e) {
            Diag.log("VPN: ошибка декодера: " + e);
            log("декодер: " + e);
        }
    }

    // --- TCP ---

    void segment(byte[] p, int ip, int end, byte[] src, byte[] dst) {
        int t = ip, srcPort = Packets.u16(p, t), dstPort = Packets.u16(p, t + 2);
        long seq = Packets.u32(p, t + 4), ack = Packets.u32(p, t + 8);
        int flags = p[t + 13] & 0x3f, window = Packets.u16(p, t + 14);
        int data = t + ((p[t + 12] & 0xff) >> 4) * 4, len = end - data;
        if (len < 0) return;
        String key = key(src, srcPort, dst, dstPort);
        Conn c = tcp.get(key);
        if (c == null) {
            if ((flags & (Packets.SYN | Packets.ACK | Packets.RST)) == Packets.SYN) {
                open(key, src, srcPort, dst, dstPort, seq, window);
            } else if ((flags & Packets.RST) == 0 && (len > 0 || (flags & Packets.FIN) != 0)) {
                // Нет такого соединения: как TCP, отвечаем сбросом.
                boolean acks = (flags & Packets.ACK) != 0;
                long to = (seq + len + ((flags & Packets.FIN) != 0 ? 1 : 0)) & SEQ_MASK;
                write(Packets.tcp(dst, dstPort, src, srcPort, acks ? ack : 0, to,
                    acks ? Packets.RST : Packets.RST | Packets.ACK, 0, null, 0, 0));
            }
            return;
        }
        c.fromApp(p, seq, ack, flags, window, data, len);
    }

    void open(String key, byte[] src, int srcPort, byte[] dst, int dstPort, long seq, int window) {
        SocketChannel channel;
        try {
            channel = SocketChannel.open();
        } catch (IOException e) {
            log(key + ": " + e.getMessage());
            return;
        }
        Conn c = new Conn(key, src, srcPort, dst, dstPort, channel, seq, window);
        if (!protect.protect(channel.socket())) {
            log(key + ": protect не удался");
            c.reset();
            return;
        }
        tcp.put(key, c);
        // A packet read while a restart stopped this relay opens nothing that stays.
        if (stopped) {
            c.close();
            return;
        }
        Thread thread = new Thread(c, "vpn-tcp " + key);
        thread.setDaemon(true);
        thread.start();
    }

    /** One TCP connection of the app: its socket, and the sequence numbers of both sides. */
    final class Conn implements Runnable {
        final String key;
        final byte[] app, remote;
        final int appPort, remotePort;
        final SocketChannel channel;
        final boolean game;
        /** The app's next sequence number: what the relay acknowledges. */
        long appNext;
        /** The relay's initial and next sequence numbers, and how far the app has acknowledged them. */
        final long iss;
        long next, acked;
        /** The app's receive window: no more unacknowledged bytes than this are sent. */
        int window;
        boolean finIn, finOut, closed;

        Conn(String key, byte[] app, int appPort, byte[] remote, int remotePort, SocketChannel channel,
                long seq, int window) {
            this.key = key;
            this.app = app;
            this.appPort = appPort;
            this.remote = remote;
            this.remotePort = remotePort;
            this.channel = channel;
            this.game = remotePort == GAME_PORT;
            this.appNext = (seq + 1) & SEQ_MASK;
            this.iss = this.next = this.acked = ThreadLocalRandom.current().nextInt() & SEQ_MASK;
            this.window = window;
        }

        /** A packet to the app; the caller holds this connection's lock. */
        void send(int flags, byte[] data, int len) {
            write(Packets.tcp(remote, remotePort, app, appPort, next, appNext, flags, WINDOW, data, 0, len));
        }

        /** Connects, answers the SYN, then carries the server's bytes to the app until either side closes. */
        @Override public void run() {
            try {
                channel.socket().connect(new InetSocketAddress(InetAddress.getByAddress(remote), remotePort), 10_000);
            } catch (IOException e) {
                log(key + ": не соединился: " + e.getMessage());
                reset();
                return;
            }
            synchronized (this) {
                if (closed) return;
                send(Packets.SYN | Packets.ACK, null, 0);
                next = (next + 1) & SEQ_MASK;
            }
            log(key + ": открыто");
            byte[] buf = new byte[Packets.MSS];
            try {
                for (int n; (n = channel.read(ByteBuffer.wrap(buf))) >= 0; ) {
                    synchronized (this) {
                        while (!closed && ((next - acked) & SEQ_MASK) + n > window) wait();
                        if (closed) return;
                        send(Packets.ACK | Packets.PSH, buf, n);
                        next = (next + n) & SEQ_MASK;
                    }
                    if (game) feed(key, true, buf, n);
                }
                synchronized (this) {
                    if (closed) return;
                    send(Packets.FIN | Packets.ACK, null, 0);
                    next = (next + 1) & SEQ_MASK;
                    finOut = true;
                    if (finIn) close();
                }
            } catch (IOException | InterruptedException e) {
                log(key + ": " + e);
                reset();
            }
        }

        /** A segment of this connection from the app. */
        void fromApp(byte[] p, long seq, long ack, int flags, int window, int data, int len) {
            boolean fin = (flags & Packets.FIN) != 0;
            synchronized (this) {
                if (closed) return;
                if ((flags & Packets.RST) != 0) {
                    log(key + ": сброс от приложения");
                    close();
                    return;
                }
                if ((flags & Packets.ACK) == 0) return;
                // An acknowledgement within what was sent moves the window; an older one is ignored.
                if (((ack - acked) & SEQ_MASK) <= ((next - acked) & SEQ_MASK)) {
                    acked = ack;
                    this.window = window;
                    notifyAll();
                }
                // Data only after the app has acknowledged the SYN-ACK.
                if (acked == iss) return;
                int ahead = (int) (seq - appNext);
                if (ahead > 0) {
                    // A hole before this segment: the app resends from appNext.
                    send(Packets.ACK, null, 0);
                    return;
                }
                if (-ahead >= len + (fin ? 1 : 0)) {
                    // Already taken: acknowledge again if it was a retransmission.
                    if (len > 0 || fin) send(Packets.ACK, null, 0);
                    return;
                }
                data -= ahead;
                len += ahead;
                if (finIn) len = 0;
                appNext = (appNext + len + (fin && !finIn ? 1 : 0)) & SEQ_MASK;
                if (len > 0 || fin) send(Packets.ACK, null, 0);
            }
            // The decoder sees a request before the server can answer it.
            if (len > 0 && game) feed(key, false, Arrays.copyOfRange(p, data, data + len), len);
            try {
                if (len > 0) {
                    ByteBuffer bytes = ByteBuffer.wrap(p, data, len);
                    while (bytes.hasRemaining()) channel.write(bytes);
                }
                if (fin) {
                    synchronized (this) {
                        if (finIn || closed) return;
                        finIn = true;
                        channel.shutdownOutput();
                        if (finOut) close();
                    }
                }
            } catch (IOException e) {
                log(key + ": " + e);
                reset();
            }
        }

        /** Resets the app's side and closes the socket. */
        synchronized void reset() {
            if (closed) return;
            send(Packets.RST | Packets.ACK, null, 0);
            close();
        }

        synchronized void close() {
            if (closed) return;
            closed = true;
            notifyAll();
            tcp.remove(key, this);
            try {
                channel.close();
            } catch (IOException ignored) {
            }
            log(key + ": закрыто");
        }
    }

    // --- UDP ---

    /** How long a UDP flow waits for an answer before its socket is closed. */
    static final int UDP_IDLE_MS = 30_000;

    /**
     * Each flow goes out through its own socket. Protector takes only TCP sockets; the tunnel carries
     * only the game's traffic, so the relay's own datagrams leave outside it anyway.
     */
    void datagram(byte[] p, int ip, int end, byte[] src, byte[] dst) {
        int srcPort = Packets.u16(p, ip), dstPort = Packets.u16(p, ip + 2);
        int len = Math.min(Packets.u16(p, ip + 4), end - ip) - 8;
        if (len < 0) return;
        String key = key(src, srcPort, dst, dstPort);
        DatagramSocket socket = udp.get(key);
        try {
            if (socket == null) {
                socket = new DatagramSocket();
                socket.connect(InetAddress.getByAddress(dst), dstPort);
                socket.setSoTimeout(UDP_IDLE_MS);
                udp.put(key, socket);
                if (stopped) throw new IOException("ретранслятор остановлен");
                DatagramSocket flow = socket;
                Thread thread = new Thread(() -> answers(key, flow, src, srcPort, dst, dstPort), "vpn-udp " + key);
                thread.setDaemon(true);
                thread.start();
            }
            socket.send(new DatagramPacket(p, ip + 8, len));
        } catch (IOException e) {
            log(key + ": " + e);
            if (socket != null) {
                udp.remove(key, socket);
                socket.close();
            }
        }
    }

    /** Answers of one UDP flow back to the app, until the flow is idle, unreachable or closed. */
    void answers(String key, DatagramSocket socket, byte[] app, int appPort, byte[] remote, int remotePort) {
        byte[] buf = new byte[65507];
        try {
            while (true) {
                DatagramPacket d = new DatagramPacket(buf, buf.length);
                socket.receive(d);
                write(Packets.udp(remote, remotePort, app, appPort, buf, 0, d.getLength()));
            }
        } catch (IOException e) {
            // тишина, недоступный адрес или закрытие
        } finally {
            udp.remove(key, socket);
            socket.close();
        }
    }
}
