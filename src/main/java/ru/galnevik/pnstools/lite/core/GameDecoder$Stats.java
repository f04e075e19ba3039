/*
 * Counters GameDecoder updates as data arrives: packets, frames, gaps, flow timing, and hits per
 * game kept in first-seen order.
 */
package ru.galnevik.pnstools.lite.core;

import java.util.LinkedHashMap;

public final class GameDecoder$Stats {
    public final LinkedHashMap<String, Long> byGame = new LinkedHashMap<>();
    public long packets;
    public long flowStartMs;
    public long lastPacketMs;
    public long frames;
    public long gaps;
}
