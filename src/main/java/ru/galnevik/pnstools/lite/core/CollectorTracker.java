/*
 * Rebuilds the board mirror of a collecting game from a reportInit message. load copies selected
 * setup fields into init, indexes elements by "row,col" and shapes by numeric id, and takes the
 * board size from the highest row and column seen. It then resets lastMove, pending, result and
 * warnings, so calling it again starts a fresh battle. elem, dictOrEmpty and key are the static
 * helpers that load uses to copy entries.
 */
package ru.galnevik.pnstools.lite.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Зеркало поля игры-сборщика: клетки, фигуры и счётчики из {@code reportInit}. */
public final class CollectorTracker {

    /**
     * Fields kept by elem: any other field of an incoming element is dropped, and a missing one is
     * stored as null.
     */
    public static final String[] ELEM_KEYS = {"row", "col", "colorId", "elemType", "state", "direction"};

    public LinkedHashMap init;
    /** «row,col» -&gt; элемент. */
    public LinkedHashMap board = new LinkedHashMap();
    public LinkedHashMap shapes = new LinkedHashMap();      // id -> описание фигуры
    public LinkedHashMap clears = new LinkedHashMap();
    public LinkedHashMap collect = new LinkedHashMap();
    public long rows, cols, count;
    public LinkedHashMap lastMove;
    public final LinkedHashMap pending = new LinkedHashMap();
    public Boolean result;
    public final ArrayList warnings = new ArrayList();

    public final void load(Map reportInit) {
        // The argument is the outer message: battleId is read from it, and everything else from
        // its nested reportInit object.
        Map ri = J.map(reportInit.get("reportInit"));
        init = J.obj("battleId", MiniGames.pyStr(reportInit.get("battleId")));
        String[] keys = {"passId", "maxCount", "addCount", "targets", "limits", "targetTypes"};
        // Missing setup fields still go into init, with null values.
        for (int i = 0; i < keys.length; i++) init.put(keys[i], ri.get(keys[i]));
        board = new LinkedHashMap();
        long maxRow = -1, maxCol = -1;
        // When J.truthy rejects elems, an empty list is iterated and the board stays empty.
        for (Object o : J.truthy(ri.get("elems")) ? J.list(ri.get("elems")) : new ArrayList()) {
            Map e = J.map(o);
            // An element with a repeated row and column overwrites the earlier one but keeps its
            // first position in the LinkedHashMap order.
            board.put(key(e.get("row"), e.get("col")), elem(e));
            maxRow = Math.max(maxRow, J.toLong(e.get("row")));
            maxCol = Math.max(maxCol, J.toLong(e.get("col")));
        }
        shapes = new LinkedHashMap();
        for (Object o : J.truthy(ri.get("shapes")) ? J.list(ri.get("shapes")) : new ArrayList()) {
            Map s = J.map(o);
            // Each shape is shallow-copied into a new map; shapes sharing an id replace each
            // other.
            shapes.put(J.toLong(s.get("id")), new LinkedHashMap(s));
        }
        // Size follows the largest indices seen: elements in rows 0..4 and columns 0..6 give 5×7,
        // and with no elements both maxima stay -1 and the size is 0×0.
        rows = maxRow + 1;
        cols = maxCol + 1;
        count = J.orZero(ri.get("count"));
        clears = dictOrEmpty(ri.get("clears"));
        collect = dictOrEmpty(ri.get("collectTypes"));
        lastMove = null;
        // pending and warnings are final, so they are cleared in place instead of being replaced.
        pending.clear();
        result = null;
        warnings.clear();
    }

    public static LinkedHashMap elem(Map e) {
        LinkedHashMap out = new LinkedHashMap();
        for (int i = 0; i < ELEM_KEYS.length; i++) out.put(ELEM_KEYS[i], e.get(ELEM_KEYS[i]));
        return out;
    }

    public static LinkedHashMap dictOrEmpty(Object v) {
        // Returns a new map either way, so later edits to clears or collect never reach the source
        // message.
        return J.truthy(v) ? new LinkedHashMap(J.map(v)) : new LinkedHashMap();
    }

    /** Ключ клетки «row,col»; числа записываются как целые. */
    public static String key(Object row, Object col) {
        // Non-numbers are used as their text, so key(2, "5") also gives "2,5" and string and
        // numeric coordinates land on the same cell key.
        return (row instanceof Number ? String.valueOf(J.toLong(row)) : String.valueOf(row))
                + "," + (col instanceof Number ? String.valueOf(J.toLong(col)) : String.valueOf(col));
    }
}
