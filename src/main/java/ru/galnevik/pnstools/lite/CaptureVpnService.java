/*
 * Runs a VpnService that sends only the target app's traffic into a TUN interface and hands each
 * packet read from it to a Relay, which gets a writer onto the same descriptor. onStartCommand
 * handles "stop", "restart" and plain starts. start establishes the new interface before tearing
 * down the old one, so a restart swaps tun and relay under the instance lock while the old reader
 * thread runs until its descriptor is closed. The static volatile fields are status and counters
 * read elsewhere; noGameYet compares Capture.packets with the value saved at start. shutdown,
 * onRevoke and onDestroy all go through one teardown that does nothing on a second call.
 */
package ru.galnevik.pnstools.lite;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

import ru.galnevik.pnstools.lite.vpn.Relay;

/** VPN-режим: трафик игры идёт через локальный TUN-интерфейс и ретранслятор. */
public final class CaptureVpnService extends VpnService {
    /**
     * Set only after a successful establish and cleared by shutdown; onStartCommand uses it to
     * choose between a fresh start, a restart or doing nothing.
     */
    public static volatile boolean running;
    /**
     * Last message for the user; fail overwrites it, and start checks its prefix so a specific
     * establish error is not replaced.
     */
    public static volatile String status;
    /** Когда VPN включён и сколько пакетов было к этому моменту: по ним
     *  noGameYet понимает, что игру не перехватили. */
    public static volatile long startedMs;
    public static volatile long packetsAtStart;
    /**
     * Reset to zero by shutdown; Diag.report prints it.
     */
    public static volatile int connections;
    /** Сколько пакетов прочитано из TUN-интерфейса. */
    public static volatile long tunPackets;

    /**
     * Current interface; null before the first successful establish and after shutdown.
     */
    public volatile ParcelFileDescriptor tun;
    /**
     * Reset to the default package on every fresh start and replaced by the "target" extra only in
     * a debuggable build.
     */
    public String target = Capture.PACKAGE;
    public Relay relay;

    /**
     * A failure before establish stops the service only when no interface exists yet, so a failed
     * restart leaves the running tunnel in place.
     */
    public synchronized void start(String target) {
        Builder builder =
            new Builder().setSession("PNS Tools Lite").setMtu(1500).addAddress("10.215.173.1", 32)
                .addRoute("0.0.0.0", 0).setBlocking(true)
                .setConfigureIntent(PendingIntent
                                        .getActivity(this, 0, new Intent(this, MainActivity.class),
                                                    PendingIntent.FLAG_IMMUTABLE));
        try {
            // Перехватывается только игра.
            builder.addAllowedApplication(target);
        } catch (PackageManager.NameNotFoundException gone) {
            fail("игра Puzzles & Survival не установлена (" + target + ")");
            if (tun == null) stopSelf();
            return;
        }
        // DNS — те же, что у телефона; если их нет, публичные.
        int dns = 0;
        // Only IPv4 servers are taken, matching the interface's single IPv4 address and route.
        for (InetAddress server : serversOf(this)) {
            if (server instanceof Inet4Address) {
                builder.addDnsServer(server);
                dns++;
            }
        }
        if (dns == 0) {
            builder.addDnsServer("8.8.8.8").addDnsServer("1.1.1.1");
        }
        ParcelFileDescriptor established = null;
        try {
            // establish returns null when VPN consent is missing or was revoked, and can throw on
            // other errors.
            established = builder.establish();
        } catch (RuntimeException refused) {
            fail("VPN не запустился: " + refused.getMessage());
        }
        if (established == null) {
            // A status already set by the exception path is kept; a plain null result is reported
            // as missing permission.
            if (status == null || !status.startsWith("VPN не запустился"))
                fail("нет разрешения на VPN — нажмите «Запустить подсказки» ещё раз");
            if (tun == null) stopSelf();
            return;
        }
        // Старый интерфейс гасим уже после установки нового.
        ParcelFileDescriptor replaced = tun;
        Relay previous = relay;
        tun = established;
        running = true;
        status = replaced != null ? "захват перезапущен — откройте игру" : "VPN включён — откройте игру";
        startedMs = System.currentTimeMillis();
        // Snapshot for noGameYet: if Capture.packets still equals this 30 s later, no game traffic
        // has arrived.
        packetsAtStart = Capture.packets;
        var out = new FileOutputStream(established.getFileDescriptor());
        // protect is passed so the relay's own outbound sockets bypass this VPN instead of looping
        // back into the tunnel.
        relay = new Relay(out::write, new AppUpdater$$ExternalSyntheticLambda5(this), this::protect);
        if (debuggable(this)) relay.debug = text -> Log.i("PNSLite", "vpn: " + text);
        // The reader is bound to this tunnel and relay; a later restart replaces the fields without
        // touching this thread.
        var reader = new Thread(new AccessManager$$ExternalSyntheticLambda0(this, established, relay, 1), "vpn-tun");
        // Daemon, so a blocked read does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
        // The old relay and descriptor are released only after the new reader is running; closing
        // the old descriptor makes the old pump's read fail and its thread end.
        if (previous != null) previous.stop();
        if (replaced != null) {
            try { replaced.close(); } catch (IOException ignored) {
            }
        }
    }

