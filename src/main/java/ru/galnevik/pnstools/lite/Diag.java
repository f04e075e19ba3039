/*
 * Diagnostic helpers sharing one log file: init must run before log and read do anything, setting
 * the file and installing a crash handler that writes to it. log rewrites the file with the newest
 * 60 lines, and report puts those lines together with the capture counters into a prefilled email
 * draft. The phone-settings helpers pass vendor-specific intents to open, which tries them in
 * order and falls back to the app details page. send posts a JSON record with a hashed device id
 * and the version, and throws unless the server answers 200.
 */
package ru.galnevik.pnstools.lite;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import ru.galnevik.pnstools.lite.core.MiniJson;
import ru.galnevik.pnstools.lite.vpn.Packets;

/** Диагностика: журнал в файле, экраны настроек телефона и отправка сведений об установке. */
public abstract class Diag {
    /** Телефон Xiaomi, Redmi или POCO; в отладочной сборке это можно включить настройкой debug_xiaomi. */
    public static boolean xiaomi(Context context) {
        // In a debuggable build the debug_xiaomi preference forces the vendor path, so those
        // screens can be tested on other phones.
        if (CaptureVpnService.debuggable(context)
                && context.getSharedPreferences("overlay", Context.MODE_PRIVATE)
                       .getBoolean("debug_xiaomi", false))
            return true;
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String maker = (Build.MANUFACTURER + " " + Build.BRAND)
                           .toLowerCase(Locale.ROOT);
        return maker.contains("xiaomi") || maker.contains("redmi") || maker.contains("poco");
    }

