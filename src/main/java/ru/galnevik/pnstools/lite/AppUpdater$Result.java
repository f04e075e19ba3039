/*
 * Receives the installer session result sent through the PendingIntent from AppUpdater.commit and
 * maps its status to updater state and a message.
 */
package ru.galnevik.pnstools.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Outcome of the session, broadcast by {@link PackageInstaller}. */
public final class AppUpdater$Result extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing status is treated as a generic failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Pending user action opens the system confirmation screen and leaves the updater
            // state unchanged.
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            AppUpdater.set(AppUpdater.UPTODATE, "обновление установлено");
        } else {
            String why = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // Aborted, conflict or incompatible, and other failures each get their own message;
            // the last two append the system's status message.
            AppUpdater.set(AppUpdater.ERROR, status == PackageInstaller.STATUS_FAILURE_ABORTED
                  ? "установка отменена"
                  : status == PackageInstaller.STATUS_FAILURE_CONFLICT || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
                  ? "Android не принял обновление (подпись или версия не совпали): " + why
                  : "обновление не установилось: " + why);
        }
    }
}
