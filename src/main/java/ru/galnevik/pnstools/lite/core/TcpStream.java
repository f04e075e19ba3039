package ru.galnevik.pnstools.lite.core;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/** One direction of a TCP connection put back in order. */
public final class TcpStream {
    public static final TcpStream$Out NONE = new TcpStream$Out(new byte[0], false);

    /** Segments that arrived after a hole, by their sequence number. */
    public final TreeMap<Long, byte[]> pending = new TreeMap<>();
    public long next = -1;
    public long pendingBytes;
    public long holeSince = -1;

    /** Signed distance a - b modulo 2^32: diff(5, 0xfffffffe) is 7. */
    public static long diff(long a, long b) {
        return (int) (a - b);
    }

    /** A hole that has waited 3 seconds or more is given up. */
    public boolean stale(long nowMs) {
        return holeSince >= 0 && !pending.isEmpty() && nowMs - holeSince >= 3000;
    }

    /**
     * Gives up the hole before the nearest held segment: returns the bytes held from there on
     * (up to the next hole), and restarts the hole clock if another hole remains.
     */
    public byte[] skipGap(long nowMs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map.Entry<Long, byte[]> first = nearest();
        if (first != null) {
            next = first.getKey();
            drain(out);
        }
        holeSince = pending.isEmpty() ? -1 : nowMs;
        return out.toByteArray();
    }

    /**
     * Moves the held segments that now start at or before next onto out, in order, dropping the
     * bytes already delivered (a retransmitted overlap) and segments wholly before next.
     */
    public void drain(ByteArrayOutputStream out) {
        for (Map.Entry<Long, byte[]> e; (e = nearest()) != null; ) {
            long d = diff(e.getKey(), next);
            if (d > 0) break;                            // the hole is still open
            byte[] data = e.getValue();
            pending.remove(e.getKey());
            pendingBytes -= data.length;
            if (-d < data.length) {
                out.write(data, (int) -d, data.length - (int) -d);
                next = (e.getKey() + data.length) & 0xffffffffL;
            }
        }
    }

    /** The held segment that starts earliest relative to next (keys may wrap past 2^32). */
    private Map.Entry<Long, byte[]> nearest() {
        Map.Entry<Long, byte[]> best = null;
        for (Map.Entry<Long, byte[]> e : pending.entrySet())
            if (best == null || diff(e.getKey(), next) < diff(best.getKey(), next)) best = e;
        return best;
    }
}
