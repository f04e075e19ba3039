/*
 * Runs one of two jobs, selected by classId. Case 0 is the update check started on the
 * update-check thread by AppUpdater.check. It asks Packets for the latest release, records the
 * time of the check and stores the release. It then sets UPTODATE, ERROR or AVAILABLE by comparing
 * version codes, the minimum SDK and the signing certificate. The default case sends diagnostics
 * and clears Diag.sent if that throws.
 */
package ru.galnevik.pnstools.lite;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import ru.galnevik.pnstools.lite.update.Updates$Release;
import ru.galnevik.pnstools.lite.update.Updates$UpdateException;
import ru.galnevik.pnstools.lite.vpn.Packets;

public final /* synthetic */ class AppUpdater$$ExternalSyntheticLambda4 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Context f$0;

    public /* synthetic */ AppUpdater$$ExternalSyntheticLambda4(Context context, int i) {
        this.classId = i;
        this.f$0 = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                Context context = this.f$0;
                try {
                    Updates$Release release = Packets.check(AppUpdater.installedVersion(context), "PNS-Tools-Lite/" + AppUpdater.installedVersion(context));
                    // The time is saved only after a successful check, because an UpdateException
                    // skips this line.
                    context.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putLong("last_check", System.currentTimeMillis()).apply();
                    // The release is stored even when it is not newer, and install reads it later.
                    AppUpdater.release = release;
                    long code = release.code;
                    long installed = 0;
                    try {
                        // If the package info can't be read, installed stays 0, so any release
                        // with a positive code counts as newer.
                        PackageInfo info = Diag.self(context);
                        // Uses the long version code on Android P and later, and the int
                        // versionCode before that.
                        installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                    // Equal codes count as up to date; for example, release 42 against installed
                    // 42 gives UPTODATE.
                    if (code <= installed) {
                        AppUpdater.set(AppUpdater.UPTODATE, "установлена последняя версия");
                        return;
                    } else if (release.minSdk > Build.VERSION.SDK_INT) {
                        AppUpdater.set(AppUpdater.ERROR, "версия " + release.version + " требует Android новее, чем на этом телефоне");
                        return;
                    } else {
                        String own = AppUpdater.ownCert(context);
                        String cert = release.cert;
                        // A different key is flagged only when both certificates are known. A null
                        // on either side gives the plain message, and state is AVAILABLE in both
                        // cases.
                        boolean otherKey = cert != null && own != null && !cert.equals(own);
                        AppUpdater.set(AppUpdater.AVAILABLE, otherKey
                              ? "доступна " + release.version + ", но установленная программа подписана другим ключом (тестовая сборка?) — обновление не встанет поверх: удалите её и установите заново с сайта"
                              : "доступна версия " + release.version);
                        return;
                    }
                } catch (Updates$UpdateException e) {
                    AppUpdater.set(AppUpdater.ERROR, e.getMessage());
                    return;
                }
            default:
                Context appContext = this.f$0;
                try {
                    Diag.send(appContext);
                    return;
                } catch (Exception e) {
                    Diag.sent = false;
                    return;
                }
        }
    }
}
