/*
 * Models a 9×9 Block Sudoku board as flat cells indexed row*9+col, with the 27 units, rows,
 * columns and 3×3 boxes, precomputed as index lists. The constructor parses JSON metadata into
 * piece shapes keyed by integer id, each an array of [column, row] pairs. parseCoord converts
 * "row_col" strings into the same flat index that board and UNITS use.
 */
package ru.galnevik.pnstools.lite.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Зеркало поля Блок-Судоку 9×9. */
public final class BlockudokuTracker {

    /** Строки, столбцы и квадраты 3×3 поля как индексы клеток. */
    public static final int[][] UNITS = new int[27][];

    static {
        // Units 0–8 are rows, 9–17 columns and 18–26 boxes; for example unit 10 (column 1) holds
        // cells 1, 10, 19 … 73.
        for (int i = 0; i < 9; i++) {
            UNITS[i] = new int[9];
            UNITS[i + 9] = new int[9];
            for (int j = 0; j < 9; j++) {
                UNITS[i][j] = i * 9 + j;
                UNITS[i + 9][j] = j * 9 + i;
            }
            // Box i sits at box row i/3 and box column i%3; for i=5 that is boxRow 1, boxCol 2, so
            // its cells run from 3*9+6 = 33 to 5*9+8 = 53.
            int boxRow = i / 3, boxCol = i % 3;
            UNITS[i + 18] = new int[9];
            for (int j = 0; j < 9; j++) {
                UNITS[i + 18][j] = (boxRow * 3 + j / 3) * 9 + boxCol * 3 + j % 3;
            }
        }
    }

    /** id фигуры -> клетки [колонка, строка]. */
    public final HashMap shapes = new HashMap<>();
    public LinkedHashMap pieces = new LinkedHashMap<>();
    public boolean[] board;
    public Object score;
    public final ArrayList warnings = new ArrayList();

    public BlockudokuTracker(String meta) {
        Map root = (Map) MiniJson.parse(meta);
        for (Iterator it = root.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            List cells = (List) e.getValue();
            int[][] copy = new int[cells.size()][];
            for (int i = 0; i < copy.length; i++) {
                List p = (List) cells.get(i);
                // Only the first two numbers of each pair are read; any extra elements are
                // ignored.
                copy[i] = new int[] {((Number) p.get(0)).intValue(), ((Number) p.get(1)).intValue()};
            }
            // meta must be an object keyed by numeric id strings whose values are [column, row]
            // pairs. Any other shape throws.
            shapes.put(Integer.parseInt((String) e.getKey()), copy);
        }
    }

    /** «строка_колонка» -&gt; строка*9+колонка или -1 вне поля/мусор. */
    public static int parseCoord(Object v) {
        // Any value is stringified first, so null becomes "null" and gives -1; " 3 _ 4" gives
        // 3*9+4 = 31, while "9_0", "3", "a_b" or "1_2_3" give -1.
        String[] p = String.valueOf(v).split("_");
        if (p.length != 2) return -1;
        try {
            int r = Integer.parseInt(p[0].trim());
            int c = Integer.parseInt(p[1].trim());
            return (r < 0 || r >= 9 || c < 0 || c >= 9) ? -1 : r * 9 + c;
        } catch (NumberFormatException ignore) {
            return -1;
        }
    }
}
