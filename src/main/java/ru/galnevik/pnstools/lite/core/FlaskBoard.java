package ru.galnevik.pnstools.lite.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Зеркало флаконов игры-сортировки. {@link #state()} — снимок состояния в виде словаря. */
public final class FlaskBoard {
    /** Прочие поля состояния; копируются в {@link #state()}. */
    public LinkedHashMap extra;
    /** Флаконы. */
    public ArrayList bottles;
    public long sn;
    public LinkedHashMap lastMove;

    public Map state() {
        // Built from J.deep copies. sn, bottles and lastMove overwrite same-named entries from
        // extra, and null bottles become an empty list.
        Map st = (Map) J.deep(extra);
        ArrayList b = bottles;
        st.put("bottles", J.deep(b == null ? new ArrayList() : b));
        st.put("sn", sn);
        st.put("lastMove", lastMove);
        return st;
    }
}