    /** Пробует экраны по очереди, а если ни один не открылся — карточку приложения. */
    public static void open(Context context, Intent... candidates) {
        for (Intent intent : candidates) {
            try {
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may be a service;
                // SecurityException is caught for vendor activities that are present but not
                // exported.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // пробуем следующий
            }
        }
        // Reached only when every candidate failed or none was given.
        try {
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                           Uri.parse("package:" + context.getPackageName()))
                                      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException none) {
            Diag.log("настройка телефона: не открылся ни один экран настроек");
        }
    }

    public static void battery(Context context) {
        var exempt = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // On the vendor phones its hidden-apps power screen is tried first, then the standard
        // battery-optimisation list; other phones get only the standard list.
        if (xiaomi(context)) {
            open(context, new Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY")
                         .setComponent(new ComponentName("com.miui.powerkeeper",
                             "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
                         .putExtra("package_name", context.getPackageName())
                         .putExtra("package_label", "PNS Tools Lite"), exempt);
        } else {
            open(context, exempt);
        }
    }

    public static void openAutostart(Context context) {
        // Xiaomi's autostart list; where it is absent, open falls back to the app details screen.
        open(context, new Intent().setComponent(new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity")));
    }

    /**
     * Письмо в поддержку: версия, телефон, состояние захвата, счётчики и последние строки журнала.
     * Данных игры и аккаунта в нём нет; пользователь видит текст до отправки.
     */
    public static void report(Context context) {
        // Before init, read returns an empty list, so the log section is left empty.
        String body = "Версия: " + AppUpdater.installedVersion(context)
            + "\nТелефон: " + (Build.MANUFACTURER + " " + Build.MODEL).trim()
            + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
            + "\nЗахват: " + Capture.capture(context.getSharedPreferences("overlay", Context.MODE_PRIVATE))
            + ", VPN: " + CaptureVpnService.status + ", подсказки " + (OverlayService.running ? "запущены" : "не запущены")
            + "\nПакеты: " + Capture.packets + ", кадры: " + Capture.frames + ", пропуски: " + Capture.gaps
            + ", из VPN: " + CaptureVpnService.tunPackets + ", соединения: " + CaptureVpnService.connections
            + "\nСостояния: " + Capture.states
            + "\n\nЖурнал:\n" + String.join("\n", read())
            + "\n\nЧто случилось и в какой мини-игре: ";
        try {
            // ACTION_SENDTO with a mailto URI offers only email apps.
            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"))
                .putExtra(Intent.EXTRA_SUBJECT, "PNS Tools Lite: отчёт")
                .putExtra(Intent.EXTRA_TEXT, body)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException none) {
            log("отчёт: нет почтового приложения");
        }
    }

    public static void popups(Context context) {
        // Two permission-editor activities are tried because their class name differs between
        // shell versions; the app details page is the last fallback.
        open(context,
            new Intent("miui.intent.action.APP_PERM_EDITOR")
                .setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"))
                .putExtra("extra_pkgname", context.getPackageName()),
            new Intent("miui.intent.action.APP_PERM_EDITOR")
                .setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity"))
                .putExtra("extra_pkgname", context.getPackageName()));
    }

    public static volatile boolean sent;
    private static final String ENDPOINT = "https://updates.example/apps/trial.php";
    /**
     * Null until init; log and read check it before touching disk.
     */
    public static File file;
    /**
     * Upper bound on lines kept in the file.
     */
    private static final int LINES = 60;

    /**
     * Synchronized and guarded by file, so the crash handler is installed once and never chained
     * onto itself.
     */
    public static synchronized void init(ContextWrapper context) {
        if (file != null) return;
        file = new File(context.getApplicationContext().getFilesDir(), "diag.log");
        // Падение в любом потоке пишется в журнал, затем передаётся прежнему обработчику.
        var previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            StringWriter stack = new StringWriter();
            error.printStackTrace(new PrintWriter(stack));
            String where = stack.toString();
            // The trace is cut to 1500 characters, and log turns its newlines into spaces, so a
            // crash takes one log line.
            log("ПАДЕНИЕ в потоке " + thread.getName() + ": " + where.substring(0,
                Math.min(where.length(), 1500)));
            // Passing the error on keeps the platform's normal crash behaviour after logging.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    /** Добавляет строку в журнал и хранит последние строки; повтор предыдущей строки пропускается. */
    public static synchronized void log(String line) {
        // Only consecutive repeats are dropped: "A", "A", "B", "A" writes A, B, A.
        if (file == null || line == null || line.equals(last)) return;
        last = line;
        String entry = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT)
                           .format(new Date()) + "  " + line.replace('\n', ' ').trim();
        // Read, append and rewrite the whole file; the method lock stops concurrent callers from
        // losing each other's lines. Example: 60 stored lines plus one gives subList(1, 61), so
        // the oldest line is dropped.
        ArrayList<String> kept = read();
        kept.add(entry);
        List<String> tail = kept.subList(Math.max(0, kept.size() - LINES), kept.size());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The trailing newline is harmless because split drops trailing empty strings when
            // read parses the file.
            out.write((String.join("\n", tail) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception full) {
            // диагностика не должна ронять рабочий путь
        }
    }

    /**
     * Kept in memory only, so after a process restart the first line may repeat the last one in
     * the file.
     */
    public static String last;

    /** Обезличенный идентификатор устройства: SHA-256 от имени пакета и ANDROID_ID. */
    public static String machine(Context context) throws NoSuchAlgorithmException {
        // ANDROID_ID is hashed together with a fixed prefix and the package name, so only the
        // digest is returned.
        String android = Settings.Secure.getString(
            context.getContentResolver(), Settings.Secure.ANDROID_ID);
        var digest = MessageDigest.getInstance("SHA-256");
        digest.update(("pns-tools-lite:" + context.getPackageName() + ":" + android)
                          .getBytes(StandardCharsets.UTF_8));
        return Packets.hexOf(digest.digest());
    }

    public static PackageInfo self(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /** Название оболочки Xiaomi для подсказок: с API 34 — HyperOS. */
    public static String shell() {
        // UPSIDE_DOWN_CAKE is API 34.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? "HyperOS" : "MIUI / HyperOS";
    }

    /**
     * A missing file or any read error gives an empty, modifiable list, never null.
     */
    public static ArrayList<String> read() {
        try {
            if (file != null && file.exists()) {
                return new ArrayList<>(Arrays.asList(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")));
            }
        } catch (Exception ignore) {
        }
        return new ArrayList<>();
    }

    /** Отправляет сведения об установке; при ответе, отличном от 200, бросает исключение. */
    public static void send(Context context) throws PackageManager.NameNotFoundException, IOException,
        NoSuchAlgorithmException {
        var info = self(context);
        var body = new LinkedHashMap<String, Object>();
        body.put("v", 1L);
        body.put("app", "PNS Tools Lite");
        body.put("edition", "android");
        body.put("machine", machine(context));
        // Только цифры и точки в начале имени версии; иначе 0.0.
        var name = info.versionName != null ? info.versionName.replaceAll("[^0-9.].*$", "") : "";
        body.put("version", name.matches("\\d+(\\.\\d+){1,3}") ? name : "0.0");
        // getLongVersionCode exists from API 28; older releases use the int field.
        body.put("code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
                                                                        : info.versionCode);
        body.put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        body.put("os", "Android " + Build.VERSION.RELEASE
                           + " (API " + Build.VERSION.SDK_INT + ")");
        var out = new StringBuilder();
        MiniJson.write(out, body);
        var connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        // Each timeout is 15 s, for connecting and for reading.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "PNS-Tools-Lite/" + info.versionName);
        int code;
        try {
            try (var stream = connection.getOutputStream()) {
                stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
        } finally {
            // The connection is released before the status is checked, and on an I/O failure too.
            connection.disconnect();
        }
        // Any status other than 200, other 2xx codes included, throws; I/O errors from the request
        // reach the caller unchanged.
        if (code != 200)
            throw new IllegalStateException("trial.php: " + code);
    }
}
