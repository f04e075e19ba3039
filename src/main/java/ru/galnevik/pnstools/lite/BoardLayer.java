package ru.galnevik.pnstools.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.galnevik.pnstools.lite.core.MiniJson;
import ru.galnevik.pnstools.lite.hints.BoardHints;
import ru.galnevik.pnstools.lite.hints.BoardHints$Calib;
import ru.galnevik.pnstools.lite.hints.BoardHints$Ref;
import ru.galnevik.pnstools.lite.hints.BoardHints$Shape;

/** Подсветка хода прямо на поле игры. */
public final class BoardLayer extends View {
    public static final int[] AUTOHIDE_CHOICES = {0, 3, 5, 10, 30, 60};
    /** With no new marks for this long the layer hides, whatever the autohide choice. */
    public static final long STALE_MS = 120_000L;
    /** Width of the reference geometry that BoardHints holds. */
    public static final float REF_W = 1080f;
    // Sizes BoardHints does not hold, chosen here as plain values in its 1080-wide geometry:
    // a hexa cell frame a little under the 175.2 x 174.6 cell step, so neighbouring frames don't
    // touch; the waiting stacks below the hex board (7 rows of 174.6 centred on 898.8 end near
    // 1510); the blockudoku piece slots below the grid (480 + 9 * 111.3 = 1481.7), 300 wide so
    // the three slots 338 apart keep a gap.
    public static final float HEX_HALF = 80f;
    public static final float WAIT_HALF_W = 110f, WAIT_Y1 = 1660f, WAIT_Y2 = 1960f;
    public static final float SLOT_HALF = 150f, SLOT_Y = 1760f;
    /** Kind of a BoardHints$Shape: a frame x1,y1–x2,y2, or an arrow from x1,y1 to x2,y2. */
    public static final int FRAME = 0, ARROW = 1;
    public static final int TAKE = 0xFF22E05A, PUT = Screen.YELLOW;

