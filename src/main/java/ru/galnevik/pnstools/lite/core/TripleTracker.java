package ru.galnevik.pnstools.lite.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Поле triple_tiles, которое ведёт MiniGames: content — поля последней доски сервера без карт,
 * board — плитки на поле по id, tray — лоток, pending — ходы, ждущие ответа сервера.
 */
public class TripleTracker {
    /** Fields of a booster reply that are copied into content, as selectResult's are. */
    private static final String[] META = {"sn", "winPassId", "retractCardId", "challengePassId"};

    /** The last board's fields without its cards; null until a board arrives. */
    public LinkedHashMap content;
    /** id (Long) → tile on the board. */
    public LinkedHashMap board = new LinkedHashMap();
    /** Tiles in the tray (type 3), in the order they came in. */
    public ArrayList tray = new ArrayList();
    /** Picks the server has not confirmed yet: Object[]{tile, matched}, oldest first. */
    public final ArrayList pending = new ArrayList();
    public final ArrayList warnings = new ArrayList();

    /** Takes the reply's own counters (sn and the like) after a booster has moved tiles. */
    public void afterBooster(Map obj) {
        for (int i = 0; i < META.length; i++) {
            if (obj.containsKey(META[i])) content.put(META[i], obj.get(META[i]));
        }
    }
}
