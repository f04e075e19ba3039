/*
 * Decides whether the app may be used, based on server-signed grants for a key or for a trial kept
 * in the private "access" preferences. check() does the network round trip: it requests the key
 * grant first and the trial grant only when no key is active, then stores the raw grants and a
 * high-water mark of server time. evaluate() verifies the stored grants offline, publishes the
 * result into the static volatile fields read by the UI, and schedules a reminder alarm. refresh()
 * links them: it sets busy, notifies the listener, and runs check and then evaluate on a worker
 * thread, so only one check runs at a time.
 */
package ru.galnevik.pnstools.lite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.galnevik.pnstools.lite.access.Access;
import ru.galnevik.pnstools.lite.access.AccessException;
import ru.galnevik.pnstools.lite.access.Grant;

/**
 * Доступ к приложению: ключ или пробный период по гранту, подписанному сервером.
 */
public abstract class AccessManager {
    /** Доступ открыт. */
    public static volatile boolean allowed;
    /** Сохранённый ключ действует. */
    public static volatile boolean keyActive = false;
    /** До конца доступа меньше двух суток. */
    public static volatile boolean soon;
    /** Строка состояния на экране: срок и ключ одной фразой. */
    public static volatile String summary = "";
    /** Понятное объяснение, что с доступом. */
    public static volatile String message = "";
    /** Проверка идёт прямо сейчас. */
    public static volatile boolean busy;
    /** Сохранённый ключ пользователя (null — нет). */
    public static volatile String key;

    /**
     * Main-thread Handler that delivers listener and whenDone callbacks from the worker thread.
     */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Вызывается в главном потоке в начале и в конце проверки. */
    public static Runnable listener;

    /** Настройки доступа: гранты, ключ и отметки напоминания. */
    public static SharedPreferences prefs(Context ctx) {
        // Every method here reads and writes this same "access" file.
        return ctx.getApplicationContext().getSharedPreferences("access", Context.MODE_PRIVATE);
    }

    /** Ссылка на покупку ключа; текущий ключ передаётся параметром. */
    public static String buyUrl() {
        // Reads the volatile field once so the null test and the concatenation see the same value.
        String k = key;
        return "https://shop.example/pnstools/buy-android.html"
                + (k != null ? "?key=" + k : "") + "#pay";
    }

    /**
     * Запросить у сервера грант ключа, а если ключ не действует — грант
     * пробного периода. Полученные гранты сохраняются.
     * @return сообщение для пользователя или null
     */
    public static String check(Context ctx, String typedKey) throws NoSuchAlgorithmException {
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences("access", Context.MODE_PRIVATE);
        // The machine id binds each grant to this device and is checked again in cached().
        String mid = Diag.machine(ctx);
        String ver;
        try {
            String name = Diag.self(ctx).versionName;
            // Cuts everything from the first character that is not a digit or dot, so "1.4.2-beta"
            // becomes "1.4.2"; a result without 2 to 4 numeric parts, such as "7", becomes "0.0".
            name = name == null ? "" : name.replaceAll("[^0-9.].*$", "");
            ver = name.matches("\\d+(\\.\\d+){1,3}") ? name : "0.0";
        } catch (Exception e) {
            ver = "0.0";
        }
        // Версия приложения передаётся серверу в User-Agent.
        String ua = "PNS-Tools-Lite/" + ver;

        // The server URL can be overridden only in a debuggable build.
        String url = CaptureVpnService.debuggable(ctx)
                ? ctx.getApplicationContext()
                        .getSharedPreferences("access", Context.MODE_PRIVATE)
                        .getString("debug_url", "") : "";
        if (url.isEmpty()) url = "https://shop.example/apps/trial.php";

        String pub = pub(ctx);
        // Seconds, the same unit as grant.now and grant.expires.
        long now = System.currentTimeMillis() / 1000;
        // A typed key takes precedence over the stored one; if both are null the key request is
        // skipped.
        String open = typedKey != null ? typedKey : sp.getString("key", null);
        boolean active = false;
        String note = null;

        if (open != null) {
            try {
                Grant grant = Access.request(url, pub, "android_key", open, mid, ver, ua);
                // The key is saved only after the server accepts it. hwm keeps the largest of the
                // old mark, server time and phone time, e.g. old 1000, server 1200, phone 1100
                // gives 1200.
                sp.edit().putString("key", open)
                        .putString("key_raw", grant.raw).putString("key_ver", ver)
                        .putLong("hwm", Math.max(sp.getLong("hwm", 0),
                                Math.max(grant.now, now))).apply();
                // Whether the key is active is judged by the server's clock, not the phone's.
                active = grant.now < grant.expires;
                if (typedKey != null) note = active
                        ? "Ключ активирован."
                        : "Ключ принят, но его срок уже закончился.";
            } catch (AccessException e) {
                // A failed typed key only produces a message; the stored key and grant stay as
                // they were.
                if (typedKey != null) {
                    note = (e.offline
                            ? "Ключ не проверен: " + e.getMessage()
                            + ". Для активации ключа нужен интернет."
                            : "Ключ не принят: " + e.getMessage());
                } else if (e.denied) {
                    // Сервер отклонил ключ — сохранённый грант больше не годится.
                    sp.edit().remove("key_raw").remove("key_ver").apply();
                    note = "Ключ " + open + " больше не действует: " + e.getMessage();
                } else {
                    note = "Нет связи с сервером — работаю по последней проверке ("
                            + e.getMessage() + ").";
                    // When offline, a stored key grant that still verifies counts as active, which
                    // also skips the trial request below.
                    active = cached(ctx, sp, "android_key", mid) != null;
                }
            }
        }

        // The trial is requested whenever no key is active, including when there is no key at all.
        if (!active) {
            try {
                Grant tg = Access.request(url, pub, "android_trial", null, mid, ver, ua);
                sp.edit().putString("trial_raw", tg.raw).putString("trial_ver", ver)
                        .putLong("hwm", Math.max(sp.getLong("hwm", 0),
                                Math.max(tg.now, now))).apply();
            } catch (AccessException e) {
                // A message from the key step takes precedence over a trial error.
                if (note == null) note = (e.offline
                        ? "Нет связи с сервером проверки: " : "Проверка не удалась: ")
                        + e.getMessage();
            }
        }
        // Stored in milliseconds, unlike hwm, which is in seconds.
        sp.edit().putLong("checked", System.currentTimeMillis()).apply();
        return note;
    }

