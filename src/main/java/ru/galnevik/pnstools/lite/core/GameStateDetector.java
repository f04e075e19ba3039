/*
 * Decides which game a decoded JSON packet belongs to by checking which key names its maps and
 * lists carry, then returns a state object for that game. classify walks ORDER and calls detect
 * once per game name. Each branch of detect inspects the root, its "content" or
 * passDto.miniGameDto through miniGameContent, or every map gathered by a depth-first walk.
 * Depending on the game, the state is the root itself, a sub-map, or a fresh LinkedHashMap built
 * with obj, so its shape differs per game. detect only reads the input and never writes into it.
 * The static helpers treat values as a JSON decoder yields them: Map, List, Number, String,
 * Boolean or null.
 */
package ru.galnevik.pnstools.lite.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Identifies which of the nine supported games a JSON object belongs to and
 * extracts that game's state, using structural signatures only (field names as
 * they appear in the JSON). Never touches Android.
 *
 * <p>Detector order matters: the first detector that returns non-null wins.
 */
public abstract class GameStateDetector {

    /**
     * The fixed detector order. Detection returns as soon as one detector's
     * {@code detect} returns non-null, so this must never be sorted or
     * reordered.
     */
    public static final String[] ORDER = {
        "tidy_master", "card_duel", "blockudoku", "hexa_sort", "slidris",
        "flask", "solitaire", "match3", "triple_tiles",
    };

    /**
     * @param root the JSON object (Map/List/primitives); not mutated.
     * @param sceneIsGame whether the packet comes from a game scene.
     * @return Hit(game, state) for the first matching detector, or null when
     *         none matches. A detector that throws a RuntimeException counts
     *         as a non-match.
     */
    public static Games$Hit classify(Map<String, Object> root, boolean sceneIsGame) {
        // Order is the tie-breaker: a game-scene packet whose content holds "blocks" and which
        // also has a "bottles" map is reported as slidris, because slidris comes before flask.
        for (String game : ORDER) {
            Object state;
            try {
                // Catching per detector means one detector that throws does not stop the later
                // ones from being tried.
                state = detect(game, root, sceneIsGame);
            } catch (RuntimeException e) {
                state = null;
            }
            if (state != null) {
                return new Games$Hit(game, state);
            }
        }
        // Callers must expect null here as the no-game result, not a Hit.
        return null;
    }

    /**
     * In a game scene, hexa_sort needs all six of these keys on the content map, and one missing
     * key rejects it.
     */
    public static final String[] HEXA_KEYS = {
        "cards", "cells", "score", "waits", "refreshs", "lockScoreCells",
    };

    /**
     * In a game scene, any one of these on the root or on its "content" map is enough for
     * solitaire.
     */
    public static final String[] SOLITAIRE_KEYS = {
        "waitCardList", "solitaireCard", "refreshWaitCard", "operaCardList",
    };

    /**
     * match3 needs any one of these on the root or its mini game content, and only after the
     * hero-speciality rejection has passed.
     */
    public static final String[] MATCH3_KEYS = {
        "elems", "elemSupplies", "tripleBatchActions", "shapes",
    };

    /**
     * tidy_master counts how many of these keys a single map holds.
     */
    public static final String[] ZONE_KEYS = {
        "selectionZone", "shelfZone", "nextShelfZone", "tempZone",
    };

