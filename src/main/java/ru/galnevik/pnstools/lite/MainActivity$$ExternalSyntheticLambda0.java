package ru.galnevik.pnstools.lite;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.provider.Settings;
import android.view.View;

/** The two outcomes of «Запустить подсказки и игру»: 0 access allowed, 1 denied. */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda0(MainActivity activity, int i) {
        this.classId = i;
        this.f$0 = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.f$0;
        if (this.classId != 0) {
            activity.show(AccessManager.message);
            activity.access.setVisibility(View.VISIBLE);
            activity.render();
            return;
        }
        // The window cannot be shown without the overlay permission.
        if (!Settings.canDrawOverlays(activity)) {
            activity.show("Сначала нажмите «Разрешить окно поверх других приложений».");
            return;
        }
        if ("pcapdroid".equals(Capture.capture(activity.getSharedPreferences("overlay", Context.MODE_PRIVATE)))) {
            if (!Capture.startPcap(activity))
                activity.show("PCAPdroid не установлен — установите его в «Настройках» или выберите встроенный VPN.");
        } else {
            // Android asks for VPN permission once; the start resumes in onActivityResult.
            Intent ask = VpnService.prepare(activity);
            if (ask != null) {
                activity.startActivityForResult(ask, 1);
                return;
            }
            activity.startService(new Intent(activity, CaptureVpnService.class));
        }
        activity.startForegroundService(new Intent(activity, OverlayService.class));
        activity.openGame();
        activity.render();
    }
}
