/*
 * Drives AppUpdater through SettingsActivity's update button against a local UpdateServer that
 * serves a 300,000-byte random apk as version 1.1, code 2, with two release notes. AppUpdater
 * keeps state, message, release and percent in static fields, so they are reset before each test;
 * Packets.UPDATES is pointed at the server and restored afterwards. tap() clicks the button, polls
 * until the background job has settled, then joins the "update-" threads and drains the looper so
 * the screen's listener has run. The last test calls the installer result receiver directly to see
 * how PackageInstaller statuses become state and message.
 */
package ru.galnevik.pnstools.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import ru.galnevik.pnstools.lite.stubs.UpdateServer;
import ru.galnevik.pnstools.lite.vpn.Packets;

/** Updates as the settings screen drives them, against the stand-in update server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Kept so stop() can restore the static URL that every test overwrites.
     */
    private final String home = Packets.UPDATES;
    private Application app;
    /**
     * apk is the file the server serves; cached is the app's download target in its cache
     * directory, checked to see whether a file was kept or removed.
     */
    private File apk, cached;
    private UpdateServer server;
    private SettingsActivity screen;

    @Before public void start() throws Exception {
        AppUpdater.state = AppUpdater.IDLE;
        AppUpdater.message = "";
        AppUpdater.release = null;
        AppUpdater.percent = 0;
        app = RuntimeEnvironment.getApplication();
        cached = new File(app.getCacheDir(), "update.apk");
        apk = File.createTempFile("app", ".apk");
        byte[] bytes = new byte[300_000];
        // A fixed seed gives the same bytes on every run, so the size and hash the server
        // advertises stay stable.
        new Random(1).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        // Code 2 is above the installed build, so the check offers the release; sameCodeIsUpToDate
        // lowers it to 1.
        server = new UpdateServer(apk, "1.1", 2, "Быстрее", "Исправлены ошибки");
        Packets.UPDATES = server.url();
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After public void stop() {
        server.close();
        apk.delete();
        Packets.UPDATES = home;
    }

    /** Taps the update button and waits until the background job is over. */
    private void tap() throws InterruptedException {
        screen.updButton.performClick();
        // Polls up to 400 times at 50 ms, about 20 s in all.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int s = AppUpdater.state;
            // After a session is made, the job ends when commit has removed the apk.
            if (installer().getAllSessions().isEmpty() ? s != AppUpdater.CHECKING && s != AppUpdater.DOWNLOADING
                    && s != AppUpdater.INSTALLING : !cached.exists()) break;
            Thread.sleep(50);
        }
        // The worker posts the screen's listener after setting the state; once it has ended, that
        // post is queued.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("update-")) t.join(20_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    @Test public void newerReleaseIsOfferedThenDownloadedCheckedAndHandedToInstaller() throws Exception {
        tap();
        // The first tap only checks; the message is included so a failure shows the error text.
        assertEquals(AppUpdater.message, AppUpdater.AVAILABLE, AppUpdater.state);
        // The request names the installed version both in the User-Agent and in the query.
        assertEquals("PNS-Tools-Lite/1.0", server.agent);
        assertEquals("version=1.0", server.query);
        assertEquals(server.sha256, AppUpdater.release.sha256);
        assertEquals("Установлена версия 1.0 · доступна версия 1.1", screen.updText.getText().toString());
        assertEquals(View.VISIBLE, screen.updNotes.getVisibility());
        assertEquals("Что нового:\n• Быстрее\n• Исправлены ошибки", screen.updNotes.getText().toString());
        // The 300,000-byte size is shown as 0.3 МБ on the button.
        assertEquals("Скачать и установить 1.1 (0.3 МБ)", screen.updButton.getText().toString());

        // Once install requests are allowed, the second tap downloads and checks the apk and opens
        // one install session for this package.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        tap();
        assertEquals(100, AppUpdater.percent);
        assertEquals(1, installer().getAllSessions().size());
        assertEquals(app.getPackageName(), installer().getAllSessions().get(0).getAppPackageName());
        assertFalse("the apk is removed once the session is committed", cached.exists());
        // Robolectric's installer answers the commit with no status: the receiver got it and reads a failure.
        assertEquals("обновление не установилось: null", AppUpdater.message);
    }

    @Test public void sameCodeIsUpToDate() throws Exception {
        // A code equal to the installed one counts as up to date: notes are hidden and the button
        // goes back to checking.
        server.code = 1;
        tap();
        assertEquals(AppUpdater.UPTODATE, AppUpdater.state);
        assertEquals("Установлена версия 1.0 · установлена последняя версия", screen.updText.getText().toString());
        assertEquals(View.GONE, screen.updNotes.getVisibility());
        assertEquals("Проверить обновления", screen.updButton.getText().toString());
    }

    @Test public void failedChecksGiveErrors() throws Exception {
        // A minimum SDK of 99 is above the device's level, so the release is refused with an
        // error.
        server.minSdk = 99;
        tap();
        assertEquals(AppUpdater.ERROR, AppUpdater.state);
        assertEquals("версия 1.1 требует Android новее, чем на этом телефоне", AppUpdater.message);
        // An unknown path answers 404, reported on the screen in red.
        Packets.UPDATES = server.base + "/missing.json";
        tap();
        assertEquals(AppUpdater.ERROR, AppUpdater.state);
        assertEquals("Установлена версия 1.0 · сервер обновлений ответил ошибкой 404", screen.updText.getText().toString());
        assertEquals(Screen.RED, screen.updText.getCurrentTextColor());
        // The apk's bytes are not JSON, so the reply is reported as not understood.
        Packets.UPDATES = server.base + "/app.apk";
        tap();
        assertEquals("сервер обновлений прислал непонятный ответ", AppUpdater.message);
        // With the server closed, the connection is refused and the exception's simple class name
        // ends the message.
        server.close();
        Packets.UPDATES = server.url();
        tap();
        assertEquals(AppUpdater.ERROR, AppUpdater.state);
        assertEquals("нет связи с сервером обновлений: ConnectException", AppUpdater.message);
    }

    @Test public void changedFileIsRejectedAndDeleted() throws Exception {
        tap();
        assertEquals(AppUpdater.AVAILABLE, AppUpdater.state);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] other = Files.readAllBytes(apk.toPath());
        // One bit of the served file is flipped after the check, so the download no longer matches
        // the sha256 taken from the offer; the file is deleted.
        other[1000] ^= 1;
        Files.write(apk.toPath(), other);
        tap();
        assertEquals(AppUpdater.ERROR, AppUpdater.state);
        assertEquals("файл обновления повреждён: SHA-256 не совпал", AppUpdater.message);
        assertFalse(cached.exists());
        // A 1000-byte file fails the size check against the 300,000 bytes advertised; one tap
        // brings back the offer after the error, the second downloads.
        Files.write(apk.toPath(), new byte[1000]);
        tap();
        tap();
        assertEquals("файл обновления не того размера: 1000 байт вместо 300000", AppUpdater.message);
        assertFalse(cached.exists());
        // Neither rejected file reaches the installer, so no session exists.
        assertTrue(installer().getAllSessions().isEmpty());
    }

    @Test public void installerResultBecomesState() {
        // The receiver is called directly with built intents, with no real install behind them.
        AppUpdater$Result result = new AppUpdater$Result();
        String status = PackageInstaller.EXTRA_STATUS;
        AppUpdater.state = AppUpdater.INSTALLING;
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the confirmation intent and keeps the state at INSTALLING.
        result.onReceive(app, new Intent().putExtra(status, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(AppUpdater.INSTALLING, AppUpdater.state);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertNotNull(shown);
        assertEquals(confirm.getAction(), shown.getAction());
        result.onReceive(app, new Intent().putExtra(status, PackageInstaller.STATUS_SUCCESS));
        assertEquals(AppUpdater.UPTODATE, AppUpdater.state);
        assertEquals("обновление установлено", AppUpdater.message);
        result.onReceive(app, new Intent().putExtra(status, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals(AppUpdater.ERROR, AppUpdater.state);
        assertEquals("установка отменена", AppUpdater.message);
        // For a conflict, the installer's status message is appended to the explanation.
        result.onReceive(app, new Intent().putExtra(status, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        assertEquals("Android не принял обновление (подпись или версия не совпали): INSTALL_FAILED_UPDATE_INCOMPATIBLE",
                AppUpdater.message);
    }
}