    /** Whether needle occurs in haystack. An empty needle always matches. */
    public static boolean contains(byte[] haystack, byte[] needle) {
        // The bound start + needle.length <= haystack.length keeps j in range. Example: haystack
        // {1,2,3} and needle {2,3} fail at start 0 and match at start 1. An empty needle skips the
        // inner loop, so start 0 returns true even for an empty haystack.
        for (int start = 0; start + needle.length <= haystack.length; start++) {
            boolean found = true;
            for (int j = 0; j < needle.length; j++) {
                if (haystack[start + j] != needle[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps are copied recursively into new LinkedHashMaps and lists into new ArrayLists, keeping
     * iteration order. Other values are shared rather than copied. A map key that isn't a String
     * throws ClassCastException.
     */
    public static Object deep(Object obj) {
        if (obj instanceof Map<?, ?>) {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                out.put((String) entry.getKey(), deep(entry.getValue()));
            }
            return out;
        }
        if (obj instanceof List<?>) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object item : (List<?>) obj) {
                out.add(deep(item));
            }
            return out;
        }
        return obj;
    }

    public static Object detect(String game, Map<String, Object> root, boolean sceneIsGame) {
        switch (game) {

            // Tidy Master: a node with at least two zone keys, not only
            // "nextShelfZone".
            case "tidy_master": {
                // Several other games switch to a move-packet check outside a scene instead of
                // rejecting outright.
                if (!sceneIsGame) {
                    return null;
                }
                for (Object node : walk(root)) {
                    // walk collects only maps, so candidate is never null here.
                    Map<String, Object> candidate = map(node);
                    int zones = 0;
                    boolean nonZoneZone = false;
                    for (String key : ZONE_KEYS) {
                        if (candidate.containsKey(key)) {
                            zones++;
                            if (!key.equals("nextShelfZone")) {
                                nonZoneZone = true;
                            }
                        }
                    }
                    // Example: {"shelfZone":..., "tempZone":...} gives zones=2 with the flag set,
                    // so the root is returned.
                    if (zones >= 2 && nonZoneZone) {
                        return root;
                    }
                }
                // Otherwise: a non-empty actionDtoList of maps, at least one with a "type".
                boolean ok = false;
                // This fallback visits every map and does not stop early; ok stays true once any
                // actionDtoList qualifies.
                for (Object node : walk(root)) {
                    List<Object> actions = list(map(node).get("actionDtoList"));
                    if (actions == null || actions.isEmpty()) {
                        continue;
                    }
                    boolean allMaps = true;
                    boolean hasType = false;
                    for (Object a : actions) {
                        if (a instanceof Map<?, ?>) {
                            if (((Map<?, ?>) a).containsKey("type")) {
                                hasType = true;
                            }
                        } else {
                            allMaps = false;
                        }
                    }
                    // Example: [{"type":1},{"id":2}] passes because every element is a map and one
                    // has a type, while [{"type":1},"x"] fails because of the string.
                    if (allMaps && hasType) {
                        ok = true;
                    }
                }
                return ok ? root : null;
            }

            // Card Duel: the battle report. Two sides; detect() returns the
            // full root.
            case "card_duel": {
                Map<String, Object> duel = map(root);
                if (!sceneIsGame || duel == null) {
                    return null;
                }
                Map<String, Object> packet = map(duel.get("content"));
                if (packet == null) {
                    return null;
                }
                Map<String, Object> nested = map(packet.get("report"));
                Map<String, Object> init = nested == null ? null : map(nested.get("reportInit"));
                Map<String, Object> withSides;
                boolean useInit;
                // A "report"."reportInit" map takes priority over sides placed directly on
                // "content". That choice decides where cardDto is read from.
                if (init != null) {
                    withSides = init;
                    useInit = true;
                } else if (packet.containsKey("attacker") || packet.containsKey("defender")) {
                    withSides = packet;
                    useInit = false;
                } else {
                    return null;
                }
                String[] sides = {"attacker", "defender"};
                for (String side : sides) {
                    Map<String, Object> s = map(withSides.get(side));
                    if (s == null) {
                        continue;
                    }
                    Map<String, Object> info = null;
                    if (useInit) {
                        // In the reportInit layout the card sits under each side's
                        // currentFightUnitInfo. An absent info becomes an empty map, so the next
                        // lookup yields null instead of throwing.
                        info = map(s.get("currentFightUnitInfo"));
                        if (info == null) {
                            info = obj();
                        }
                    } else {
                        info = s;
                    }
                    Map<String, Object> card = map(info.get("cardDto"));
                    if (card == null) {
                        card = obj();
                    }
                    // cardList and heapCardList hold int counts from ids(), which is why the check
                    // below casts them to Integer.
                    Map<String, Object> entry = obj(
                        "cardId", card.get("cardId"),
                        "cardList", ids(s.get("cardList")),
                        "heapCardList", ids(s.get("heapCardList")));
                    // Either side matching is enough. Example: an attacker without cardDto but
                    // with cardList [{"cardId":7}] gives a count of 1, and the root is returned.
                    if (entry.get("cardId") != null || (((Integer) entry.get("cardList")) > 0)
                            || (((Integer) entry.get("heapCardList")) > 0)) {
                        return root;
                    }
                }
                return null;
            }

            // Blockudoku: a "blockMap", or a "blockBaseDtoMap" with at least
            // three entries, on the root, its content or its mini game.
            case "blockudoku": {
                Map<String, Object> outer = map(root);
                if (!sceneIsGame || outer == null) {
                    return null;
                }
                // Candidates are tried in order: root, "content", then passDto.miniGameDto. The
                // first match is returned as the state, not the root.
                Map<String, Object> passDto = map(outer.get("passDto"));
                Object[] candidates = {
                    outer, outer.get("content"), passDto == null ? null : passDto.get("miniGameDto")
                };
                for (Object c : candidates) {
                    Map<String, Object> m = map(c);
                    if (m == null) {
                        continue;
                    }
                    boolean blocks = m.containsKey("blockMap");
                    if (!blocks) {
                        Object dtoMap = m.get("blockBaseDtoMap");
                        // size stays -1 for absent or other-typed values, so they never pass. A
                        // String counts its characters, so a three-character string passes just as
                        // a three-entry map does.
                        int size = -1;
                        if (dtoMap instanceof Collection<?>) {
                            size = ((Collection<?>) dtoMap).size();
                        } else if (dtoMap instanceof Map<?, ?>) {
                            size = ((Map<?, ?>) dtoMap).size();
                        } else if (dtoMap instanceof String) {
                            size = ((String) dtoMap).length();
                        }
                        blocks = size >= 3;
                    }
                    if (blocks) {
                        return m;
                    }
                }
                return null;
            }

            // Hexa Sort: outside a game scene the move packet carries
            // "cellId" and "cardId"; in a game scene the mini game content
            // must carry all of HEXA_KEYS.
            case "hexa_sort": {
                // Outside a scene the move packet itself is returned. It cannot also meet
                // solitaire's move rule, which requires cellId to be absent.
                if (!sceneIsGame) {
                    Map<String, Object> pkt = map(root);
                    if (pkt != null && pkt.containsKey("cellId") && pkt.containsKey("cardId")) {
                        return pkt;
                    }
                    return null;
                }
                Map<String, Object> content = miniGameContent(root);
                if (content == null) {
                    return null;
                }
                for (String k : HEXA_KEYS) {
                    if (!content.containsKey(k)) {
                        return null;
                    }
                }
                // o is non-null because miniGameContent returned a map, which requires root to be
                // a map. result defaults to 0L only when the key is absent; a present null is
                // kept.
                Map<String, Object> o = map(root);
                return obj("content", content,
                    "result", o.containsKey("result") ? o.get("result") : 0L);
            }

            // Solitaire: one of SOLITAIRE_KEYS, or a card with "id" and
            // "cardBaseId"/"cardType"; outside a game scene, a move with
            // "cardId" but no "cellId".
            case "solitaire": {
                Map<String, Object> data = map(root);
                if (data == null) {
                    return null;
                }
                if (sceneIsGame) {
                    // A missing or non-map content becomes an empty map, so the key tests below
                    // need no null checks.
                    Map<String, Object> inner = map(data.get("content"));
                    if (inner == null) {
                        inner = obj();
                    }
                    for (String k : SOLITAIRE_KEYS) {
                        if (data.containsKey(k) || inner.containsKey(k)) {
                            return data;
                        }
                    }
                    // inner is probed before data. Either one holding "id" plus a card key passes,
                    // and both cases return the root map.
                    for (Map<String, Object> probe : Arrays.asList(inner, data)) {
                        boolean isCard = probe.containsKey("cardBaseId") || probe.containsKey("cardType");
                        if (isCard && probe.containsKey("id")) {
                            return data;
                        }
                    }
                    return null;
                }
                // Outside a scene the move map is returned wrapped under "_solitaire_move" rather
                // than as-is.
                if (data.containsKey("cardId") && !data.containsKey("cellId")) {
                    return obj("_solitaire_move", data);
                }
                return null;
            }

            // Match3: nodes with a hero speciality (elems map plus
            // graphics/activates) are rejected.
            case "match3": {
                Map<String, Object> root3 = map(root);
                if (root3 == null) {
                    return null;
                }
                if (sceneIsGame) {
                    Map<String, Object> inner = miniGameContent(root3);
                    if (inner == null) {
                        inner = obj();
                    }
                    // The hero check runs first, so {"elems":{}, "graphics":[]} returns null even
                    // if a MATCH3_KEYS key is also present.
                    if (heroSpeciality(inner) || heroSpeciality(root3)) {
                        return null;
                    }
                    for (String k : MATCH3_KEYS) {
                        if (inner.containsKey(k) || root3.containsKey(k)) {
                            return root3;
                        }
                    }
                    return null;
                }
                // Outside a scene, a row/col swap without heroId is returned wrapped under
                // "_swap_request".
                if (root3.containsKey("row") && root3.containsKey("col")
                        && !root3.containsKey("heroId")) {
                    return obj("_swap_request", root3);
                }
                return null;
            }

            // Triple Tiles: a "cards" list whose first card has a "configId",
            // on a node without "cells".
            case "triple_tiles": {
                if (!sceneIsGame) {
                    return null;
                }
                for (Object node : walk(root)) {
                    Map<String, Object> m = map(node);
                    // Only the first card is inspected. Maps holding "cells" are skipped, which
                    // excludes maps carrying hexa_sort's cards and cells pair.
                    List<Object> cards = list(m.get("cards"));
                    if (cards == null || cards.isEmpty()) {
                        continue;
                    }
                    Object first = cards.get(0);
                    boolean hasConfig = first instanceof Map<?, ?>
                            && map(first).containsKey("configId");
                    if (hasConfig && !m.containsKey("cells")) {
                        return m;
                    }
                }
                return null;
            }

            case "flask": {
                if (!sceneIsGame) {
                    return null;
                }
                // The first map in depth-first order that has a "bottles" key wins, and only that
                // value is returned, in a fresh map.
                for (Object node : walk(root)) {
                    Map<String, Object> m = map(node);
                    if (m.containsKey("bottles")) {
                        return obj("bottles", m.get("bottles"));
                    }
                }
                return null;
            }

            case "slidris": {
                if (!sceneIsGame) {
                    return null;
                }
                // slidris needs only "blocks" on the mini game content. Its state has the same
                // content-plus-result shape as hexa_sort.
                Map<String, Object> content = miniGameContent(root);
                if (content == null || !content.containsKey("blocks")) {
                    return null;
                }
                Map<String, Object> outer = map(root);
                return obj("content", content,
                    "result", outer.containsKey("result") ? outer.get("result") : 0L);
            }

            // An unknown game name yields null.
            default:
                return null;
        }
    }

    /**
     * Builds a pre-order list in which each map comes before the maps nested in it. Lists are
     * descended into but never added themselves.
     */
    private static ArrayList<Object> walk(Object obj) {
        ArrayList<Object> out = new ArrayList<>();
        walk(obj, out);
        return out;
    }

    public static boolean heroSpeciality(Map<String, Object> node) {
        // True only when "elems" is a map rather than a list and either graphics or activates is
        // present as a key, whatever its value.
        return node.get("elems") instanceof Map<?, ?>
                && (node.containsKey("graphics") || node.containsKey("activates"));
    }

    /** Number of map entries in the list with a truthy "cardId". */
    public static int ids(Object players) {
        // Example: [{"cardId":5},{"cardId":0},"x"] counts 1, because 0 is falsy and the string
        // isn't a map. A non-list gives 0.
        int count = 0;
        List<Object> list = list(players);
        if (list != null) {
            for (Object p : list) {
                if (p instanceof Map<?, ?> && truthy(map(p).get("cardId"))) {
                    count++;
                }
            }
        }
        return count;
    }

    public static long intGet(Map<String, Object> m, String key, long fallback) {
        // A key present with a null value reaches toLong and throws; only an absent key yields
        // fallback.
        return m.containsKey(key) ? toLong(m.get(key)) : fallback;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object o) {
        // The same list object is returned through an unchecked cast; map works the same way.
        return (o instanceof List<?>) ? (List<Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object o) {
        return (o instanceof Map<?, ?>) ? (Map<String, Object>) o : null;
    }

    /** The "content" map, else "passDto"."miniGameDto", else null. */
    public static Map<String, Object> miniGameContent(Map<String, Object> root) {
        // Returns null for a null root. "content" wins over passDto even when both exist.
        Map<String, Object> outer = map(root);
        if (outer == null) {
            return null;
        }
        Map<String, Object> content = map(outer.get("content"));
        if (content != null) {
            return content;
        }
        Map<String, Object> passDto = map(outer.get("passDto"));
        return passDto == null ? null : map(passDto.get("miniGameDto"));
    }

    public static LinkedHashMap<String, Object> obj(Object... kvs) {
        // With no arguments this gives an empty mutable map, which detect uses as an empty
        // fallback.
        return with(new LinkedHashMap<String, Object>(), kvs);
    }

    /** Copy of base with the key/value pairs added; a trailing odd key is ignored. */
    public static LinkedHashMap<String, Object> with(Map<String, Object> base, Object... kvs) {
        // Later pairs overwrite earlier ones and any key from base. A non-String key throws
        // ClassCastException.
        LinkedHashMap<String, Object> m = new LinkedHashMap<>(base);
        for (int i = 0; i + 1 < kvs.length; i += 2) {
            m.put((String) kvs[i], kvs[i + 1]);
        }
        return m;
    }

    /** Null and falsy values default to 0. */
    public static long orZero(Object value) {
        // Example: "" gives 0 without parsing, while "abc" is truthy and makes toLong throw
        // NumberFormatException.
        return truthy(value) ? toLong(value) : 0L;
    }

    /** Floating values truncate toward zero; other input throws. */
    public static long toLong(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Double || value instanceof Float) {
            // Example: -2.7 becomes -2 and 2.9 becomes 2.
            return (long) ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            // The value is trimmed first, so " 42 " parses, while "4.2" throws
            // NumberFormatException.
            return Long.parseLong(((String) value).trim());
        }
        // null also lands here, so toLong(null) throws.
        throw new IllegalArgumentException("int(" + value + ")");
    }

    /** Truthiness of a decoded JSON value: null, false, zero and empty are false. */
    public static boolean truthy(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Compared as a double, so 0.0 and -0.0 are falsy and NaN is truthy.
            return ((Number) value).doubleValue() != 0.0;
        }
        if (value instanceof String) {
            return !((String) value).isEmpty();
        }
        if (value instanceof Collection<?>) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map<?, ?>) {
            return !((Map<?, ?>) value).isEmpty();
        }
        // Any other type counts as true.
        return true;
    }

    /** Depth-first; collects every Map node. */
    public static void walk(Object obj, ArrayList<Object> out) {
        if (obj instanceof Map<?, ?>) {
            // Each map is added before its values are visited.
            Map<String, Object> m = map(obj);
            out.add(m);
            for (Object v : m.values()) {
                walk(v, out);
            }
        } else if (obj instanceof List<?>) {
            for (Object v : list(obj)) {
                walk(v, out);
            }
        }
    }

    /** Numeric equality across Long/Double, booleans compared with numbers
     *  as 0/1, structural equality else. */
    public static boolean eq(Object a, Object b) {
        if (a instanceof Number && b instanceof Number
                && !(a instanceof Boolean) && !(b instanceof Boolean)) {
            // Example: 1L and 1.0 are equal through their double values.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof Boolean && b instanceof Number
                || a instanceof Number && b instanceof Boolean) {
            // Example: true and 1L both convert to 1, so they compare equal.
            return toLong(a) == toLong(b);
        }
        // Lists, maps and strings fall back to equals, and null equals only null.
        return a == null ? b == null : a.equals(b);
    }
}