    /** Пересчитать состояние доступа по сохранённым грантам. Если часы телефона
     *  отстают от самого позднего времени сервера больше чем на 10 минут,
     *  доступ закрывается. */
    public static void evaluate(Context ctx, String note) {
        // Without enforcement access is always open, and the reminder alarm is neither scheduled
        // nor cancelled.
        if (!enforced(ctx)) {
            allowed = true;
            soon = false;
            summary = "Отладочная сборка · доступ не проверяется";
            message = "Отладочная сборка — доступ не проверяется.";
            return;
        }
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences("access", Context.MODE_PRIVATE);
        // Refreshes the cached key so buyUrl uses what is stored now.
        key = sp.getString("key", null);
        String mid;
        // If the device id cannot be read, neither grant can be verified, so access is closed.
        try { mid = Diag.machine(ctx); }
        catch (Exception e) {
            allowed = false; soon = false;
            summary = "Доступ не проверен";
            message = "Не удалось определить устройство.";
            return;
        }
        Grant key_ = cached(ctx, sp, "android_key", mid);
        Grant trial = cached(ctx, sp, "android_trial", mid);
        long now = System.currentTimeMillis() / 1000;
        long hwm = sp.getLong("hwm", 0);
        // Here expiry is measured by the phone clock, which the hwm test below guards.
        keyActive = key_ != null && now < key_.expires;
        String sum;
        String msg;
        boolean ok;
        long endsAt = 0;
        // Example: hwm 10000 with phone time 9300 blocks, since 9900 < 10000; phone time 9500
        // passes. Order of cases: clock, active key, active trial, expired key, expired trial,
        // nothing stored.
        if (hwm > 0 && now + 600 < hwm) {
            ok = false;
            sum = "Часы телефона переведены назад";
            msg = "Часы телефона переведены назад — верните верное время или "
                    + "подключитесь к интернету.";
        } else if (keyActive) {
            ok = true;
            endsAt = key_.expires;
            sum = "Ключ · осталось " + shortLeft(key_.expires - now);
            msg = "Ключ " + key_.key + " действует до " + date(key_.expires)
                    + " (осталось " + left(key_.expires - now) + ").";
        } else if (trial != null && now < trial.expires) {
            ok = true;
            endsAt = trial.expires;
            sum = "Пробный период · осталось " + shortLeft(trial.expires - now);
            msg = "Пробный период: осталось " + left(trial.expires - now)
                    + " (до " + date(trial.expires) + ")."
                    + (key_ != null ? "\nСрок ключа закончился " + date(key_.expires) + "." : "");
        } else if (key_ != null) {
            ok = false;
            sum = "Срок ключа закончился";
            msg = "Срок ключа закончился " + date(key_.expires)
                    + ". Продлите ключ — после оплаты новый срок подтянется сам.";
        } else if (trial != null) {
            ok = false;
            sum = "Пробный период закончился";
            msg = "Пробный период закончился " + date(trial.expires)
                    + ". Чтобы пользоваться дальше, купите ключ доступа.";
        } else {
            ok = false;
            sum = "Доступ не проверен — нужен интернет";
            msg = "Доступ ещё не проверен — нужен интернет. Первые 7 дней — бесплатно.";
        }
        allowed = ok;
        // 172800 s is two days; soon is only ever true while access is open.
        soon = ok && endsAt - now < 172800;
        summary = sum;

        // Напоминание за сутки до конца срока; перепланируется, только если
        // сменился срок или вид доступа.
        long until = ok ? endsAt : 0;
        boolean paid = keyActive;
        Context app = ctx.getApplicationContext();
        SharedPreferences rp = app.getApplicationContext()
                .getSharedPreferences("access", Context.MODE_PRIVATE);
        long endMs = until * 1000;
        // The -1 default never equals endMs, which is always 0 or more, so the first evaluation
        // always schedules.
        if (rp.getLong("remind_end", -1) != endMs || rp.getBoolean("remind_key", false) != paid) {
            rp.edit().putLong("remind_end", endMs).putBoolean("remind_key", paid).apply();
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // The same request code and Intent produce a matching PendingIntent, so cancel removes
            // the previously set alarm.
            PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(app, AccessReminder.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
            if (endMs > 0) {
                // One day before the end; if that moment has already passed, the reminder fires at
                // once instead of being scheduled.
                long at = endMs - 86400000L;
                if (System.currentTimeMillis() >= at) AccessReminder.remind(app);
                else am.set(AlarmManager.RTC_WAKEUP, at, pi);
            }
        }
        // The note from the check, if any, follows the state text on a new line.
        message = note != null && !note.isEmpty() ? msg + "\n" + note : msg;
    }

    /**
     * Only the largest whole unit is shown, rounded down: 90000 s gives "1 дн.", and anything
     * under two minutes gives "1 мин".
     */
    public static String shortLeft(long sec) {
        if (sec >= 86400) return (sec / 86400) + " дн.";
        if (sec >= 3600) return (sec / 3600) + " ч";
        return Math.max(1, sec / 60) + " мин";
    }

    /**
     * Проверить доступ в фоновом потоке; whenDone выполняется в главном потоке
     * по завершении, а если проверка уже идёт — без новой проверки.
     */
    public static void refresh(Context ctx, String typedKey, Runnable whenDone) {
        // Only the application context is handed to the worker thread.
        Context app = ctx.getApplicationContext();
        if (!enforced(app)) {
            evaluate(app, null);
            if (whenDone != null) MAIN.post(whenDone);
            return;
        }
        // If a check is already running, whenDone is posted right away and does not wait for that
        // check to finish.
        if (busy) { if (whenDone != null) MAIN.post(whenDone); return; }
        busy = true;
        MAIN.post(() -> { Runnable l = listener; if (l != null) l.run(); });
        // Id 0 selects the access-check branch of the shared Runnable.
        new Thread(new AccessManager$$ExternalSyntheticLambda0(app, typedKey, whenDone, 0),
                "access-check").start();
    }

    /** Открытый ключ сервера; в отладочной сборке его можно подменить настройкой debug_pub. */
    public static String pub(Context ctx) {
        String custom = CaptureVpnService.debuggable(ctx)
                ? ctx.getApplicationContext()
                        .getSharedPreferences("access", Context.MODE_PRIVATE)
                        .getString("debug_pub", "") : "";
        // An override is used only if it is exactly 64 lowercase hex characters; otherwise the
        // built-in key is returned.
        return custom.matches("[0-9a-f]{64}") ? custom
                : "7a31ae116ca8325f0bf16f77a6e5d805790503662dcaa347ab984941bcbb125f";
    }

    /** Отладочная сборка без debug_url доступ не проверяет. */
    public static boolean enforced(Context ctx) {
        // Non-debuggable builds always enforce access.
        if (!CaptureVpnService.debuggable(ctx)) return true;
        return !ctx.getApplicationContext()
                .getSharedPreferences("access", Context.MODE_PRIVATE)
                .getString("debug_url", "").isEmpty();
    }

    /** Сохранённый грант, если его подпись и привязка к устройству и версии верны; иначе null. */
    public static Grant cached(Context ctx, SharedPreferences sp, String kind, String mid) {
        // Any kind other than "android_key" reads the trial slots.
        String key = kind.equals("android_key") ? "key_raw" : "trial_raw";
        String ver = kind.equals("android_key") ? "key_ver" : "trial_ver";
        String gray = sp.getString(key, null), bound = sp.getString(ver, null);
        // A missing grant or missing bound version means there is no usable grant.
        if (gray == null || bound == null) return null;
        try {
            // Verifies against the version saved with the grant rather than the current one and,
            // for keys, against the stored key; a verification error returns null instead of
            // throwing.
            return Access.verify(gray, pub(ctx), kind,
                    kind.equals("android_key") ? sp.getString("key", null) : null,
                    mid, bound, null);
        } catch (AccessException e) {
            return null;
        }
    }

    public static String left(long sec) {
        // Example: 93784 s gives d=1, h=2, so "1 дн. 2 ч"; 3700 s gives "1 ч 1 мин"; 30 s gives "1
        // мин".
        long d = sec / 86400, h = (sec % 86400) / 3600;
        return d > 0 ? d + " дн. " + h + " ч"
                : h > 0 ? h + " ч " + (sec % 3600) / 60 + " мин"
                : Math.max(1, sec / 60) + " мин";
    }

    public static String date(long ts) {
        // A new formatter on each call, using the device's default time zone; ts is in seconds and
        // is converted to milliseconds.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", new Locale("ru"))
                .format(new Date(ts * 1000));
    }
}
