/*
 * Builds the settings screen in code and writes each choice straight into the "overlay" shared
 * preferences the moment it changes, so there is no save step. The screen has four sections:
 * traffic capture, hint layers over the game, the solver window and updates. Each control reads
 * its starting value from those preferences. Small refresh runnables redraw the labels and
 * highlights that depend on a value after every write. The update block mirrors the static state
 * of AppUpdater: onResume registers a listener that re-renders it, and onPause removes that
 * listener.
 */
package ru.galnevik.pnstools.lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import ru.galnevik.pnstools.lite.update.Updates$Release;

public final class SettingsActivity extends Screen {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page("Настройки");
        SharedPreferences prefs = getSharedPreferences("overlay", MODE_PRIVATE);

        // --- Захват трафика: VPN / PCAPdroid ---
        section("Захват трафика игры");
        // The capture-method radio group sits between the first section header and the PCAPdroid
        // install button, and the refresh runnable is told about that button.
        RadioGroup raCap = new RadioGroup(this);
        String curCap = Capture.capture(prefs);
        String[][] capOpts = {
                {"vpn", "Встроенный VPN (ничего ставить не нужно)"},
                {"pcapdroid", "PCAPdroid (отдельное приложение)"},
        };
        Button pcInstall = button("Установить PCAPdroid (Google Play)",
                () -> open("market://details?id=com.emanuelef.remote_capture",
                        "https://play.google.com/store/apps/details?id=com.emanuelef.remote_capture"));
        // Built over this activity, the install button and the preferences; it runs after every
        // capture switch and once after the button is added.
        Runnable refreshCap = new AccessManager$$ExternalSyntheticLambda0(this, pcInstall, prefs, 4);
        for (String[] o : capOpts) {
            RadioButton rb = new RadioButton(this);
            // A RadioGroup tracks its checked child by view id, so each button needs a unique id
            // or the options stop excluding each other.
            rb.setId(View.generateViewId());
            rb.setText(o[1]);
            rb.setTextColor(Color.WHITE);
            rb.setChecked(o[0].equals(curCap));
            rb.setOnCheckedChangeListener((b, c) -> {
                // Only the newly checked button writes, so the button being unchecked at the same
                // moment does not overwrite the stored value.
                if (c) {
                    prefs.edit().putString("capture", o[0]).apply();
                    refreshCap.run();
                }
            });
            raCap.addView(rb);
        }
        col.addView(raCap);
        col.addView(pcInstall);
        refreshCap.run();
        col.addView(text("Смена способа — со следующего запуска подсказок. "
                + "Как настроить PCAPdroid — в «Справке».", 12, MUTED, false));

