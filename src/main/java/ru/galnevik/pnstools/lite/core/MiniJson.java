package ru.galnevik.pnstools.lite.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** JSON reading and writing, and the game frame's fixed fields. */
public final class MiniJson {
    /** Начало игрового кадра: "TBOX"; за ним size (u32 по +4), seq (u32 по +12), тело с +20. */
    public static final byte[] MAGIC = {'T', 'B', 'O', 'X'};

    /** The parser's text (a String) and position; GameDecoder$Flow keeps a byte[] and its fill here. */
    public Object s;
    public int i;

    public MiniJson() {
    }

    /**
     * Objects become LinkedHashMap, arrays ArrayList, integers Long (Double past the long range),
     * other numbers Double. Text after the value, or any malformed text, throws
     * IllegalArgumentException.
     */
    public static Serializable parse(String text) {
        if (text == null) throw new IllegalArgumentException("нет текста");
        MiniJson p = new MiniJson();
        p.s = text;
        Serializable v = p.value();
        p.space();
        if (p.i != text.length()) throw p.bad();
        return v;
    }

    /** The inverse of parse; other values are written as their text in quotes. */
    public static void write(StringBuilder out, Object value) {
        if (value == null) out.append("null");
        else if (value instanceof String) str(out, (String) value);
        else if (value instanceof Boolean || value instanceof Long || value instanceof Integer
                || value instanceof Short || value instanceof Byte) out.append(value);
        else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // JSON has no NaN or infinity.
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : String.valueOf(d));
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Object o : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (!first) out.append(',');
                first = false;
                str(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            for (Iterator it = ((Iterable) value).iterator(); it.hasNext(); ) {
                write(out, it.next());
                if (it.hasNext()) out.append(',');
            }
            out.append(']');
        } else str(out, String.valueOf(value));
    }

    /** Big-endian (network order) unsigned 32-bit word at off, as an int. */
    public static int u32(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    private static void str(StringBuilder out, String v) {
        out.append('"');
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    private IllegalArgumentException bad() {
        return new IllegalArgumentException("неверный JSON в позиции " + i);
    }

    private void space() {
        String t = (String) s;
        while (i < t.length() && (t.charAt(i) == ' ' || t.charAt(i) == '\t' || t.charAt(i) == '\n' || t.charAt(i) == '\r')) i++;
    }

    private char peek() {
        space();
        String t = (String) s;
        if (i >= t.length()) throw bad();
        return t.charAt(i);
    }

    private Serializable value() {
        char c = peek();
        String t = (String) s;
        if (c == '{') {
            i++;
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            if (peek() == '}') { i++; return m; }
            while (true) {
                if (peek() != '"') throw bad();
                String k = string();
                if (peek() != ':') throw bad();
                i++;
                m.put(k, value());
                char d = peek();
                i++;
                if (d == '}') return m;
                if (d != ',') throw bad();
            }
        }
        if (c == '[') {
            i++;
            ArrayList<Object> a = new ArrayList<>();
            if (peek() == ']') { i++; return a; }
            while (true) {
                a.add(value());
                char d = peek();
                i++;
                if (d == ']') return a;
                if (d != ',') throw bad();
            }
        }
        if (c == '"') return string();
        if (t.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (t.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (t.startsWith("null", i)) { i += 4; return null; }
        return number();
    }

    private String string() {
        String t = (String) s;
        i++;                                             // opening quote
        StringBuilder out = new StringBuilder();
        while (true) {
            if (i >= t.length()) throw bad();
            char c = t.charAt(i++);
            if (c == '"') return out.toString();
            if (c < 0x20) throw bad();
            if (c != '\\') { out.append(c); continue; }
            if (i >= t.length()) throw bad();
            char e = t.charAt(i++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (i + 4 > t.length()) throw bad();
                    try { out.append((char) Integer.parseInt(t.substring(i, i + 4), 16)); }
                    catch (NumberFormatException ex) { throw bad(); }
                    i += 4;
                    break;
                default: throw bad();
            }
        }
    }

    private Serializable number() {
        String t = (String) s;
        int start = i;
        if (i < t.length() && t.charAt(i) == '-') i++;
        int digits = i;
        while (i < t.length() && Character.isDigit(t.charAt(i))) i++;
        if (i == digits || (t.charAt(digits) == '0' && i - digits > 1)) throw bad();
        boolean whole = true;
        if (i < t.length() && t.charAt(i) == '.') {
            whole = false; i++;
            int f = i;
            while (i < t.length() && Character.isDigit(t.charAt(i))) i++;
            if (i == f) throw bad();
        }
        if (i < t.length() && (t.charAt(i) == 'e' || t.charAt(i) == 'E')) {
            whole = false; i++;
            if (i < t.length() && (t.charAt(i) == '+' || t.charAt(i) == '-')) i++;
            int f = i;
            while (i < t.length() && Character.isDigit(t.charAt(i))) i++;
            if (i == f) throw bad();
        }
        String n = t.substring(start, i);
        if (whole) {
            try { return Long.parseLong(n); } catch (NumberFormatException ex) { /* past the long range */ }
        }
        return Double.parseDouble(n);
    }
}
