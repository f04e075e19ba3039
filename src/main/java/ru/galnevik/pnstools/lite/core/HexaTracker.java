package ru.galnevik.pnstools.lite.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Доска hexa_sort, которую ведёт MiniGames: content — последнее поле сервера, cards — клетка →
 * {id, layers}, warnings — расхождения с игрой.
 */
public class HexaTracker {
    public Object content;
    public Object cards;
    public ArrayList warnings;

    public HexaTracker() {
        this.cards = new LinkedHashMap();
        this.warnings = new ArrayList();
    }

    /**
     * The id → score map of content's key ("lockScoreCells": cell id → score that opens it,
     * "lockScoreCards": card id → score that frees it), ids as Long; empty when absent.
     */
    public LinkedHashMap locks(String key) {
        LinkedHashMap out = new LinkedHashMap();
        Map m = J.map(content);
        Map src = m == null ? null : J.map(m.get(key));
        if (src != null) for (Object o : src.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            out.put(J.toLong(e.getKey()), e.getValue());
        }
        return out;
    }

    /**
     * Plays out placing a stack on the board (cell id → HexaTracker$Cell, changed in place). A
     * changed stack takes the top layers of the neighbours whose top colour equals its own (one
     * {type: "merge", from, to, colour} per pour, neighbours by cellId); a neighbour that shows a
     * new top is checked in turn. A stack left with no matching neighbour clears a top layer of 10
     * or more ({type: "clear", cell, colour}) and is checked again. seen is the queue of stacks
     * still to check.
     */
    public static void pick(LinkedHashMap board, HexaTracker$Cell placed, ArrayList merges, ArrayList seen) {
        seen.add(placed);
        while (!seen.isEmpty()) {
            HexaTracker$Cell c = (HexaTracker$Cell) seen.remove(0);
            if (!active(c)) continue;
            Map top = top(c);
            Object colour = top.get("colour");
            ArrayList near = new ArrayList();
            for (int id : neighbours(c.cellId)) {
                HexaTracker$Cell n = (HexaTracker$Cell) board.get(id);
                if (n != null && active(n) && J.eq(top(n).get("colour"), colour)) near.add(n);
            }
            if (near.isEmpty()) {
                if (J.orZero(top.get("count")) < 10) continue;
                merges.add(J.obj("type", "clear", "cell", (long) c.cellId, "colour", colour));
                c.layers.remove(c.layers.size() - 1);
                if (c.layers.isEmpty()) c.cardId = 0;
                else seen.add(c);
                continue;
            }
            near.sort(new HexaTracker$$ExternalSyntheticLambda0(0));
            for (Object o : near) {
                HexaTracker$Cell n = (HexaTracker$Cell) o;
                Map from = (Map) n.layers.remove(n.layers.size() - 1);
                top.put("count", J.orZero(top.get("count")) + J.orZero(from.get("count")));
                merges.add(J.obj("type", "merge", "from", (long) n.cellId, "to", (long) c.cellId, "colour", colour));
                if (n.layers.isEmpty()) n.cardId = 0;
                else if (!seen.contains(n)) seen.add(n);
            }
            if (!seen.contains(c)) seen.add(c);
        }
    }

    /**
     * The pours as "from>to", ordered by from, then to, joined by ","; a pair poured twice appears
     * twice. Clears are left out. Example: "3>4,5>4".
     */
    public static String mergesString(ArrayList merges) {
        ArrayList entries = new ArrayList();
        for (Object o : merges) {
            Map m = (Map) o;
            if ("merge".equals(m.get("type")))
                entries.add(new AbstractMap.SimpleEntry(J.toLong(m.get("from")) + "," + J.toLong(m.get("to")), null));
        }
        entries.sort(new HexaTracker$$ExternalSyntheticLambda0(1));
        StringBuilder sb = new StringBuilder();
        for (Object o : entries)
            sb.append(sb.length() > 0 ? "," : "").append(((String) ((Map.Entry) o).getKey()).replace(',', '>'));
        return sb.toString();
    }

    /** A stack that takes part in pours: it has layers, and neither its cell nor its card is locked. */
    private static boolean active(HexaTracker$Cell c) {
        return c.cardId > 0 && c.lock == 0 && c.lockCard == 0 && c.layers != null && !c.layers.isEmpty();
    }

    private static Map top(HexaTracker$Cell c) {
        return (Map) c.layers.get(c.layers.size() - 1);
    }

    /**
     * Neighbours of a cell on the 6×7 board (ids 1..42, 7 to a column, odd columns half a row
     * higher, as BoardHints$Ref.hexRaw draws them).
     */
    private static int[] neighbours(int cell) {
        int col = (cell - 1) / 7, row = (cell - 1) % 7;
        // An even column meets rows row and row+1 of the columns beside it; an odd one row-1 and row.
        int up = col % 2 == 0 ? 0 : -1;
        int[][] around = {{0, -1}, {0, 1}, {-1, up}, {-1, up + 1}, {1, up}, {1, up + 1}};
        int[] out = new int[6];
        int n = 0;
        for (int[] d : around) {
            int c = col + d[0], r = row + d[1];
            if (c >= 0 && c < 6 && r >= 0 && r < 7) out[n++] = c * 7 + r + 1;
        }
        return Arrays.copyOf(out, n);
    }
}