        // --- Подсказки поверх игры: два независимых слоя ---
        section("Подсказки поверх игры");
        CheckBox cbWindow = new CheckBox(this);
        cbWindow.setText("Окно решателя — подсказка текстом и схема поля");
        cbWindow.setTextColor(Color.WHITE);
        cbWindow.setChecked(prefs.getBoolean("window_shown", true));
        CheckBox cbBoard = new CheckBox(this);
        cbBoard.setText("Подсветка хода прямо на поле игры — рамки и стрелки, "
                + "касания проходят в игру");
        cbBoard.setTextColor(Color.WHITE);
        cbBoard.setChecked(prefs.getBoolean("board_hints", true));
        TextView hideState = text("", 12, YELLOW, false);
        // The warning text is set only when both layers are off; otherwise it is cleared to an
        // empty line.
        Runnable refreshHints = () -> hideState.setText(!cbWindow.isChecked() && !cbBoard.isChecked()
                ? "Оба слоя выключены — подсказок поверх игры не будет" : "");
        cbWindow.setOnCheckedChangeListener((b, c) -> {
            prefs.edit().putBoolean("window_shown", c).apply();
            refreshHints.run();
        });
        cbBoard.setOnCheckedChangeListener((b, c) -> {
            prefs.edit().putBoolean("board_hints", c).apply();
            refreshHints.run();
        });
        col.addView(cbWindow);
        col.addView(cbBoard);
        col.addView(hideState);
        col.addView(text("Прятать подсветку через (новый ход покажет её снова):",
                14, 0xFFCCCCCC, false));
        LinearLayout autoRow = new LinearLayout(this);
        autoRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView[] aBtn = new TextView[BoardLayer.AUTOHIDE_CHOICES.length];
        Runnable refreshAuto = () -> {
            int cur = prefs.getInt("board_autohide_s", 5);
            // Highlights the tab whose seconds value equals the stored one, defaulting to 5. If
            // the stored value matches no choice, no tab is highlighted.
            for (int i = 0; i < aBtn.length; i++) aBtn[i].setBackgroundColor(
                    BoardLayer.AUTOHIDE_CHOICES[i] == cur ? 0xFF7DD3FC : 0xFF3B3F5C);
        };
        for (int i = 0; i < BoardLayer.AUTOHIDE_CHOICES.length; i++) {
            final int s = BoardLayer.AUTOHIDE_CHOICES[i];
            // Labels come from seconds: 0 gives "нет", 60 or more gives whole minutes through
            // integer division (90 gives "1 мин"), and anything else gives seconds.
            TextView tab = text(s == 0 ? "нет" : s >= 60 ? s / 60 + " мин" : s + " с",
                    13, Color.WHITE, false);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, dp(8), 0, dp(8));
            tab.setOnClickListener(v -> {
                prefs.edit().putInt("board_autohide_s", s).apply();
                refreshAuto.run();
            });
            // Zero width with weight 1 makes every tab share the row equally; only tabs after the
            // first get a 4 dp left gap.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            tp.setMargins(i == 0 ? 0 : dp(4), 0, 0, 0);
            autoRow.addView(tab, tp);
            aBtn[i] = tab;
        }
        // Must run after the loop has filled aBtn, because the runnable touches every slot.
        refreshAuto.run();
        col.addView(autoRow);
        // Run once the stored states of both checkboxes are set, so the warning is correct when
        // the screen first opens.
        refreshHints.run();
        col.addView(text("Без окна решателя подсказка — только подсветкой на поле; окно "
                + "можно вызвать на время — «Показать» в уведомлении. Если рамки "
                + "подсветки не совпадают с полем: в окне ⚙ → «⤢ Подогнать» — один "
                + "палец двигает, два — меняют размер; запоминается для каждой мини-игры.",
                12, MUTED, false));

        // --- Окно решателя ---
        section("Окно решателя");
        col.addView(text("То же можно менять прямо в окне поверх игры — кнопкой ⚙.",
                12, MUTED, false));
        col.addView(button("Показать окно с примером поля", () -> {
            // Without the overlay permission the button does nothing, because the service is only
            // started when drawing over other apps is allowed.
            if (Settings.canDrawOverlays(this)) {
                Intent i = new Intent(this, OverlayService.class).setAction("demo");
                startForegroundService(i);
            }
        }));
        TextView widthLbl = text("", 14, 0xFFCCCCCC, false);
        col.addView(widthLbl);
        SeekBar widthBar = new SeekBar(this);
        // The bar covers 0 to 220 and maps to widths of 140 to 360 dp. For example, a stored 240
        // dp becomes progress 100.
        widthBar.setMax(220);
        widthBar.setProgress(Capture.width(prefs) - 140);
        widthLbl.setText("Ширина: " + Capture.width(prefs) + " dp");
        widthBar.setOnSeekBarChangeListener(new OverlayService.Slider(v -> {
            // The stored width is progress plus 140, the inverse of the offset used for the
            // starting position.
            int w = 140 + v;
            widthLbl.setText("Ширина: " + w + " dp");
            prefs.edit().putInt("width_dp", w).apply();
        }, 1));
        col.addView(widthBar);
        TextView opLbl = text("", 14, 0xFFCCCCCC, false);
        col.addView(opLbl);
        SeekBar opBar = new SeekBar(this);
        opBar.setMax(70);
        // The stored opacity is clamped to 30 to 100 before the 30 offset is removed, so a stored
        // 20 shows as progress 0 and a stored 90 as 60.
        opBar.setProgress(Math.max(30, Math.min(100, prefs.getInt("opacity", 90))) - 30);
        // Uses the same clamp as the bar and adds the touch-through note, so the label depends on
        // two preferences.
        Runnable refreshOpacity = () -> opLbl.setText("Непрозрачность окна: "
                + Math.max(30, Math.min(100, prefs.getInt("opacity", 90))) + "%"
                + (prefs.getBoolean("touch_through", false) ? "  ·  касания проходят в игру" : ""));
        refreshOpacity.run();
        opBar.setOnSeekBarChangeListener(new OverlayService.Slider(v -> {
            prefs.edit().putInt("opacity", 30 + v).apply();
            refreshOpacity.run();
        }, 1));
        col.addView(opBar);

        col.addView(text("Вид:", 14, 0xFFCCCCCC, false));
        RadioGroup ra = new RadioGroup(this);
        String curMode = Capture.mode(prefs);
        for (int i = 0; i < Capture.MODES.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(View.generateViewId());
            rb.setText(Capture.MODE_NAMES[i]);
            rb.setTextColor(Color.WHITE);
            final String val = Capture.MODES[i];
            rb.setChecked(val.equals(curMode));
            // As with the capture group, only the checked button stores its mode value.
            rb.setOnCheckedChangeListener((b, c) -> {
                if (c) prefs.edit().putString("mode", val).apply();
            });
            ra.addView(rb);
        }
        col.addView(ra);

        CheckBox cb = new CheckBox(this);
        cb.setText("Касания сквозь окно — можно играть под ним (таскать и "
                + "сворачивать — за заголовок)");
        cb.setTextColor(Color.WHITE);
        cb.setChecked(prefs.getBoolean("touch_through", false));
        cb.setOnCheckedChangeListener((b, c) -> {
            prefs.edit().putBoolean("touch_through", c).apply();
            refreshOpacity.run();   // строка дополняется пометкой
        });
        col.addView(cb);

        section("Обновления");
        updText = text("", 13, 0xFFCCCCCC, false);
        col.addView(updText);
        updNotes = text("", 12, 0xFFC0CAF5, false);
        col.addView(updNotes);
        updButton = button("Проверить обновления", () -> {
            // While an update is AVAILABLE, the same button installs it instead of checking again.
            if (AppUpdater.state == AppUpdater.AVAILABLE) AppUpdater.install(this);
            else AppUpdater.check(this);
        });
        col.addView(updButton);
    }

    /**
     * Assigned in onCreate and read by renderUpdate. onResume runs after onCreate, so they are set
     * before the first render.
     */
    public TextView updText;
    public TextView updNotes;
    public Button updButton;

    @Override
    public final void onResume() {
        super.onResume();
        // While the screen is visible, AppUpdater state changes redraw the update block. Clearing
        // the listener in onPause stops updates from reaching a paused screen.
        AppUpdater.listener = () -> renderUpdate();
        renderUpdate();
    }

    @Override
    public final void onPause() {
        super.onPause();
        AppUpdater.listener = null;
    }

    public final void renderUpdate() {
        int st = AppUpdater.state;
        String msg = AppUpdater.message;
        // An empty message adds nothing; otherwise it follows the version after a separator.
        updText.setText("Установлена версия " + AppUpdater.installedVersion(this)
                + (msg.isEmpty() ? "" : " · " + msg));
        // ERROR shows in red, AVAILABLE in green, and all others in grey.
        updText.setTextColor(st == AppUpdater.ERROR ? RED : st == AppUpdater.AVAILABLE ? GREEN : 0xFFCCCCCC);
        Updates$Release r = AppUpdater.release;
        // Release notes and the install label appear only when AVAILABLE with a release present.
        boolean hasUpdate = st == AppUpdater.AVAILABLE && r != null;
        if (hasUpdate && !r.notes.isEmpty()) {
            StringBuilder b = new StringBuilder("Что нового:");
            for (String n : r.notes) b.append("\n• ").append(n);
            updNotes.setText(b);
            updNotes.setVisibility(View.VISIBLE);
        } else updNotes.setVisibility(View.GONE);
        // проверка, загрузка и ожидание установки блокируют кнопку
        boolean busy = st == AppUpdater.CHECKING || st == AppUpdater.DOWNLOADING || st == AppUpdater.INSTALLING;
        updButton.setEnabled(!busy);
        // The size is shown in mebibytes: 5242880 bytes gives "5.0". Locale.ROOT keeps the decimal
        // point the same on every device locale.
        updButton.setText(hasUpdate
                ? String.format(Locale.ROOT, "Скачать и установить %s (%.1f МБ)", r.version, r.size / 1048576.0)
                : busy ? "Подождите…" : "Проверить обновления");
    }
}