    public final WindowManager wm;
    public final WindowManager.LayoutParams lp;
    public final SharedPreferences prefs;
    public final Handler main = new Handler(Looper.getMainLooper());
    public final Runnable hide = () -> setVisibility(INVISIBLE);
    /** The marks in the reference geometry. */
    public final ArrayList<BoardHints$Shape> ref = new ArrayList<>();
    /** The same marks on the screen (scaled and calibrated): what onDraw draws. */
    public final ArrayList<BoardHints$Shape> shapes = new ArrayList<>();
    public String game;
    public BoardHints$Calib calib = new BoardHints$Calib();
    public boolean added, calibrating, addedBefore;
    public Button done;
    public WindowManager.LayoutParams doneLp;
    public float lastX, lastY, lastDist;
    public boolean anchored;
    public final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BoardLayer(Context context) {
        super(context);
        wm = context.getSystemService(WindowManager.class);
        prefs = context.getSharedPreferences("overlay", Context.MODE_PRIVATE);
        lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        // From Android 12 touches pass through another app's overlay only while its window alpha
        // is at most 0.8 (InputManager.getMaximumObscuringOpacityForTouch).
        lp.alpha = 0.8f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) AppUpdater$$ExternalSyntheticApiModelOutline0.shortEdges(lp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) lp.setFitInsetsTypes(0);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        text.setShadowLayer(4f, 0f, 0f, 0xFF000000);
        setVisibility(INVISIBLE);
    }

    /** Adds the full-screen window; touches pass through it. */
    public void attach() {
        if (added) return;
        wm.addView(this, lp);
        added = true;
    }

    /** Removes the window; an unfinished calibration is dropped unsaved. */
    public void detach() {
        if (calibrating) {
            calibrating = false;
            removeDone();
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            calib = loadCalib(game);
            place();
        }
        if (!added) return;
        wm.removeView(this);
        added = false;
    }

    /** Marks as the hint pages send them (format in README): replaces what is drawn. */
    public void setMarks(String game, String marksJson) {
        Map m;
        try {
            Object o = MiniJson.parse(marksJson);
            m = o instanceof Map ? (Map) o : null;
        } catch (IllegalArgumentException e) {
            m = null;
        }
        Map params = m != null && m.get("params") instanceof Map ? (Map) m.get("params") : new LinkedHashMap();
        String tpl = m != null && m.get("tpl") instanceof String ? (String) m.get("tpl") : String.valueOf(game);
        String key = game != null ? game : tpl;
        ref.clear();
        BoardHints$Ref r = new BoardHints$Ref(tpl, params);
        for (Object o : BoardHints.items("marks", m)) {
            BoardHints$Shape s = shape(r, params, (Map) o);
            if (s != null) ref.add(s);
        }
        // During «⤢ Подогнать» the calibration being adjusted stays in force.
        if (!calibrating) {
            this.game = key;
            calib = loadCalib(key);
        }
        place();
        setVisibility(VISIBLE);
        if (!calibrating) scheduleHide();
    }

    /** One mark in the reference geometry; null for an unknown kind or index. */
    public static BoardHints$Shape shape(BoardHints$Ref r, Map params, Map it) {
        boolean primary = Boolean.TRUE.equals(it.get("primary"));
        Object l = it.get("label");
        String label = l instanceof Number ? String.valueOf(BoardHints.intOf(l, 0)) : l == null ? null : String.valueOf(l);
        int i = BoardHints.intOf(it.get("i"), 0);
        switch (String.valueOf(it.get("kind"))) {
            case "cell": {
                float x = r.gx + BoardHints.floatOf(it.get("col"), 0f) * r.cw;
                float y = r.gy + BoardHints.floatOf(it.get("row"), 0f) * r.ch;
                return new BoardHints$Shape(FRAME, x, y, x + r.cw, y + r.ch, primary, label);
            }
            case "arrow":
                // From the centre of one grid cell to the centre of another.
                return new BoardHints$Shape(ARROW,
                        r.gx + (BoardHints.floatOf(it.get("col"), 0f) + 0.5f) * r.cw,
                        r.gy + (BoardHints.floatOf(it.get("row"), 0f) + 0.5f) * r.ch,
                        r.gx + (BoardHints.floatOf(it.get("toCol"), 0f) + 0.5f) * r.cw,
                        r.gy + (BoardHints.floatOf(it.get("toRow"), 0f) + 0.5f) * r.ch, primary, label);
            case "hex": {
                float[] c = r.hexCenter(BoardHints.intOf(it.get("cell"), 1));
                return new BoardHints$Shape(FRAME, c[0] - HEX_HALF, c[1] - HEX_HALF,
                        c[0] + HEX_HALF, c[1] + HEX_HALF, primary, label);
            }
            case "wait":
                if (i < 0 || i >= BoardHints.HX_WAIT_X.length) return null;
                return new BoardHints$Shape(FRAME, BoardHints.HX_WAIT_X[i] - WAIT_HALF_W, WAIT_Y1,
                        BoardHints.HX_WAIT_X[i] + WAIT_HALF_W, WAIT_Y2, primary, label);
            case "slot":
                if (i < 0 || i >= BoardHints.BU_SLOT_X.length) return null;
                return new BoardHints$Shape(FRAME, BoardHints.BU_SLOT_X[i] - SLOT_HALF, SLOT_Y - SLOT_HALF,
                        BoardHints.BU_SLOT_X[i] + SLOT_HALF, SLOT_Y + SLOT_HALF, primary, label);
            case "tube":
                return BoardHints$Ref.tube(i, BoardHints.intOf(params.get("base"), 0),
                        BoardHints.intOf(params.get("target"), 0), primary, label);
            case "deck": {
                float[] d = BoardHints.SO_DECK;
                return new BoardHints$Shape(FRAME, d[0], d[1], d[2], d[3], primary, label);
            }
            default:
                return null;
        }
    }

    /** The saved calibration of a mini-game; none saved is the identity. */
    public BoardHints$Calib loadCalib(String game) {
        BoardHints$Calib c = new BoardHints$Calib();
        c.dx = prefs.getFloat("calib_" + game + "_dx", 0f);
        c.dy = prefs.getFloat("calib_" + game + "_dy", 0f);
        c.k = prefs.getFloat("calib_" + game + "_k", 1f);
        return c;
    }

    /** Screen pixels per reference unit, before the calibration's k. */
    public float scale() {
        return (getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels) / REF_W;
    }

    /** Recomputes the screen shapes: scaled to the screen, then x·k + dx, y·k + dy. */
    public void place() {
        float s = scale() * calib.k;
        shapes.clear();
        for (BoardHints$Shape h : ref) shapes.add(new BoardHints$Shape(h.kind, h.x1 * s + calib.dx,
                h.y1 * s + calib.dy, h.x2 * s + calib.dx, h.y2 * s + calib.dy, h.primary, h.label));
        invalidate();
    }

    /** Hides after the chosen autohide time, and in any case after STALE_MS. */
    public void scheduleHide() {
        main.removeCallbacks(hide);
        long s = Math.max(0, prefs.getInt("board_autohide_s", 5));
        main.postDelayed(hide, s > 0 ? Math.min(s * 1000L, STALE_MS) : STALE_MS);
    }

    /** «⤢ Подогнать»: the layer takes touches until «Готово». */
    public void calibrate(String game) {
        if (!calibrating) addedBefore = added;
        if (game != null && !game.equals(this.game)) ref.clear();
        this.game = game;
        calib = loadCalib(game);
        calibrating = true;
        anchored = false;
        main.removeCallbacks(hide);
        lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (added) wm.updateViewLayout(this, lp);
        else attach();
        if (done == null) {
            done = new Button(getContext());
            done.setText("Готово");
            done.setOnClickListener(v -> finishCalibration());
            doneLp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            doneLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            doneLp.y = (int) (96 * getResources().getDisplayMetrics().density);
        }
        if (done.getParent() == null) wm.addView(done, doneLp);
        place();
        setVisibility(VISIBLE);
    }

    /** «Готово»: saves the calibration of the mini-game and lets touches through again. */
    public void finishCalibration() {
        if (!calibrating) return;
        calibrating = false;
        prefs.edit().putFloat("calib_" + game + "_dx", calib.dx).putFloat("calib_" + game + "_dy", calib.dy)
                .putFloat("calib_" + game + "_k", calib.k).apply();
        removeDone();
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (addedBefore) {
            wm.updateViewLayout(this, lp);
            scheduleHide();
        } else detach();
        invalidate();
    }

    public void removeDone() {
        if (done != null && done.getParent() != null) wm.removeView(done);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!calibrating) return false;
        int a = e.getActionMasked();
        int n = e.getPointerCount();
        float fx = 0f, fy = 0f;
        for (int p = 0; p < n; p++) {
            fx += e.getX(p);
            fy += e.getY(p);
        }
        fx /= n;
        fy /= n;
        float dist = n >= 2 ? (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)) : 0f;
        if (a == MotionEvent.ACTION_MOVE && anchored) {
            if (n >= 2 && lastDist > 0f && dist > 0f) {
                // Two fingers scale about their midpoint and move with it: the board point under
                // the old midpoint ends up under the new one.
                float k = Math.max(0.2f, Math.min(5f, calib.k * dist / lastDist));
                float ratio = k / calib.k;
                calib.dx = fx - (lastX - calib.dx) * ratio;
                calib.dy = fy - (lastY - calib.dy) * ratio;
                calib.k = k;
            } else {
                calib.dx += fx - lastX;
                calib.dy += fy - lastY;
            }
            place();
        }
        // A finger coming or going moves the midpoint: start again from the next move.
        anchored = a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE;
        lastX = fx;
        lastY = fy;
        lastDist = dist;
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A light shade shows that the layer takes touches while it is being fitted.
        if (calibrating) canvas.drawColor(0x33000000);
        float s = scale() * calib.k;
        line.setStrokeWidth(Math.max(3f, 8f * s));
        for (BoardHints$Shape h : shapes) {
            int color = h.primary ? TAKE : PUT;
            line.setColor(color);
            float cx, cy;
            if (h.kind == ARROW) {
                canvas.drawLine(h.x1, h.y1, h.x2, h.y2, line);
                double ang = Math.atan2(h.y2 - h.y1, h.x2 - h.x1);
                float head = 40f * s;
                for (double side : new double[]{-0.5, 0.5}) canvas.drawLine(h.x2, h.y2,
                        h.x2 - head * (float) Math.cos(ang + side), h.y2 - head * (float) Math.sin(ang + side), line);
                cx = h.x1;
                cy = h.y1;
            } else {
                float rad = 12f * s;
                canvas.drawRoundRect(h.x1, h.y1, h.x2, h.y2, rad, rad, line);
                cx = (h.x1 + h.x2) / 2f;
                cy = (h.y1 + h.y2) / 2f;
            }
            if (h.label != null) {
                text.setColor(color);
                text.setTextSize(Math.max(14f, 60f * s));
                canvas.drawText(h.label, cx, cy - (text.ascent() + text.descent()) / 2f, text);
            }
        }
    }
}
