/*
 * Posts a one-time notification when the stored access end is at most a day and a minute away. The
 * receiver first re-evaluates access, then calls remind, which reads remind_end, remind_key and
 * remind_done from AccessManager's preferences. A reminder is sent once for each distinct end
 * time, with a tap action that opens AccessActivity and a button that opens the buy URL.
 */
package ru.galnevik.pnstools.lite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Напоминание об окончании доступа: если до конца срока остаётся не больше
 * суток (с минутным запасом), один раз присылает уведомление.
 */
public final class AccessReminder extends BroadcastReceiver {

    @Override public final void onReceive(Context ctx, Intent intent) {
        AccessManager.evaluate(ctx, null);
        remind(ctx);
    }

    public static void remind(Context ctx) {
        SharedPreferences p = AccessManager.prefs(ctx);
        long end = p.getLong("remind_end", 0);
        long now = System.currentTimeMillis();
        // The window is (now, now + 24h + 1 min]. An end 23 hours away passes, one 25 hours away
        // returns, and a missing value (0) always returns.
        if (end <= now || end - now > 24 * 3600_000L + 60_000L) return;
        if (p.getLong("remind_done", 0) == end) return;       // уже напоминали
        // The end time is recorded before the notification is built. A failed post is therefore
        // not retried for the same end, and only a new end value allows another reminder.
        p.edit().putLong("remind_done", end).apply();

        boolean keyed = p.getBoolean("remind_key", false);
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists under the same id does not make a second one, so
        // calling this on every reminder is harmless.
        nm.createNotificationChannel(new NotificationChannel("access",
                "Срок доступа", NotificationManager.IMPORTANCE_DEFAULT));

        String when = new SimpleDateFormat(
                "d MMMM в HH:mm", new Locale("ru")).format(new Date(end));
        String msg = keyed
                ? "Ключ доступа PNS Tools Lite действует до " + when
                : "Пробный период PNS Tools Lite закончится " + when;

        // Request codes 1 and 2 keep the two PendingIntents separate in the system's PendingIntent
        // table.
        PendingIntent buy = PendingIntent.getActivity(ctx, 1,
                new Intent(Intent.ACTION_VIEW, Uri.parse(AccessManager.buyUrl()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = PendingIntent.getActivity(ctx, 2,
                new Intent(ctx, AccessActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(ctx, "access")
                .setSmallIcon(R.drawable.ic_stat_pns)
                .setColor(0xffa3e635)
                .setContentTitle(keyed ? "Ключ скоро закончится"
                        : "Пробный период скоро закончится")
                .setContentText(msg + ". Продлите, чтобы подсказки не остановились.")
                .setStyle(new Notification.BigTextStyle().bigText(
                        msg + ". Продлите, чтобы подсказки не остановились — "
                        + "после оплаты новый срок подтянется сам."))
                .setContentIntent(open)
                .setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null,
                        keyed ? "Продлить" : "Купить ключ", buy).build())
                .build();
        try {
            // The fixed id 7 makes a later reminder replace an earlier one. The SecurityException
            // covers a missing notification permission, which is logged instead of crashing the
            // receiver.
            nm.notify(7, n);
        } catch (SecurityException e) {
            Diag.log("напоминание о сроке: нет разрешения на уведомления");
        }
    }
}
