/*
 * Holds the state of one direction of one connection: its reassembly stream, a frame buffer whose
 * byte array starts empty, the direction flag, the conn key both directions share, and the
 * last-activity time used to drop quiet flows.
 */
package ru.galnevik.pnstools.lite.core;

public final class GameDecoder$Flow {
    public final TcpStream stream = new TcpStream();
    public final MiniJson frames;
    public final boolean server;
    public final String conn;
    public long lastMs;

    public GameDecoder$Flow(boolean server, String conn) {
        this.frames = new MiniJson();
        this.frames.s = new byte[0];
        this.server = server;
        this.conn = conn;
    }
}
