package ru.galnevik.pnstools.lite.hints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Опорная геометрия досок для подсказок: константы раскладок и разбор объекта состояния. */
public abstract class BoardHints {

public static final float[] BU_SLOT_X = {204f, 542f, 880f};
public static final float[] SO_DECK = {552f, 1560f, 708f, 1774f};
public static final float[] HX_WAIT_X = {270f, 540f, 810f};

/** Число из значения состояния либо def, если значение не Number. */
public static float floatOf(Object o, float def) {
    return o instanceof Number ? ((Number) o).floatValue() : def;
}

/** Целое из значения состояния либо def, если значение не Number. */
public static int intOf(Object o, int def) {
    return o instanceof Number ? ((Number) o).intValue() : def;
}

/**
 * Keeps only the Map entries of the list under topKey, and drops all others. A null state or a
 * non-list value gives an immutable empty list.
 */
public static List items(String topKey, Map state) {
    Object o = state == null ? null : state.get(topKey);
    if (!(o instanceof List)) return Collections.emptyList();
    ArrayList<Map> out = new ArrayList<>();
    for (Object e : (List) o) if (e instanceof Map) out.add((Map) e);
    return out;
}

}
