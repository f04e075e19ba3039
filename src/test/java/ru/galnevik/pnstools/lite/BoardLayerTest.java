/*
 * Robolectric tests of BoardLayer, the overlay that turns marks from a hint page into frames and
 * arrows over the game board. Marks come in through OverlayService$Bridge in marks(), which sets
 * the service's game first; the layer keeps the resulting shapes in screen pixels, halved for this
 * 540 px wide configuration. The tests check frame coordinates for several templates, per-game
 * calibration set by touch and saved as "calib_<game>_dx/dy/k" in the "overlay" preferences, the
 * autohide timers and the board_hints switch. Native graphics mode lets onDraw be checked pixel by
 * pixel.
 */
package ru.galnevik.pnstools.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.galnevik.pnstools.lite.hints.BoardHints$Shape;

/** Board hints: marks from the page's bridge to frames on a 540 px wide screen (scale 0.5). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h1170dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardLayerTest {
    /**
     * Set by start(), or built by hand in the autohide test, where the service is never created.
     */
    OverlayService service;
    BoardLayer layer;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // The "overlay" preferences hold the board_hints switch, the autohide seconds and the
        // calibration values that the service and the layer read.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("overlay", Context.MODE_PRIVATE);
    }

    /** The service as the app runs it: it makes and attaches the layer while board_hints is on. */
    void start() {
        // create() runs onCreate, which makes the layer while board_hints is on; idle then runs
        // whatever it posted.
        service = Robolectric.buildService(OverlayService.class).create().get();
        layer = service.layer;
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void marks(String game, String json) {
        service.game = game;
        // Hands the JSON to the bridge as the page would, through
        // AppUpdater$$ExternalSyntheticLambda3; idle then lets the layer apply it on the main
        // thread.
        new AppUpdater$$ExternalSyntheticLambda3(new OverlayService$Bridge(service), json, 4).run();
        idle();
    }

    /**
     * Compares a shape's corners with the expected ones to within 0.01 px, and also checks its
     * primary flag.
     */
    static void frame(BoardHints$Shape s, float x1, float y1, float x2, float y2, boolean primary) {
        assertEquals(x1, s.x1, 0.01f);
        assertEquals(y1, s.y1, 0.01f);
        assertEquals(x2, s.x2, 0.01f);
        assertEquals(y2, s.y2, 0.01f);
        assertEquals(primary, s.primary);
    }

    /**
     * A single primary mark on the solitaire deck, reused by several tests.
     */
    static final String DECK = "{\"tpl\":\"solitaire\",\"params\":{},\"marks\":[{\"kind\":\"deck\",\"primary\":true}]}";

    @Test
    public void marksDrawWhereBoardHintsPutsThem() {
        start();
        marks("match3", "{\"tpl\":\"match3\",\"params\":{\"cols\":5,\"rows\":5},\"marks\":["
                + "{\"kind\":\"cell\",\"col\":2,\"row\":3,\"primary\":true,\"label\":\"1\"},"
                + "{\"kind\":\"arrow\",\"col\":0,\"row\":3,\"toCol\":4,\"toRow\":3}]}");
        assertTrue(layer.isShown());
        // One shape per mark, kept in mark order.
        assertEquals(2, layer.shapes.size());
        // gx = 540 - 5 * 144.6 / 2 = 178.5, gy = 2064 - 5 * 144.6 = 1341; cell (2, 3), halved.
        frame(layer.shapes.get(0), 233.85f, 887.4f, 306.15f, 959.7f, true);
        assertEquals("1", layer.shapes.get(0).label);
        // The arrow runs between cell centres; no "primary" is yellow (put).
        BoardHints$Shape a = layer.shapes.get(1);
        assertEquals(BoardLayer.ARROW, a.kind);
        frame(a, 125.4f, 923.55f, 414.6f, 923.55f, false);

        // Cells [1, 9] centre on (540, 898.8): cell 9 at (627.6, 942.45), frame ±80.
        marks("hexa_sort", "{\"tpl\":\"hexa_sort\",\"params\":{\"cells\":[1,9]},\"marks\":["
                + "{\"kind\":\"hex\",\"cell\":9,\"primary\":true},{\"kind\":\"wait\",\"i\":1}]}");
        // The hex 9 centre, halved, is (313.8, 471.225); the ±80 frame becomes ±40 on screen.
        frame(layer.shapes.get(0), 273.8f, 431.225f, 353.8f, 511.225f, true);
        // The wait mark is not primary and gets a frame of its own, 110 by 150 px on screen.
        frame(layer.shapes.get(1), 215f, 830f, 325f, 980f, false);

        // Tube 7 of base 8: second row of two, x 540 + 77.6 ± 51, y 999..1353.
        marks("flask", "{\"tpl\":\"flask\",\"params\":{\"base\":8,\"target\":10},\"marks\":["
                + "{\"kind\":\"tube\",\"i\":7,\"label\":2}]}");
        // 617.6 ± 51 gives 566.6..668.6, and y 999..1353; halving both gives these corners.
        frame(layer.shapes.get(0), 283.3f, 499.5f, 334.3f, 676.5f, false);
        // A numeric label comes out as text.
        assertEquals("2", layer.shapes.get(0).label);

        marks("solitaire", DECK);
        assertEquals(1, layer.shapes.size());
        // The deck spans 552..708 by 1560..1774 before halving.
        frame(layer.shapes.get(0), 276f, 780f, 354f, 887f, true);
        // onDraw: a green frame for "take" on the deck's left edge.
        Bitmap b = Bitmap.createBitmap(540, 1170, Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(b));
        // The left edge at x 276, roughly midway between 780 and 887, must carry exactly the TAKE
        // colour.
        assertEquals(BoardLayer.TAKE, b.getPixel(276, 833));

        marks("solitaire", "{\"tpl\":\"solitaire\",\"marks\":[]}");
        // An empty marks list clears every shape.
        assertTrue(layer.shapes.isEmpty());
    }

    /**
     * Builds a MotionEvent with one pointer for each (x, y) pair, with ids 0, 1 and so on; an odd
     * trailing value is dropped by the integer halving.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down and event time are both now, x and y precision are 1, and all other fields are 0.
        return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void calibrationMovesScalesAndIsSavedPerGame() {
        start();
        // apply updates the in-memory preferences at once, so the next marks call already reads
        // these values.
        prefs.edit().putFloat("calib_solitaire_dx", 10f).putFloat("calib_solitaire_dy", -20f)
                .putFloat("calib_solitaire_k", 1.5f).apply();
        marks("solitaire", DECK);
        // x · 0.5 · 1.5 + 10, y · 0.75 - 20.
        frame(layer.shapes.get(0), 424f, 1150f, 541f, 1310.5f, true);
        marks("match3", "{\"tpl\":\"match3\",\"params\":{},\"marks\":[{\"kind\":\"cell\",\"col\":0,\"row\":0}]}");
        // The solitaire calibration leaves match3 alone, since none is stored for it.
        frame(layer.shapes.get(0), 16.95f, 598.2f, 89.25f, 670.5f, false);

        marks("solitaire", DECK);
        // Calibration clears FLAG_NOT_TOUCHABLE so the layer gets touches, and shows the done
        // button.
        layer.calibrate("solitaire");
        idle();
        assertEquals(0, layer.lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertTrue(layer.done.isShown());
        // One finger moves by (30, 40); two fingers 100 → 150 apart scale by 1.5 about (150, 100).
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 140));
        // 1 << 8 puts pointer index 1 into the action's pointer-index bits.
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 200, 100));
        // A move with both points unchanged: 100 px between the fingers is the baseline for
        // scaling.
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 75, 100, 225, 100));
        // dx = 150 - (150 - 40) · 1.5 = -15, dy = 100 - (100 - 20) · 1.5 = -20, k = 2.25.
        assertEquals(2.25f, layer.calib.k, 1e-4f);
        // 552 · 0.5 · 2.25 - 15 = 606, and 1774 · 0.5 · 2.25 - 20 = 1975.75.
        frame(layer.shapes.get(0), 606f, 1735f, 781.5f, 1975.75f, true);
        // Done ends calibration, makes the layer touch-through again and stores the values for
        // this game only.
        layer.done.performClick();
        idle();
        assertFalse(layer.done.isShown());
        assertTrue((layer.lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(-15f, prefs.getFloat("calib_solitaire_dx", 0f), 1e-3f);
        assertEquals(-20f, prefs.getFloat("calib_solitaire_dy", 0f), 1e-3f);
        assertEquals(2.25f, prefs.getFloat("calib_solitaire_k", 0f), 1e-4f);
        assertFalse(prefs.contains("calib_match3_k"));
    }

    @Test
    public void hidesAfterAutohideAndTwoMinutesWithoutState() {
        // Not created: the running service stops after a minute here (access is closed).
        service = Robolectric.buildService(OverlayService.class).get();
        // Attached by hand, because without create() the service makes no layer.
        service.layer = layer = new BoardLayer(service);
        layer.attach();
        // Default: 5 s.
        marks("solitaire", DECK);
        // At 4.9 s the 5 s default autohide has not fired yet; 100 ms later it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(layer.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(layer.isShown());
        // A new state shows the hidden layer again.
        marks("solitaire", DECK);
        assertTrue(layer.isShown());
        // 0 = never: still the 2-minute limit without a new state.
        prefs.edit().putInt("board_autohide_s", 0).apply();
        marks("solitaire", DECK);
        // 119 s after the last marks the layer is still up; at 120 s the no-state limit hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(layer.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(layer.isShown());
    }

    @Test
    public void boardHintsOffShowsNothing() {
        // Switched off before the service is created.
        prefs.edit().putBoolean("board_hints", false).apply();
        start();
        marks("solitaire", DECK);
        // No layer is made while the switch is off.
        assertNull(service.layer);
        prefs.edit().putBoolean("board_hints", true).apply();
        // Turning the switch on while the service runs gives it a layer once the main looper has
        // run.
        idle();
        BoardLayer on = service.layer;
        marks("solitaire", DECK);
        assertTrue(on.isShown());
        prefs.edit().putBoolean("board_hints", false).apply();
        idle();
        // Switching it off again hides that same layer.
        assertFalse(on.isShown());
    }
}
