package ru.galnevik.pnstools.lite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Главный экран: доступ, запуск и остановка подсказок, игра, подробности. */
public final class MainActivity extends Screen {

    public TextView summary;
    public Button overlay;
    public Button start;
    public TextView noGame;
    public TextView note;
    public Button access;
    public TextView details;

    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            render();
            // noGameYet turns true 30 s after the VPN starts, so the screen is redrawn every second.
            ticker.postDelayed(this, 1000);
        }
    };

    @Override public final void onCreate(Bundle s) {
        super.onCreate(s);
        // Первый запуск — сначала знакомство.
        if (!getSharedPreferences("overlay", MODE_PRIVATE).getBoolean("onboarded", false)) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
            return;
        }
        page("PNS Tools Lite");
        summary = text("", 15, 0xffffffff, false);
        summary.setOnClickListener(v -> startActivity(new Intent(this, AccessActivity.class)));
        col.addView(summary);

        overlay = button("Разрешить окно поверх других приложений", () -> startActivity(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))));
        col.addView(overlay);
        start = button("Запустить подсказки и игру", () -> {
            if (OverlayService.running) {
                startService(new Intent(this, OverlayService.class).setAction("stop"));
                render();
                return;
            }
            note.setVisibility(View.GONE);
            access.setVisibility(View.GONE);
            AccessManager.refresh(this, null, new AppUpdater$$ExternalSyntheticLambda3(
                    new MainActivity$$ExternalSyntheticLambda0(this, 0),
                    new MainActivity$$ExternalSyntheticLambda0(this, 1), 2));
        });
        col.addView(start);
        noGame = text("Нет данных игры — закройте игру совсем (смахните из «Недавних») и откройте "
                + "снова кнопкой «Открыть игру».", 14, YELLOW, false);
        col.addView(noGame);
        note = text("", 14, RED, false);
        col.addView(note);
        access = button("Открыть «Доступ»", () -> startActivity(new Intent(this, AccessActivity.class)));
        col.addView(access);
        col.addView(button("Открыть игру", () -> openGame()));

        details = text("", 13, 0xFFCCCCCC, false);
        details.setVisibility(View.GONE);
        col.addView(button("Подробности", () -> {
            details.setVisibility(details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            render();
        }));
        col.addView(details);
        col.addView(row(new Button[]{
                button("Настройки", () -> startActivity(new Intent(this, SettingsActivity.class))),
                button("Справка", () -> startActivity(new Intent(this, HelpActivity.class)))}));
        note.setVisibility(View.GONE);
        access.setVisibility(View.GONE);
    }

    @Override public final void onResume() {
        super.onResume();
        if (col == null) return;
        Diag.init(this);
        // Обновления проверяются раз в 6 часов.
        if (System.currentTimeMillis() - getSharedPreferences("update", MODE_PRIVATE)
                .getLong("last_check", 0) >= 6 * 3600_000L) AppUpdater.check(this);
        // The install report goes once per process; sent is set first so a second resume does not
        // start another thread.
        if (!Diag.sent) {
            Diag.sent = true;
            new Thread(new AppUpdater$$ExternalSyntheticLambda4(getApplicationContext(), 1), "diag-send").start();
        }
        AccessManager.listener = () -> render();
        AccessManager.evaluate(this, null);
        tick.run();
    }

    @Override public final void onPause() {
        super.onPause();
        AccessManager.listener = null;
        ticker.removeCallbacks(tick);
    }

    @Override protected final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Android gave VPN permission: the start goes on from where it stopped.
        if (request == 1 && result == RESULT_OK) new MainActivity$$ExternalSyntheticLambda0(this, 0).run();
    }

    public final void openGame() {
        Intent game = getPackageManager().getLaunchIntentForPackage(Capture.PACKAGE);
        if (game != null) startActivity(game);
        else show("Игра Puzzles & Survival не установлена.");
    }

    /** Сообщение под кнопкой запуска. */
    public final void show(String message) {
        note.setText(message);
        note.setVisibility(View.VISIBLE);
    }

    public final void render() {
        summary.setText(AccessManager.busy ? "Проверяю доступ…" : AccessManager.summary);
        summary.setTextColor(!AccessManager.allowed ? RED : AccessManager.soon ? YELLOW : GREEN);
        overlay.setVisibility(Settings.canDrawOverlays(this) ? View.GONE : View.VISIBLE);
        start.setText(OverlayService.running ? "Остановить" : "Запустить подсказки и игру");
        noGame.setVisibility(CaptureVpnService.noGameYet() ? View.VISIBLE : View.GONE);
        if (details.getVisibility() == View.VISIBLE) details.setText("Пакеты игры: " + Capture.packets
                + "\nКадры: " + Capture.frames + " · пропуски: " + Capture.gaps
                + "\nСостояния: " + Capture.states
                + "\nVPN: " + (CaptureVpnService.status == null ? "не запускался" : CaptureVpnService.status)
                + "\nПакеты из VPN: " + CaptureVpnService.tunPackets
                + " · соединения: " + CaptureVpnService.connections);
    }
}
