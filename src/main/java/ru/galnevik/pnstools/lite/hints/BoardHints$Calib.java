package ru.galnevik.pnstools.lite.hints;

/** Калибровка: сдвиг dx/dy и масштаб k. */
public final class BoardHints$Calib {
    public float dx, dy, k;

    /**
     * Default is the identity calibration: no offset and scale 1.
     */
    public BoardHints$Calib() {
        k = 1f;
    }

    // Все поля остаются нулевыми, включая k.
    public BoardHints$Calib(int unused) {
    }
}