    /** Читает пакеты из TUN-интерфейса и передаёт их ретранслятору. */
    private void pump(ParcelFileDescriptor descriptor, Relay relay) {
        FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
        byte[] packet = new byte[32767];
        try {
            // The loop ends on a read of zero or less, or on an IOException once the descriptor is
            // closed.
            for (int length; (length = in.read(packet)) > 0; ) {
                tunPackets++;
                relay.onPacket(packet, length);
            }
        } catch (IOException ignored) {
            // интерфейс закрыт
        }
    }

    /** DNS-серверы активной сети; пустой массив, если их не удалось узнать. */
    private static InetAddress[] serversOf(Context context) {
        try {
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            Network active = connectivity.getActiveNetwork();
            LinkProperties link = active != null ? connectivity.getLinkProperties(active) : null;
            if (link != null) return link.getDnsServers().toArray(new InetAddress[0]);
        } catch (RuntimeException ignored) {
        }
        return new InetAddress[0];
    }

    public synchronized void shutdown() {
        // Second and later calls return here, so onRevoke followed by onDestroy is harmless.
        if (!running && tun == null) return;
        running = false;
        status = "VPN выключен";
        connections = 0;
        // The relay is stopped before the descriptor it writes to is closed.
        if (relay != null) {
            relay.stop();
            relay = null;
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Diag.init comes first so that log calls from start are written to the file.
        Diag.init(this);
        if (intent != null && "stop".equals(intent.getAction())) {
            shutdown();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A "restart" while stopped falls through to the fresh-start branch below.
        if (intent != null && "restart".equals(intent.getAction()) && running) {
            start(target);
            return START_STICKY;
        }
        // While running, a plain start intent changes nothing and only keeps the service sticky.
        if (!running) {
            target = Capture.PACKAGE;
            String requested = intent != null ? intent.getStringExtra("target") : null;
            if (requested != null && debuggable(this))
                target = requested;
            start(target);
        }
        return START_STICKY;
    }

    @Override public void onRevoke() {
        shutdown();
        // Overwrites the generic status that shutdown just set.
        status = "VPN выключен системой";
        Diag.log("VPN: " + status);
        stopSelf();
    }

    @Override public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    private void fail(String message) {
        status = message;
        Diag.log("VPN: " + message);
    }

    public static boolean debuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** VPN работает больше 30 секунд, а новых пакетов игры с его запуска нет. */
    public static boolean noGameYet() {
        // Example: started at t, Capture.packets unchanged at t+31 s gives true; a single new
        // packet, or only 20 s elapsed, gives false.
        return running && startedMs > 0 && Capture.packets == packetsAtStart
                   && System.currentTimeMillis() - startedMs > 30_000;
    }
}
