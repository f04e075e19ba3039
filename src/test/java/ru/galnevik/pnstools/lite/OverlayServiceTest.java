/*
 * Robolectric tests of OverlayService, the floating hint window. Before each test, overlay
 * permission is granted and a ServiceController creates and starts the service; after each test it
 * is destroyed. States come in as GameDecoder hands them over, into lastStates plus a posted task.
 * The service then loads the game's asset page into its WebView and, once onPageFinished fires,
 * pushes the state as show(json, mode). The tests cover the bar, home and settings panels, which
 * states switch the page, the notification actions, window parameters set from the panel, renderer
 * recovery, the demo sample and closed access. Window presence is read from the shadow window
 * manager's list of views.
 */
package ru.galnevik.pnstools.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The hint window, started directly behind the access gate (access stays closed). */
@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    /**
     * A minimal flask state with no tubes and no warnings; other states are made from it by text
     * replacement.
     */
    static final String FLASK = "{\"game\":\"flask\",\"data\":{\"tubes\":[]},\"warnings\":[]}";

    ServiceController<OverlayService> controller;
    OverlayService service;

    @Before public void start() {
        // Permission to draw overlays, so the service can add its windows.
        ShadowSettings.setCanDrawOverlays(true);
        // startCommand(0, 1) passes flags 0 and start id 1.
        controller = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    @After public void stop() {
        controller.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As GameDecoder hands a state over. */
    void state(String game, String json) {
        service.lastStates.put(game, json);
        // Posted rather than called, so the service gets the state on the main thread as it would
        // in use; idle then runs it.
        service.main.post(new AccessManager$$ExternalSyntheticLambda0(service, game, json, 2));
        idle();
    }

    void pageLoaded() {
        WebView web = service.web;
        // Fires onPageFinished for the last loaded URL, as the WebView would; the service pushes
        // the pending state only at that point.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The exact JavaScript call the service is expected to evaluate; JSONObject.quote turns both
     * strings into quoted, escaped literals.
     */
    static String show(String json, String mode) {
        return "show(" + JSONObject.quote(json) + "," + JSONObject.quote(mode) + ")";
    }

    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews();
    }

    boolean windowShown() {
        List<View> w = windows();
        // The bar, the settings panel or the web view being attached each count as the window
        // being shown.
        return w.contains(service.bar) || w.contains(service.settings) || w.contains(service.web);
    }

    @Test public void stateOpensItsPageAndIsPushedOnceAfterLoad() {
        // Starting the service wires Capture.listener to it, and f$0 holds the service.
        assertEquals(Capture.listener.f$0, service);
        assertTrue(windows().contains(service.bar));
        assertFalse("no game yet: the home panel, no page", windows().contains(service.web));
        assertEquals(View.VISIBLE, service.home.getVisibility());
        barButton("⚙").performClick();
        assertEquals("the ⚙ panel takes the home panel's place", View.GONE, service.home.getVisibility());
        assertEquals(View.VISIBLE, service.settings.getVisibility());
        barButton("⚙").performClick();
        assertEquals(View.VISIBLE, service.home.getVisibility());

        state("flask", FLASK);
        assertEquals("file:///android_asset/hints/flask.html", shadowOf(service.web).getLastLoadedUrl());
        assertTrue(windows().contains(service.web));
        assertEquals(View.GONE, service.home.getVisibility());
        assertNull("nothing before the page has loaded", shadowOf(service.web).getLastEvaluatedJavascript());
        pageLoaded();
        assertEquals(show(FLASK, "full"), shadowOf(service.web).getLastEvaluatedJavascript());

        // A marker script whose only job is to show whether a later push overwrote it.
        service.web.evaluateJavascript("marker", null);
        state("flask", FLASK);
        assertEquals("the same state is not pushed twice", "marker", shadowOf(service.web).getLastEvaluatedJavascript());
        // "[]}" appears twice in FLASK, so both tubes and warnings become [1]; any change in the
        // text counts as a new state.
        String next = FLASK.replace("[]}", "[1]}");
        state("flask", next);
        assertEquals(show(next, "full"), shadowOf(service.web).getLastEvaluatedJavascript());

        // A new view mode hands the state again.
        service.prefs.edit().putString("mode", "text").apply();
        idle();
        assertEquals(show(next, "text"), shadowOf(service.web).getLastEvaluatedJavascript());
    }

    @Test public void homeGamesWithoutPageAndEarlyVaultChangeNothing() {
        state("flask", FLASK);
        state("home", "{\"game\":\"home\",\"data\":{},\"warnings\":[]}");
        state("castle", "{\"game\":\"castle\",\"data\":{},\"warnings\":[]}");
        // A capture flow that has only just started: a vault state with no clicks must not take
        // the window yet.
        Capture.flowStartMs = System.currentTimeMillis();
        state("vault", "{\"game\":\"vault\",\"data\":{\"clicks\":0},\"warnings\":[]}");
        assertEquals("flask", service.game);
        assertEquals(OverlayService.page("flask"), shadowOf(service.web).getLastLoadedUrl());

        // Two clicks show the vault at once.
        state("vault", "{\"game\":\"vault\",\"data\":{\"clicks\":2},\"warnings\":[]}");
        assertEquals("a click shows the vault", OverlayService.page("vault"), shadowOf(service.web).getLastLoadedUrl());
        state("flask", FLASK);
        // 61 s into the flow, a vault state without clicks takes over as well.
        Capture.flowStartMs = System.currentTimeMillis() - 61_000;
        state("vault", "{\"game\":\"vault\",\"data\":{\"clicks\":0},\"warnings\":[]}");
        assertEquals("a minute shows the vault", "vault", service.game);
    }

    Notification.Action action(String title) {
        // The service's notification has id 1; its actions are looked up by title.
        Notification n = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
        assertNotNull(n);
        for (Notification.Action a : n.actions)
            if (a.title.toString().equals(title)) return a;
        throw new AssertionError("no action " + title);
    }

    void fire(String title) {
        // The intent saved in the action's PendingIntent goes straight to onStartCommand, as a tap
        // would deliver it.
        Intent intent = shadowOf(action(title).actionIntent).getSavedIntent();
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    @Test public void notificationActionsDoWhatTheySay() {
        state("flask", FLASK);
        fire("Скрыть");
        assertFalse("the window is gone", windowShown());
        // Hiding removes the windows but keeps the board layer object.
        assertTrue(service.layer != null);
        fire("Показать");
        assertTrue(windows().contains(service.web) && windows().contains(service.bar));
        // After Показать the notification offers Скрыть again; action throws if it is missing.
        action("Скрыть");

        fire("Остановить");
        // Stopping sends CaptureVpnService a "stop" action and stops the service itself.
        Intent stop = shadowOf(service).getNextStartedService();
        assertEquals(CaptureVpnService.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop", stop.getAction());
        assertFalse(windowShown());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // Destroying the service also removes the board layer window, clears Capture.listener and
        // resets running.
        assertTrue("the board layer is gone too", windows().isEmpty());
        assertNull(Capture.listener);
        assertFalse(OverlayService.running);
    }

    /**
     * Adds v and then each of its descendants, depth first.
     */
    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    /**
     * Returns the first TextView under the bar whose text equals text.
     */
    View barButton(String text) {
        List<View> bar = new ArrayList<>();
        collect(service.bar, bar);
        for (View v : bar) if (v instanceof android.widget.TextView t && text.contentEquals(t.getText())) return v;
        throw new AssertionError("no " + text);
    }

    @Test public void panelSettingsLandInWindowParams() {
        state("flask", FLASK);
        List<View> views = new ArrayList<>();
        collect(service.settings, views);
        List<SeekBar> bars = new ArrayList<>();
        CheckBox through = null;
        for (View v : views) {
            if (v instanceof SeekBar s) bars.add(s);
            if (v instanceof CheckBox c && c.getText().toString().startsWith("Касания")) through = c;
        }
        // In panel order the first seek bar sets the width and the second the opacity; these
        // values give 300 dp and full opacity.
        bars.get(0).setProgress(160);
        bars.get(1).setProgress(70);
        idle();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) service.web.getLayoutParams();
        assertEquals(service.dp(300), lp.width);
        assertEquals(1f, lp.alpha, 0.001);
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The "Касания" checkbox makes the window touch-through: FLAG_NOT_TOUCHABLE is set and
        // alpha is capped at 0.8.
        through.setChecked(true);
        idle();
        lp = (WindowManager.LayoutParams) service.web.getLayoutParams();
        assertEquals("at most 80 % with touch-through", 0.8f, lp.alpha, 0.001);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        // ▦ turns the board hints off and on.
        View board = barButton("▦");
        // ▦ writes board_hints as false and drops the layer; a second click brings it back.
        board.performClick();
        idle();
        assertNull(service.layer);
        assertFalse(service.prefs.getBoolean("board_hints", true));
        board.performClick();
        idle();
        assertNotNull(service.layer);
    }

    @Test public void deadRendererIsReplacedWithTheSamePage() {
        state("flask", FLASK);
        pageLoaded();
        WebView old = service.web;
        // Returning true tells the WebView the app handled the renderer's death; otherwise Android
        // ends the app's process.
        assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old, null));
        // The replacement web view is made on the main looper.
        idle();
        assertNotSame(old, service.web);
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals(OverlayService.page("flask"), shadowOf(service.web).getLastLoadedUrl());
        assertTrue(windows().contains(service.web));
        assertFalse(windows().contains(old));
        pageLoaded();
        assertEquals("the new page starts from the last state",
                show(FLASK, "full"), shadowOf(service.web).getLastEvaluatedJavascript());
    }

    @Test public void demoShowsTheSampleWithoutBoardMarks() throws Exception {
        String demo;
        try (java.io.InputStream in = service.getAssets().open("hints/demo.json")) {
            demo = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        String game = new JSONObject(demo).getString("game");
        // The "demo" action loads the page of the sample's game and pushes the sample after load.
        service.onStartCommand(new Intent(service, OverlayService.class).setAction("demo"), 0, 2);
        assertEquals(OverlayService.page(game), shadowOf(service.web).getLastLoadedUrl());
        pageLoaded();
        assertEquals(show(demo, "full"), shadowOf(service.web).getLastEvaluatedJavascript());
        OverlayService$Bridge bridge = (OverlayService$Bridge) shadowOf(service.web).getJavascriptInterface("Bridge");
        String marks = "{\"tpl\":\"" + game + "\",\"params\":{},\"marks\":[]}";
        // Marks that arrive while the sample is showing leave layer.game null, so nothing is
        // drawn.
        bridge.marks(marks);
        idle();
        assertNull("the sample's marks are not drawn", service.layer.game);

        String real = FLASK.replace("flask", game);
        // A real state for the same game replaces the sample, and from then on marks reach the
        // layer.
        state(game, real);
        assertEquals(show(real, "full"), shadowOf(service.web).getLastEvaluatedJavascript());
        bridge.marks(marks);
        idle();
        assertEquals(game, service.layer.game);
    }

    @Test public void closedAccessRefusesTheCaptureRestart() {
        // With access closed, the restart button stops capture instead, stops the service and
        // posts notification 8.
        barButton("Перезапустить захват").performClick();
        assertEquals("stop, not restart", "stop", shadowOf(service).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(shadowOf(service.getSystemService(NotificationManager.class)).getNotification(8));
        // The Перезапуск action is refused the same way.
        fire("Перезапуск");
        assertEquals("stop", shadowOf(service).getNextStartedService().getAction());
    }

    @Test public void closedAccessStopsTheHints() {
        // The service stops on its own between 59 and 61 s after start, when it finds access
        // closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(windowShown());
        // Notification 8 carries AccessManager.message, which must not be empty.
        Notification told = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(8);
        assertEquals(AccessManager.message, told.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(AccessManager.message.isEmpty());
    }
}
