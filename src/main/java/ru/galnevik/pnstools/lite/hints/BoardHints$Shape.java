package ru.galnevik.pnstools.lite.hints;

/** Фигура подсказки: вид kind, прямоугольник x1,y1–x2,y2, признак primary и подпись label. */
public final class BoardHints$Shape {
    /**
     * Immutable. tube() always builds kind 0 with a 102x354 frame.
     */
    public final int kind; public final float x1, y1, x2, y2; public final boolean primary; public final String label;
    public BoardHints$Shape(int kind, float x1, float y1, float x2, float y2, boolean primary, String label) {
        this.kind = kind; this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; this.primary = primary; this.label = label;
    }
}
