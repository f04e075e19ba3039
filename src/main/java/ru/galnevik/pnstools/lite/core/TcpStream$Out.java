/*
 * Holds a byte chunk and a skipped flag; TcpStream.NONE is empty and not skipped.
 */
package ru.galnevik.pnstools.lite.core;

public final class TcpStream$Out {
    public final byte[] data;
    public final boolean skipped;

    public TcpStream$Out(byte[] data, boolean skipped) {
        this.data = data;
        this.skipped = skipped;
    }
}
