/*
 * Builds the board grid geometry for a layout template, plus helpers for hex cells and tube
 * frames. The constructor sets the column and row counts, the grid origin gx/gy and the cell size
 * cw/ch. slidris and blockudoku use fixed numbers. match3 and vault read cols/rows from the params
 * map and center the grid on x=540. hexCenter later reads the "cells" list from the same map,
 * which is kept in m.
 */
package ru.galnevik.pnstools.lite.hints;

import java.util.List;
import java.util.Map;

/** Геометрия ref-раскладки: slidris/blockudoku — точные константы; match3/vault
считаются из параметров объекта состояния. */
public final class BoardHints$Ref {
    public final Map m;
    public final int cols, rows;
    public final float gx, gy, cw, ch;

    public BoardHints$Ref(String tpl, Map params) {
        this.m = params;
        switch (tpl) {
            case "slidris": cols = 8; rows = 10; gx = 30f; gy = 426f; cw = 126.75f; ch = 126.6f; break;
            case "blockudoku": cols = 9; rows = 9; gx = 39.6f; gy = 480f; cw = 111.3f; ch = 111.3f; break;
            case "match3": {
                // A missing or non-numeric "cols" falls back to 7, and Math.max below turns zero
                // or negative counts into 1.
                int g = params.get("cols") instanceof Number ? ((Number) params.get("cols")).intValue() : 7;
                int rw = params.get("rows") instanceof Number ? ((Number) params.get("rows")).intValue() : 6;
                cols = Math.max(1, g); rows = Math.max(1, rw);
                cw = 144.6f; ch = 144.6f;
                // With the default 7x6 grid, gx = 540 - 7*144.6/2 = 33.9 and gy = 2064 - 6*144.6 =
                // 1196.4, so the bottom edge sits at 2064.
                gx = 540f - cols * cw / 2f; gy = 2064f - rows * ch; break;
            }
            case "vault": {
                int g = params.get("cols") instanceof Number ? ((Number) params.get("cols")).intValue() : 4;
                int rw = params.get("rows") instanceof Number ? ((Number) params.get("rows")).intValue() : 4;
                cols = Math.max(1, g); rows = Math.max(1, rw); cw = ch = 139.8f;
                // The grid is centered vertically on 1623. For 4x4, gx = 540 - 279.6 = 260.4 and
                // gy = 1623 - 279.6 = 1343.4.
                gx = 540f - cols * cw / 2f; gy = 1623f - rows * ch / 2f; break;
            }
            // Any other template gets a zero-size grid with no exception.
            default: cols = rows = 0; gx = gy = cw = ch = 0f;
        }
    }

    /** Гекс raw-координаты клетки (полу-стаггеред тайловая сетка). */
    public static float[] hexRaw(int cell) {
        // Cells are 1-based, seven per column, filled column by column, and odd columns move up
        // half a row. Cell 9 gives idx 8, col 1, row 1, rx 175.2 and ry 174.6 - 87.3 = 87.3.
        int idx = cell - 1, col = idx / 7, row = idx % 7;
        float rx = col * 175.2f, ry = row * 174.6f - (col % 2 == 1 ? 87.3f : 0f);
        return new float[]{rx, ry};
    }

    /** Рамка пробирки gi: первые baseCount идут рядами по 6, остальные — отдельным рядом ниже. */
    public static BoardHints$Shape tube(int gi, int baseCount, int targetCount, boolean primary, String label) {
        int base = Math.max(1, baseCount);
        int target = Math.max(base, targetCount);
        int row, col, n;
        // With base=8, gi 7 gets row 1, col 1 and n = min(6, 8-6) = 2. Tubes from index base
        // onward go to row (8+5)/6 = 2.
        if (gi < base) { row = gi / 6; col = gi % 6;
            n = Math.min(6, base - row * 6); }
        else { row = (base + 5) / 6; col = gi - base; n = Math.max(1, target - base); }
        // Each row is centered on 540 at a 155.2 step. For n=2 and col 1, ox = 0.5*155.2 + 540 =
        // 617.6. The frame is 102 wide and 354 tall.
        float ox = (col - (n - 1) / 2f) * 155.2f + 540f;
        float oy = row * 507f + 492f;
        return new BoardHints$Shape(0, ox - 51f, oy, ox + 51f, oy + 354f, primary, label);
    }

    public final float[] hexCenter(int cell) {
        // Finds the bounding box of every cell in params "cells". Entries that are not numbers
        // count as cell 1.
        float mnx = Float.MAX_VALUE, mxx = -Float.MAX_VALUE,
              mny = Float.MAX_VALUE, mxy = -Float.MAX_VALUE;
        Object cells = m.get("cells");
        if (cells instanceof List) for (Object c : (List) cells) {
            float[] p = hexRaw(c instanceof Number ? ((Number) c).intValue() : 1);
            mnx = Math.min(mnx, p[0]); mxx = Math.max(mxx, p[0]);
            mny = Math.min(mny, p[1]); mxy = Math.max(mxy, p[1]);
        }
        float[] raw = hexRaw(cell);
        // With no cells found, the raw offset is taken from 540,898.8. Otherwise the box center is
        // moved onto that point.
        if (mnx == Float.MAX_VALUE) return new float[]{540f + raw[0], 898.8f + raw[1]};
        return new float[]{540f + raw[0] - (mnx + mxx) / 2f,
                           898.8f + raw[1] - (mny + mxy) / 2f};
    }
}
