package ru.galnevik.pnstools.lite.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Хранилище (сейф): уровень (actId, passId, группа, открытые клетки gridSet), щелчки по нему,
 * последняя бомба, лопаты и пройденные уровни.
 */
public class VaultTracker {
    /** Finished levels: {passId, group, grid, clicks, ts}, oldest first (MiniGames keeps 50). */
    public final ArrayList history = new ArrayList();
    /** Cells of gridSet as Long, sorted. */
    public ArrayList grid = new ArrayList();
    /** sn of the click answers already counted. */
    public final Set seenSn = new HashSet();
    public double updated;
    /** Currency id of the shovel (learnt from a failed click) and its amount. */
    public Long shovel, shovels;
    public Long passId, group;
    public LinkedHashMap lastLevel, bomb;
    public long clicks;
    public Object act, winPass, buyCount;

    /**
     * Currency id → amount (Long → Long) of a server message: the entries of every "results" list
     * in it, each {currencyId or id, amount, num or count}.
     */
    public static LinkedHashMap amounts(Map obj) {
        LinkedHashMap out = new LinkedHashMap();
        ArrayList nodes = new ArrayList();
        J.walk(obj, nodes);
        for (Object node : nodes) {
            List results = J.list(J.map(node).get("results"));
            if (results == null) continue;
            for (Object o : results) {
                Map r = J.map(o);
                if (r == null) continue;
                Object id = r.containsKey("currencyId") ? r.get("currencyId") : r.get("id");
                Object amount = r.containsKey("amount") ? r.get("amount")
                    : r.containsKey("num") ? r.get("num") : r.get("count");
                if (id instanceof Number && amount instanceof Number) out.put(J.toLong(id), J.toLong(amount));
            }
        }
        return out;
    }
}
