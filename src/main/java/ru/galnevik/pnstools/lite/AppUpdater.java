/*
 * Drives self-update through static state. check starts a background thread that fetches release
 * info, and install downloads the apk to the cache on another thread. commit streams the apk into
 * a PackageInstaller session whose result comes back through AppUpdater$Result. Every transition
 * goes through set, which records state and message, logs errors to Diag and posts listener to the
 * main thread. install needs a release from an earlier check, and both entry points refuse to
 * start while a download or install is running.
 */
package ru.galnevik.pnstools.lite;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import ru.galnevik.pnstools.lite.update.Updates$Release;
import ru.galnevik.pnstools.lite.vpn.Packets;

/**
 * Update engine of the installed build: check {@link Packets} → download to
 * cache → commit through {@link PackageInstaller}.
 *
 * State is plain static fields + a listener that is posted to the main thread
 * on every change.
 */
public abstract class AppUpdater {

    /** State codes held in state. */
    public static final int IDLE = 1;
    public static final int CHECKING = 2;
    public static final int UPTODATE = 3;
    public static final int AVAILABLE = 4;
    public static final int DOWNLOADING = 5;
    public static final int INSTALLING = 6;
    public static final int ERROR = 7;

    /**
     * Written by worker threads and the receiver and read by the UI, hence volatile. state and
     * message are written separately, so a reader can briefly see a new state with the old
     * message.
     */
    public static volatile int state = IDLE;
    public static volatile String message = "";
    public static volatile Updates$Release release;
    public static volatile int percent;
    /**
     * A single observer that receives no arguments and reads the static fields itself; when it is
     * null, nobody is told.
     */
    public static volatile Runnable listener;

    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Checks for a newer release on a background thread. */
    public static void check(Context context) {
        // A check is ignored during CHECKING, DOWNLOADING or INSTALLING, and it starts from any
        // other state.
        if (state == CHECKING || state == DOWNLOADING || state == INSTALLING) return;
        // The application context is captured so the thread does not hold on to an Activity.
        Context app = context.getApplicationContext();
        set(CHECKING, "проверяю…");
        new Thread(new AppUpdater$$ExternalSyntheticLambda4(app, 0), "update-check").start();
    }

    /** Downloads the release and hands it to the system installer. */
    public static void install(Context context) {
        Updates$Release r = release;
        // Needs a release from an earlier check; any state except DOWNLOADING and INSTALLING is
        // accepted, including UPTODATE.
        if (r == null || state == DOWNLOADING || state == INSTALLING) return;
        Context app = context.getApplicationContext();
        // Without permission to install packages, it opens this package's settings page and stays
        // AVAILABLE, so the user has to tap install again.
        if (!app.getPackageManager().canRequestPackageInstalls()) {
            set(AVAILABLE, "разрешите программе устанавливать обновления (переключатель в открывшихся настройках) и нажмите «Установить» ещё раз");
            context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + app.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // percent is reset so progress starts from 0 and the first change produces a message.
        percent = 0;
        set(DOWNLOADING, "скачиваю " + r.version + "…");
        new Thread(new AppUpdater$$ExternalSyntheticLambda3(app, r, 0), "update-install").start();
    }

    /** Hands the downloaded apk to the session installer; state follows via the Result receiver. */
    public static void commit(Context context, File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
              new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this app's own package.
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("PNSTools.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                // Copies in 64 KiB chunks until read returns no more bytes, and fsync flushes the
                // session data before commit.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                session.fsync(out);
            }
            // The request code is the session id. FLAG_MUTABLE on Android S and later lets the
            // installer add its status extras to the broadcast intent.
            session.commit(PendingIntent.getBroadcast(context, id, new Intent(context, AppUpdater$Result.class),
                  PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
        }
        // Deletes the apk once the session has its copy; if anything above throws, case 0 of the
        // install runnable deletes it instead.
        apk.delete();
    }

    /** SHA-256 of the certificate this very build is signed with. */
    public static String ownCert(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Uses the current signing certificates on Android P and later and the legacy
            // signatures list before that; only the first one is hashed.
            Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                  ? pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo.getApkContentsSigners()
                  : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return Packets.hexOf(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            // Any failure gives null, which turns off the other-key warning in the update check.
            return null;
        }
    }

    public static String installedVersion(Context context) {
        try {
            return Diag.self(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "?" instead of throwing, and that value also goes to Packets as the
            // installed version.
            return "?";
        }
    }

    public static void set(int s, String msg) {
        state = s;
        message = msg;
        // every failed outcome goes to the diagnostic log
        if (s == ERROR) Diag.log("обновление: " + msg);
        // listener is read once so a concurrent change can't null it between the test and the
        // post, and posting makes it run on the main thread even when set is called from a worker.
        Runnable l = listener;
        if (l != null) MAIN.post(l);
    }
}
