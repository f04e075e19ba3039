package ru.galnevik.pnstools.lite.core;

/** Один извлечённый кадр: номер и полезная нагрузка. */
public final class Frame {
    public final long seq;
    public final byte[] payload;

    public Frame(long seq, byte[] payload) {
        this.seq = seq;
        // payload is stored as given, not copied.
        this.payload = payload;
    }
}
