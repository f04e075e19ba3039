package ru.galnevik.pnstools.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.galnevik.pnstools.lite.core.Frames;

/** Capture through PCAPdroid: the intents sent to it and the UDP collector of its PCAP export. */
@RunWith(RobolectricTestRunner.class)
public class CapturePcapTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After public void close() {
        // stopPcap nulls the collector, as the first test checks; the decoder and the listener are
        // cleared by hand.
        Capture.stopPcap(app);
        Capture.decoder = null;
        Capture.listener = null;
    }

    @Test public void startAndStopSendTheExportIntentsToPcapdroid() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        // With checkActivities on, Robolectric fails a startActivity that no activity resolves,
        // which stands in for PCAPdroid not being installed.
        shadow.checkActivities(true);
        assertFalse("missing PCAPdroid is reported", Capture.startPcap(app));
        assertNotNull("the collector opens anyway", Capture.collector);
        Capture.stopPcap(app);
        assertNull(Capture.collector);

        // PCAPdroid installed: its CaptureCtrl activity takes the VIEW intent
        ComponentName ctrl = new ComponentName("com.emanuelef.remote_capture",
                "com.emanuelef.remote_capture.activities.CaptureCtrl");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(ctrl);
        // The VIEW filter lets the explicit intent resolve to CaptureCtrl.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(ctrl, new IntentFilter(Intent.ACTION_VIEW));
        assertTrue(Capture.startPcap(app));
        Intent start = shadow.getNextStartedActivity();
        assertEquals(ctrl, start.getComponent());
        assertEquals("start", start.getStringExtra("action"));
        assertEquals("udp_exporter", start.getStringExtra("pcap_dump_mode"));
        assertEquals("127.0.0.1", start.getStringExtra("collector_ip_address"));
        assertEquals(5123, start.getIntExtra("collector_port", 0));
        assertEquals("com.global.ztmslg", start.getStringExtra("app_filter"));
        // NEW_TASK is required because the intent is started from the application context, not
        // from an activity.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Capture.stopPcap(app);
        Intent stop = shadow.getNextStartedActivity();
        assertEquals(ctrl, stop.getComponent());
        assertEquals("stop", stop.getStringExtra("action"));
    }

    /**
     * A 24-byte PCAP global header in the given byte order: magic 0xa1b2c3d4, version 2.4, zero
     * time zone and accuracy, snap length 65535, then the link type; 101 is raw IP and 1 is
     * Ethernet.
     */
    static byte[] header(ByteOrder order, int link) {
        return ByteBuffer.allocate(24).order(order).putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4)
                .putInt(0).putInt(0).putInt(65535).putInt(link).array();
    }

    /**
     * A 16-byte record header (seconds, microseconds, captured and original length) followed by
     * the packet.
     */
    static byte[] record(ByteOrder order, byte[] packet) {
        return ByteBuffer.allocate(16 + packet.length).order(order).putInt(1700000000).putInt(0)
                .putInt(packet.length).putInt(packet.length).put(packet).array();
    }

    /**
     * A frame with 900 + pos as its first argument and one block at position pos, so the decoded
     * state shows which record got through.
     */
    static byte[] slidris(int pos) {
        return Frames.frame(900 + pos, 0, "{'content':{'blocks':[{'id':1,'pos':" + pos + "}],'score':0},'result':0}");
    }

    static void send(DatagramSocket s, byte[] b) throws Exception {
        s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 5123));
    }

    /**
     * Polls lastStates every 50 ms, up to 200 times (about 10 s), for a slidris state containing
     * part, then fails with what it saw.
     */
    static void await(OverlayService service, String part) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // feedIp holds the Capture lock until the counters follow the state.
            synchronized (Capture.class) {
                String state = service.lastStates.get("slidris");
                if (state != null && state.contains(part)) return;
            }
            Thread.sleep(50);
        }
        fail("no state with " + part + ": " + service.lastStates);
    }

    @Test public void collectorFeedsEachRawIpRecordToTheDecoder() throws Exception {
        Capture.decoder = null;
        OverlayService service = Robolectric.buildService(OverlayService.class).get();
        // AppUpdater$$ExternalSyntheticLambda5 built on the service is the listener, so decoded
        // states land in service.lastStates.
        Capture.listener = new AppUpdater$$ExternalSyntheticLambda5(service);
        Capture.startPcap(app);
        // The stream offset passed to Frames.down. It advances by first.length, so last continues
        // right after first. foreign uses the same offset, so the test only passes if foreign is
        // never fed.
        long seq = 9000;
        byte[] first = slidris(3), foreign = slidris(8), last = slidris(9);
        try (DatagramSocket s = new DatagramSocket()) {
            send(s, header(ByteOrder.LITTLE_ENDIAN, 101));
            send(s, record(ByteOrder.LITTLE_ENDIAN, Frames.down(seq, first)));
            await(service, "\"pos\":3");
            // One record counted, and the states summary reads "Самоцветы 1".
            assertEquals(1, Capture.packets);
            assertEquals("Самоцветы 1", Capture.states);
            seq += first.length;
            // Ten bytes, shorter than any header; the collector must carry on past them.
            send(s, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
            send(s, header(ByteOrder.BIG_ENDIAN, 1));        // Ethernet: its records are passed over
            send(s, record(ByteOrder.BIG_ENDIAN, Frames.down(seq, foreign)));
            // A new header switches back to raw IP, now big-endian, so the byte order is taken
            // from each header.
            send(s, header(ByteOrder.BIG_ENDIAN, 101));
            send(s, record(ByteOrder.BIG_ENDIAN, Frames.down(seq, last)));
            await(service, "\"pos\":9");
            // Only two records count: the junk and the Ethernet record were skipped.
            assertEquals(2, Capture.packets);
        }
    }
}
