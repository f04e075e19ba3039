/*
 * Holds one captured object for two unrelated callbacks that cast it differently. onData feeds
 * captured stream bytes into the shared game decoder under the Capture class lock. on turns
 * download progress into a whole percent.
 */
package ru.galnevik.pnstools.lite;

import ru.galnevik.pnstools.lite.core.GameDecoder;
import ru.galnevik.pnstools.lite.update.Updates$Release;

public final /* synthetic */ class AppUpdater$$ExternalSyntheticLambda5 {
    public final /* synthetic */ Object f$0;

    public /* synthetic */ AppUpdater$$ExternalSyntheticLambda5(Object obj) {
        this.f$0 = obj;
    }

    public void onData(String flow, boolean inbound, byte[] data, int length) {
        CaptureVpnService captureVpnService = (CaptureVpnService) this.f$0;
        synchronized (Capture.class) {
            GameDecoder decoder = Capture.decoder(captureVpnService);
            decoder.feedStream(flow, inbound, data, length, System.currentTimeMillis());
            Capture.stats(decoder);
        }
    }

    public void on(long done, long total) {
        Updates$Release release = (Updates$Release) this.f$0;
        // total is floored at 1 to avoid dividing by zero; for example, 512 of 2048 bytes gives
        // 25.
        int i = (int) ((100 * done) / Math.max(1L, total));
        // State is set only when the percent changes, which limits how often the listener is
        // posted.
        if (i != AppUpdater.percent) {
            AppUpdater.percent = i;
            AppUpdater.set(AppUpdater.DOWNLOADING, "скачиваю " + release.version + ": " + i + " %");
        }
    }
}
