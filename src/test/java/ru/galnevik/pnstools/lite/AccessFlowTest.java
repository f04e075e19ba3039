/*
 * Robolectric tests that drive the access gate through its shared preferences and read back the
 * static state of AccessManager. They cover a recheck with a stored key and no network, the clock
 * rollback guard built on the "hwm" value, and the reminder that AccessReminder posts for an
 * access end date. Each test writes its preferences with commit, so the values are stored before
 * the screen, evaluate or the receiver reads them.
 */
package ru.galnevik.pnstools.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The access check as the app runs it here: no network, no grant, so access stays closed. */
@RunWith(RobolectricTestRunner.class)
public class AccessFlowTest {
    /**
     * Robolectric's application for this test; the preferences from AccessManager.prefs and the
     * notification manager are both taken from it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void recheckWithAStoredKeyAndNoNetworkStaysClosedInRed() throws Exception {
        // commit rather than apply, so the key is stored before the activity is built and its buy
        // button can already show it.
        AccessManager.prefs(app).edit().putString("key", "ABCDE-12345-FGHIJ-67890").commit();
        AccessActivity screen = Robolectric.buildActivity(AccessActivity.class).setup().get();
        assertEquals("Продлить ключ ABCDE-12345-FGHIJ-67890", screen.buy.getText().toString());
        screen.recheck.performClick();
        // The recheck runs on a thread named "access-check"; joining it, for up to 20 s, makes its
        // result ready before the main looper runs what it posted back. If no such thread exists
        // the loop does nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("access-check")) t.join(20_000);
        // Runs the result the check posted to the main thread, which sets the status text and
        // colour.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AccessManager.busy);
        assertFalse(AccessManager.allowed);
        String shown = screen.status.getText().toString();
        // The status view shows AccessManager.message as is, so the static field and the screen
        // must agree.
        assertEquals(AccessManager.message, shown);
        assertTrue(shown, shown.contains("нужен интернет") && shown.contains("Нет связи с сервером"));
        assertEquals(Screen.RED, screen.status.getCurrentTextColor());
        // After a failed check the key field and both buttons are enabled again, so the user can
        // retry.
        assertTrue(screen.keyField.isEnabled() && screen.activate.isEnabled() && screen.recheck.isEnabled());
    }

    @Test public void clockSetBackBeyondTheHighWaterMarkClosesAccess() {
        // Seconds, the same unit the "hwm" values below are written in.
        long now = System.currentTimeMillis() / 1000;
        // A mark 661 s ahead of now counts as the clock set back, while 500 s ahead below does
        // not, so the allowed margin lies between those two.
        AccessManager.prefs(app).edit().putLong("hwm", now + 601 + 60).commit();
        AccessManager.evaluate(app, null);
        assertFalse(AccessManager.allowed);
        assertEquals("Часы телефона переведены назад", AccessManager.summary);
        AccessManager.prefs(app).edit().putLong("hwm", now + 500).commit();
        AccessManager.evaluate(app, null);
        // Inside the margin the rollback guard stays quiet and the summary falls back to the
        // no-network one.
        assertEquals("Доступ не проверен — нужен интернет", AccessManager.summary);
    }

    @Test public void reminderIsPostedOncePerEndDate() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // 23 hours from now, which is inside the reminder window; the end two days later below is
        // outside it.
        long end = System.currentTimeMillis() + 23 * 3600_000L;
        AccessManager.prefs(app).edit().putLong("remind_end", end).putBoolean("remind_key", true).commit();
        // the alarm of an end that no grant holds any more: evaluate drops it, nothing is posted
        new AccessReminder().onReceive(app, new Intent(app, AccessReminder.class));
        // 0 rather than the -1 default: the key is still there, but it no longer holds an end.
        assertEquals(0, AccessManager.prefs(app).getLong("remind_end", -1));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        AccessManager.prefs(app).edit().putLong("remind_end", end).putBoolean("remind_key", true).commit();
        // remind is called directly rather than through the receiver, so the stored end is used as
        // written.
        AccessReminder.remind(app);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(R.drawable.ic_stat_pns, posted.get(0).getSmallIcon().getResId());
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("Ключ доступа PNS Tools Lite действует до"));
        // The shade is cleared, yet the next call must not post again for the same end, so the
        // reminder keeps track of which end it has already covered.
        nm.cancelAll();
        AccessReminder.remind(app);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // an extension brings a new end, which gets its own reminder; an end two days away none yet
        AccessManager.prefs(app).edit().putLong("remind_end", end + 2 * 86400_000L).commit();
        AccessReminder.remind(app);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // The end plus 30 minutes is a new end inside the window, so it gets a reminder of its
        // own.
        AccessManager.prefs(app).edit().putLong("remind_end", end + 1800_000L).commit();
        AccessReminder.remind(app);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
