/*
 * Robolectric tests that build each activity, find visible buttons by their label in the view
 * tree, click them, and check which activity or service is started next and what text appears.
 * Before each test, onboarding is marked done in the "overlay" preferences and Capture's counters
 * are set to 7 packets and 3 frames, so the counts the screens show are known. Tests that start an
 * access check join the "access-check" thread and then drain the main looper, because the check
 * delivers its results as posted messages.
 */
package ru.galnevik.pnstools.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's screens as a user meets them: start, access, help, settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;

    @Before public void onboarded() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is already stored when MainActivity is built;
        // clearing it, as the onboarding test does, sends MainActivity to OnboardingActivity
        // instead.
        app.getSharedPreferences("overlay", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit();
        // These counters are static and outlive a test, so they are reset here; 7 and 3 come back
        // as "Пакеты игры: 7" on the main screen and "Пакеты: 7, кадры: 3" in the help report.
        Capture.packets = 7;
        Capture.frames = 3;
    }

    /** Every text on the screen, in order; the README's start command prints them. */
    static List<TextView> texts(View v, List<TextView> out) {
        // Pre-order walk: a view is added before its children, so the list follows layout order;
        // Button extends TextView, so buttons are collected too.
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Returns the first Button whose label contains text as a substring and whose own visibility
     * is VISIBLE, or null; ancestors' visibility is not checked here.
     */
    static Button find(Activity a, String text) {
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>()))
            if (t instanceof Button && t.getText().toString().contains(text) && t.getVisibility() == View.VISIBLE) return (Button) t;
        return null;
    }

    /** The check thread posts its results before it ends, so joining it makes them all queued. */
    static void waitForCheck() throws InterruptedException {
        // Each matching thread is joined for at most 20 s; if none is alive, the loop does nothing
        // and the looper is still drained.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("access-check")) t.join(20_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void startsWithItsControls() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("=== " + main.getTitle() + " ===");
        for (TextView t : texts(main.getWindow().getDecorView(), new ArrayList<>()))
            if (t.getVisibility() == View.VISIBLE && t.isShown()) System.out.println((t instanceof Button ? "[" + t.getText() + "]" : t.getText()));
        // The label doubles as the assertion message, so a failure names the missing control.
        for (String control : new String[]{"Запустить подсказки и игру", "Открыть игру", "Подробности",
                "Разрешить окно поверх других приложений", "Настройки", "Справка"})
            assertTrue(control, find(main, control) != null);
        assertEquals(AccessManager.summary, main.summary.getText().toString());
        assertTrue(AccessManager.summary.contains("нужен интернет"));
        main.summary.performClick();
        // Robolectric only records started intents, so the test reads the next one to see where
        // the summary leads.
        assertEquals(AccessActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The details text is expected to include the packet counter of 7 set before the test.
        find(main, "Подробности").performClick();
        assertTrue(main.details.getText().toString().contains("Пакеты игры: 7"));
    }

    @Test public void firstRunOpensOnboardingThenMain() {
        app.getSharedPreferences("overlay", Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(OnboardingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The recorded intent is not launched, so the onboarding screen is built separately to go
        // on with the flow.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        find(onboarding, "Готово").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("overlay", Context.MODE_PRIVATE).getBoolean("onboarded", false));
    }

    @Test public void startWithAccessClosedRunsTheDeniedAction() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains any services MainActivity started on create, so the assertNull below sees only
        // what the start button caused.
        while (shadowOf(main).getNextStartedService() != null) { }
        main.start.performClick();
        waitForCheck();
        assertFalse(AccessManager.allowed);
        assertEquals(AccessManager.message, main.note.getText().toString());
        assertTrue(main.note.getText().toString().contains("нужен интернет"));
        assertEquals(View.VISIBLE, main.access.getVisibility());
        // With access refused, no service may be started and the capture service must not be
        // running.
        assertNull(shadowOf(main).getNextStartedService());
        assertFalse(CaptureVpnService.running);
    }

    @Test public void accessScreenChecksTheKeyLocallyFirst() throws Exception {
        AccessActivity screen = Robolectric.buildActivity(AccessActivity.class).setup().get();
        // An 11-character key fails the local check: no server request starts (busy stays false)
        // and the status turns red.
        screen.keyField.setText("abcde-12345");
        screen.activate.performClick();
        assertFalse(AccessManager.busy);
        assertTrue(screen.status.getText().toString().startsWith("Ключ — 20 букв и цифр"));
        assertEquals(Screen.RED, screen.status.getCurrentTextColor());
        // Tab, space and line break are dropped and letters upper-cased, regrouping the 20 letters
        // and digits as "ABCDE-12345-FGHIJ-67890".
        screen.keyField.setText("\tabcde 12345-fghij 67890\n"); // pasted with a tab and a line break
        screen.activate.performClick();
        assertEquals("ABCDE-12345-FGHIJ-67890", screen.keyField.getText().toString());
        // The well-formed key goes on to the server check, which fails without a server; the field
        // keeps the key.
        waitForCheck();
        // The server is unreachable: the key stays in the field for another try.
        assertEquals("ABCDE-12345-FGHIJ-67890", screen.keyField.getText().toString());
        assertTrue(screen.status.getText().toString().contains("Ключ не проверен"));
    }

    @Test public void helpSendsAReportByMail() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The report is sent as an ACTION_SENDTO intent with the version, the device manufacturer
        // from Build and the capture counters in its text.
        find(help, "Отправить отчёт").performClick();
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Версия: 1.0"));
        assertTrue(body, body.contains("Телефон: " + android.os.Build.MANUFACTURER));
        assertTrue(body, body.contains("Пакеты: 7, кадры: 3"));
    }

    @Test public void settingsAndHelpOpen() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(find(settings, "Проверить обновления") != null);
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The help screen links to AccessActivity.
        find(help, "Открыть «Доступ»").performClick();
        assertEquals(AccessActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }
}
