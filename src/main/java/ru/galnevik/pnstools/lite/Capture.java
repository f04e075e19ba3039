package ru.galnevik.pnstools.lite;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import ru.galnevik.pnstools.lite.core.GameDecoder;
import ru.galnevik.pnstools.lite.core.GameDecoder$Stats;

/** Захват трафика игры: внешний PCAPdroid или встроенный VPN, общий декодер и его счётчики. */
public abstract class Capture {

    /** Куда PCAPdroid отправляет пакеты: UDP-коллектор на loopback. */
    public static final String COLLECTOR = "127.0.0.1";
    public static final int COLLECTOR_PORT = 5123;

    /**
     * True only when the external capture app's package is present; any other lookup error is not
     * caught here.
     */
    public static boolean installed(Context context) {
        try {
            context.getPackageManager().getPackageInfo(REMOTE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Источник захвата: {@code vpn} или {@code pcapdroid}. */
    public static String capture(SharedPreferences prefs) {
        // A missing key or any value other than "pcapdroid" falls back to the built-in VPN.
        return "pcapdroid".equals(prefs.getString("capture", null)) ? "pcapdroid" : "vpn";
    }

    /** Команда захвата PCAPdroid: UDP exporter, фильтр на игру. */
    public static Intent start() {
        Intent intent = control("start");
        intent.putExtra("pcap_dump_mode", "udp_exporter");
        intent.putExtra("collector_ip_address", COLLECTOR);
        intent.putExtra("collector_port", COLLECTOR_PORT);
        // Only the game's traffic is exported, the same filter the VPN applies through PACKAGE.
        intent.putExtra("app_filter", PACKAGE);
        intent.putExtra("pcapng_format", false);
        return intent;
    }

    /** UDP-коллектор экспорта PCAPdroid; null, пока закрыт. */
    public static volatile DatagramSocket collector;

    /**
     * Sends {@link #start()} to PCAPdroid and opens the collector. False when PCAPdroid is missing;
     * the collector opens anyway, since PCAPdroid can be started by hand.
     */
    public static boolean startPcap(Context context) {
        boolean sent = true;
        try {
            context.startActivity(start().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            sent = false;
        }
        Context app = context.getApplicationContext();
        synchronized (Capture.class) {
            if (collector != null) return sent;
            try {
                DatagramSocket socket = new DatagramSocket(COLLECTOR_PORT, InetAddress.getByName(COLLECTOR));
                collector = socket;
                new Thread(() -> collect(app, socket), "pcap-collector").start();
            } catch (IOException e) {
                Diag.log("PCAPdroid: коллектор не открыт: " + e);
            }
        }
        return sent;
    }

    /** Останавливает захват PCAPdroid (если он есть) и закрывает коллектор. */
    public static void stopPcap(Context context) {
        try {
            context.startActivity(control("stop").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
        }
        DatagramSocket socket = collector;
        collector = null;
        if (socket != null) socket.close();
    }

    /**
     * PCAPdroid's UDP export: the 24-byte PCAP file header once as its own datagram, then one
     * record per datagram, a 16-byte record header and one packet. Records count only after a
     * header of raw IP (link type 101, or DLT_RAW 12/14), read in the byte order of its magic.
     */
    static void collect(Context app, DatagramSocket socket) {
        byte[] buf = new byte[65536];
        DatagramPacket datagram = new DatagramPacket(buf, buf.length);
        boolean raw = false;
        while (true) {
            try {
                datagram.setLength(buf.length);
                socket.receive(datagram);
            } catch (IOException e) {
                return;                                   // closed by stopPcap
            }
            int n = datagram.getLength();
            ByteBuffer b = ByteBuffer.wrap(buf, 0, n);
            if (n >= 24 && (b.getInt(0) == 0xa1b2c3d4 || b.order(ByteOrder.LITTLE_ENDIAN).getInt(0) == 0xa1b2c3d4)) {
                int link = b.getInt(20);
                raw = link == 101 || link == 12 || link == 14;
            } else if (raw && n > 16) {
                try {
                    feedIp(app, buf, 16, n - 16);
                } catch (RuntimeException e) {
                    Diag.log("PCAPdroid: ошибка пакета: " + e);
                }
            }
        }
    }

    /** Общий декодер игровых кадров, создаётся при первом обращении. */
    public static GameDecoder decoder;

    public static volatile long packets;
    public static volatile long frames;
    public static volatile String states = "пока нет";
    public static volatile long gaps;
    public static volatile long lastPacketMs;
    public static volatile long flowStartMs;
    public static volatile AppUpdater$$ExternalSyntheticLambda5 listener;

    /**
     * Built once and reused. An unreadable shapes asset still yields a decoder, with null shapes.
     * Later calls return the same instance whatever context they pass.
     */
    public static GameDecoder decoder(Context context) {
        if (decoder == null) {
            boolean debuggable = CaptureVpnService.debuggable(context);
            String shapes;
            try (InputStream in = context.getAssets().open("blockudoku_shapes.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // read returns -1 at end of stream, so the loop stops on any non-positive count.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                shapes = out.toString(StandardCharsets.UTF_8.name());
            } catch (IOException e) {
                shapes = null;
            }
            // Декодер получает признак отладочной сборки и описание фигур (или null).
            decoder = new GameDecoder(new Capture$$ExternalSyntheticLambda0(debuggable), shapes);
        }
        return decoder;
    }

    /** Передаёт IP-пакет декодеру и обновляет счётчики. */
    public static synchronized void feedIp(Context context, byte[] packet, int offset, int length) {
        GameDecoder decoder = decoder(context);
        decoder.feedIp(packet, offset, length, System.currentTimeMillis());
        stats(decoder);
    }

    /**
     * Copies the decoder counters into volatile fields so other threads can read them without
     * taking the feedIp lock.
     */
    public static void stats(GameDecoder decoder) {
        GameDecoder$Stats stats = decoder.stats;
        packets = stats.packets;
        frames = stats.frames;
        StringBuilder states = new StringBuilder();
        for (Map.Entry<String, Long> state : stats.byGame.entrySet()) {
            String title = GameDecoder.title(state.getKey());
            // Games without a title are left out of the summary.
            if (title == null) continue;
            states.append(states.length() > 0 ? " · " : "").append(title).append(' ')
                .append(state.getValue());
        }
        // If no titled game is seen yet, the previous summary stays, initially "пока нет", rather
        // than being blanked.
        if (states.length() > 0) Capture.states = states.toString();
        gaps = stats.gaps;
        lastPacketMs = stats.lastPacketMs;
        flowStartMs = stats.flowStartMs;
    }

    /** Режим подсказки; неизвестное значение считается {@code full}. */
    public static String mode(SharedPreferences prefs) {
        // For example, a stored "board" is returned as is, and a stored "grid" gives "full".
        String mode = prefs.getString("mode", "full");
        for (String known : MODES)
            if (known.equals(mode)) return mode;
        return "full";
    }

    public static int width(SharedPreferences prefs) {
        // Clamped to 140..360 dp with a default of 220. A stored 400 gives 360, and 100 gives 140.
        return Math.max(140, Math.min(360, prefs.getInt("width_dp", 220)));
    }

    /**
     * Order must match MODE_NAMES: index i of one labels index i of the other.
     */
    public static final String[] MODES = {
        "full", "board", "text"
    };
    public static final String[] MODE_NAMES = {
        "Подсказка, поле и следующий ряд", "Подсказка и поле", "Только подсказка"
    };

    private static final String REMOTE = "com.emanuelef.remote_capture";
    private static final String ACTIVITY = REMOTE + ".activities.CaptureCtrl";
    /** Пакет игры: фильтр и на PCAPdroid, и в собственном перехвате. */
    static final String PACKAGE = "com.global.ztmslg";

    /**
     * An explicit component, so only that activity receives the command. Starting it throws
     * ActivityNotFoundException when the app is absent.
     */
    public static Intent control(String action) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(REMOTE, ACTIVITY);
        intent.putExtra("action", action);
        return intent;
    }
}
