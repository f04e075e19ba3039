/*
 * Decodes captured game traffic as it arrives. feedIp parses raw IPv4 or IPv6 packets, keeps only
 * TCP to or from port 8013, and reorders each direction's segments in a TcpStream, while
 * feedStream accepts bytes that are already in order; both hand contiguous bytes to take. take
 * appends them to the flow's frame buffer, cuts out whole magic-prefixed frames, unpacks gzip and
 * zlib layers inside each payload, scans every layer for JSON objects and passes them to
 * MiniGames.feed. Each hit is counted, serialized and, when Capture.listener is set, stored in the
 * overlay service and posted to its main handler. Flows are kept per direction, share a conn
 * string across both directions, and are dropped after five quiet minutes.
 */
package ru.galnevik.pnstools.lite.core;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import ru.galnevik.pnstools.lite.AccessManager$$ExternalSyntheticLambda0;
import ru.galnevik.pnstools.lite.AppUpdater$$ExternalSyntheticLambda5;
import ru.galnevik.pnstools.lite.Capture;
import ru.galnevik.pnstools.lite.Capture$$ExternalSyntheticLambda0;
import ru.galnevik.pnstools.lite.OverlayService;

/**
 * Потоковый декодер перехваченного трафика: один экземпляр разбирает байты по мере прихода,
 * собирает TCP-потоки и кадры и передаёт найденные состояния мини-игр дальше.
 */
public final class GameDecoder {
    /**
     * Its f$0 flag turns on one log line per decoded state.
     */
    public final Capture$$ExternalSyntheticLambda0 debug;
    public final MiniGames games;
    public final GameDecoder$Stats stats = new GameDecoder$Stats();

    /**
     * feedIp keys flows as "src:port>dst:port", while feedStream uses conn plus "<" for server or
     * ">" for client, so the two entry points never share an entry.
     */
    public final HashMap<String, GameDecoder$Flow> flows = new HashMap<>();
    public long nowMs;

    public GameDecoder(Capture$$ExternalSyntheticLambda0 debug, String shapes) { this.debug = debug; this.games = new MiniGames(shapes); }

    /** Отправить сырой IP-пакет. */
    public final void feedIp(byte[] b, int off, int len, long nowMs) {
        if (len < 20) return;                            // короче минимального IP-заголовка
        int version = (b[off] & 0xff) >> 4;
        int headerLen, totalLen, proto;
        String srcIp, dstIp;
        if (version == 4) {
            // IHL counts 32-bit words, so a first byte of 0x45 gives a 20-byte header.
            headerLen = (b[off] & 0x0f) * 4;
            totalLen = ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
            proto = b[off + 9] & 0xff;
            // Only the 13-bit fragment offset is kept; the flag bits are masked off.
            int frag = ((b[off + 6] & 0x1f) << 8) | (b[off + 7] & 0xff);
            if (frag != 0) return;                       // фрагмент — дальше не разобрать
            srcIp = ip4(b, off + 12); dstIp = ip4(b, off + 16);
        } else if (version == 6) {
            if (len < 40) return;
            headerLen = 40;
            // The IPv6 payload length excludes the fixed 40-byte header, so it is added back.
            // Extension headers are not walked, so only packets whose next-header field is TCP
            // itself get past the check below.
            totalLen = headerLen + (((b[off + 4] & 0xff) << 8) | (b[off + 5] & 0xff));
            proto = b[off + 6] & 0xff;
            srcIp = ip6(b, off + 8); dstIp = ip6(b, off + 24);
        } else return;
        if (proto != 6) return;                          // только TCP
        // The total length trims trailing bytes in the captured buffer; a total length of zero
        // falls back to the captured length.
        int ipEnd = off + (totalLen > 0 ? Math.min(totalLen, len) : len);
        int tcp = off + headerLen;
        if (ipEnd - tcp < 20) return;
        int sport = ((b[tcp] & 0xff) << 8) | (b[tcp + 1] & 0xff);
        int dport = ((b[tcp + 2] & 0xff) << 8) | (b[tcp + 3] & 0xff);
        // 8013 — порт игрового сервера
        boolean fromServer = sport == 8013;
        if (!fromServer && dport != 8013) return;
        // The 32-bit sequence number is read big-endian and masked to its unsigned value in a
        // long.
        long seq = ((long) (b[tcp + 4] & 0xff) << 24 | (b[tcp + 5] & 0xff) << 16 | (b[tcp + 6] & 0xff) << 8 | b[tcp + 7] & 0xff) & 0xffffffffL;
        int dataOff = ((b[tcp + 12] & 0xff) >> 4) * 4;
        boolean syn = (b[tcp + 13] & 2) != 0;
        off = tcp + dataOff;
        len = ipEnd - off;
        // Negative when the TCP data offset points past the end of the packet.
        if (len < 0) return;

        stats.packets++; stats.lastPacketMs = nowMs; this.nowMs = nowMs;
        String key = srcIp + ":" + sport + ">" + dstIp + ":" + dport;
        GameDecoder$Flow f = flows.get(key);
        if (f == null) {
            // conn одинаков для обоих направлений — иначе клиентский и серверный потоки одной сессии
            // МиниИгр не свяжутся.
            String conn = fromServer ? dstIp + ":" + dport + ">" + srcIp : srcIp + ":" + sport + ">" + dstIp;
            f = new GameDecoder$Flow(fromServer, conn); flows.put(key, f);
            stats.flowStartMs = nowMs;
        }
        f.lastMs = nowMs;
        TcpStream$Out out = TcpStream.NONE;
        TcpStream s = f.stream;
        TreeMap<Long, byte[]> pending = s.pending;
        // A SYN uses up one sequence number, so data starts at seq+1. Buffered segments are reset,
        // and seq is moved to next so any data the SYN carries lands at d == 0.
        if (syn) { s.next = (seq + 1) & 0xffffffffL; pending.clear(); s.pendingBytes = 0; s.holeSince = -1; seq = s.next; }
        if (len != 0) {
            // A negative next means no position is known yet, so the first data segment sets it.
            if (s.next < 0) s.next = seq;
            long d = TcpStream.diff(seq, s.next);
            // Example: next=1000, seq=990, len=30 gives d=-10, and the segment is trimmed to 20
            // bytes at 1000. A segment that lies wholly in the past keeps d < 0 and is dropped.
            if (d < 0 && -d < len) {                     // начало сегмента уже пришло — отрезаем повтор
                off += (int) -d; seq = s.next; len -= (int) -d; d = 0;
            }
            if (d > 0) {
                // сегмент после дыры — держим его до заполнения
                byte[] prev = pending.get(seq);
                // A segment is stored only if its seq is new or it is longer than the one held
                // there; pendingBytes grows by the difference.
                if (prev == null || prev.length < len) { byte[] store = new byte[len]; System.arraycopy(b, off, store, 0, len);
                    s.pendingBytes += len - (prev == null ? 0 : prev.length); pending.put(seq, store); }
                if (s.holeSince < 0) s.holeSince = nowMs;
                // Past 512 KiB of held data, or once the hole is stale, the gap is skipped and the
                // output is marked skipped.
                if (s.pendingBytes > 512 * 1024 || s.stale(nowMs)) out = new TcpStream$Out(s.skipGap(nowMs), true);
            } else if (d == 0) {
                ByteArrayOutputStream sink = new ByteArrayOutputStream(len + 256);
                sink.write(b, off, len);
                // next is moved past this segment before drain, so drain works from the new
                // position.
                s.next = (seq + len) & 0xffffffffL;
                s.drain(sink);
                if (pending.isEmpty()) s.holeSince = -1;
                out = new TcpStream$Out(sink.toByteArray(), false);
            }
        }
        // Called even when no bytes were produced, because a skipped gap must still reset the
        // frame buffer.
        take(f, out);
        // старые потоки удаляем, а застрявшие на дыре сегменты в тихих потоках дожимаем по тайм-ауту
        for (Iterator<GameDecoder$Flow> it = flows.values().iterator(); it.hasNext(); ) {
            GameDecoder$Flow g = it.next();
            if (g == f) continue;
            if (nowMs - g.lastMs > 5 * 60_000) { it.remove(); continue; }
            if (g.stream.stale(nowMs)) take(g, new TcpStream$Out(g.stream.skipGap(nowMs), true));
        }
    }

    /** Готовые байты потока. */
    public final void feedStream(String conn, boolean fromServer, byte[] data, int len, long nowMs) {
        stats.packets++; stats.lastPacketMs = nowMs; this.nowMs = nowMs;
        String key = conn + (fromServer ? "<" : ">");
        GameDecoder$Flow f = flows.get(key);
        if (f == null) { f = new GameDecoder$Flow(fromServer, conn); flows.put(key, f); stats.flowStartMs = nowMs; }
        f.lastMs = nowMs;
        // The exact-length copy matters because take measures the data by its array length, and
        // data may be longer than len.
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        take(f, new TcpStream$Out(copy, false));
        // No gap handling here because these bytes are already in order. The current flow was just
        // stamped, so it survives the sweep.
        for (Iterator<GameDecoder$Flow> it = flows.values().iterator(); it.hasNext(); )
            if (nowMs - it.next().lastMs > 5 * 60_000) it.remove();
    }

    /**
     * frames.s is the flow's byte buffer and frames.i its fill count. Whatever frames can be
     * completed are cut out, and any unfinished tail is kept for the next call.
     */
    public final void take(GameDecoder$Flow f, TcpStream$Out out) {
        MiniJson frames = f.frames;
        if (out.skipped) { stats.gaps++; frames.i = 0; }   // пропуск — начатый кадр уже не собрать
        // After a skip with no data, only the reset above takes effect.
        if (out.data.length == 0) return;
        if (frames.i + out.data.length > ((byte[]) frames.s).length) {
            // Example: an empty buffer that receives 100 bytes grows to max(0, 4196) = 4196 bytes.
            byte[] grown = new byte[Math.max(((byte[]) frames.s).length * 2, frames.i + out.data.length + 4096)];
            System.arraycopy((byte[]) frames.s, 0, grown, 0, frames.i); frames.s = grown;
        }
        System.arraycopy(out.data, 0, (byte[]) frames.s, frames.i, out.data.length);
        frames.i += out.data.length;
        // выделяем целые кадры (магия, длина, seq, тело); недособранный хвост остаётся в буфере
        ArrayList<Frame> tboxFrames = new ArrayList<>();
        // from is where the search for magic resumes, and cut is how many leading bytes are
        // dropped once the loop ends.
        int from = 0, cut;
        while (true) {
            byte[] buf = (byte[]) frames.s;
            int at = -1;
            search: for (int p = Math.max(0, from); p <= frames.i - 4; p++) {
                for (int k = 0; k < 4; k++) if (buf[p + k] != MiniJson.MAGIC[k]) continue search;
                at = p; break;
            }
            // Example: with 10 buffered bytes and no magic, cut is 7, so the last 3 bytes stay.
            if (at < 0) { cut = Math.max(from, frames.i - 3); break; }   // хвост может быть началом магии
            cut = at;
            // The magic and the size field take 8 bytes together.
            if (frames.i - at < 8) break;
            // size counts the bytes after that 8-byte header. Example: size=112 means the frame
            // spans 120 bytes, and its payload is the 100 bytes starting at at+20.
            int size = MiniJson.u32(buf, at + 4);
            // An implausible size means the match was not real magic, so the search resumes one
            // byte later.
            if (size < 12 || size > 32 * 1024 * 1024) { from = at + 1; continue; }
            // The frame is incomplete; cut = at keeps it, starting from its magic, for the next
            // call.
            if (frames.i - at < size + 8) break;
            long frameSeq = MiniJson.u32(buf, at + 12) & 0xffffffffL;
            byte[] payload = new byte[size - 12];
            System.arraycopy(buf, at + 20, payload, 0, size - 12);
            tboxFrames.add(new Frame(frameSeq, payload));
            from = at + size + 8;
        }
        // Moves the unconsumed tail to the front of the buffer.
        if (cut > 0) { byte[] buf = (byte[]) frames.s; System.arraycopy(buf, cut, buf, 0, frames.i - cut); frames.i -= cut; }
        for (Frame fr : tboxFrames) {
            stats.frames++;
            // The command is the first 4 payload bytes read as unsigned, or null if the payload is
            // shorter.
            Long cmd = fr.payload.length >= 4 ? Long.valueOf(MiniJson.u32(fr.payload, 0) & 0xffffffffL) : null;
            Long seq = fr.seq;

            // серверный ответ на запрос, который ждёт сессия
            boolean hasPending = false;
            if (f.server) {
                // Sessions are looked up by conn and their pending requests by frame seq; a
                // request counts only if its first element is non-null.
                MiniGames.Session s = (MiniGames.Session) games.sessions.get(f.conn);
                String[] pend = s == null ? null : (String[]) s.pending.get(seq);
                hasPending = pend != null && pend[0] != null;
            }
            ArrayList<byte[]> layers = new ArrayList<>(); layers.add(fr.payload);
            int room = 32 * 1024 * 1024;                 // общий предел распакованных слоёв одного кадра
            // Every offset is checked for a compression header, so each embedded stream becomes
            // its own layer. All layers together may not exceed room.
            for (int p = 0; p + 1 < fr.payload.length && room > 0; p++) {
                int h = fr.payload[p] & 0xff, h2 = fr.payload[p + 1] & 0xff; byte[] x = null;
                // Bytes 1f 8b start a gzip stream. A read error just means no stream at this
                // offset.
                if (h == 0x1f && h2 == 0x8b) { try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(fr.payload, p, fr.payload.length - p))) {
                    ByteArrayOutputStream o2 = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int rr; boolean over = false;
                    // Output that would pass the remaining room discards the whole layer, not just
                    // the excess.
                    while ((rr = gz.read(buf)) > 0) { if (rr > room - o2.size()) { over = true; break; } o2.write(buf, 0, rr); }
                    if (!over) x = o2.toByteArray(); } catch (IOException ig) {}
                } else if (h == 0x78 && (h2 == 0x9c || h2 == 0xda || h2 == 0x01)) {
                    Inflater inf = new Inflater();
                    try { inf.setInput(fr.payload, p, fr.payload.length - p); ByteArrayOutputStream o2 = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; boolean over = false;
                        while (!inf.finished()) { int rr = inf.inflate(buf); if (rr == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                            if (rr > room - o2.size()) { over = true; break; } o2.write(buf, 0, rr); }
                        if (!over) x = o2.toByteArray();
                    } catch (DataFormatException ig) {} finally { inf.end(); } }
                if (x != null && x.length > 0) { layers.add(x); room -= x.length; }
            }
            // The raw payload comes first, then each unpacked layer in the order it was found.
            bodies: for (byte[] body : layers) {
                // Серверный кадр без ожидающего запроса разбираем, только если в нём есть маркер
                // состояния игры (или результаты при активном Хранилище).
                if (f.server && !hasPending) {
                    // The markers include their quotes, so they match JSON keys such as "cells"
                    // rather than bare words.
                    boolean hit = false; for (byte[] m : SERVER_MARKERS) if (J.contains(body, m)) { hit = true; break; }
                    if (!hit && !(games.vault.shovel != null && J.contains(body, RESULTS))) continue bodies;
                }
                // ищем JSON-объекты в теле по скобкам
                ArrayList<JsonScan$Found> records = new ArrayList<>();
                for (int idx = 0; idx < body.length; ) {
                    // A candidate must start with '{' and, after optional whitespace, continue
                    // with '"' or '}', so text like "{1" is skipped.
                    int p = idx; while (p < body.length && body[p] != '{') p++; if (p >= body.length) break; idx = p + 1;
                    int q = p + 1; while (q < body.length && (body[q]==' '||body[q]=='\t'||body[q]=='\r'||body[q]=='\n')) q++; if (q < body.length && body[q] != '"' && body[q] != '}') continue;
                    int end = -1, depth = 0, instr = 0;
                    // Braces and brackets share one depth counter, and string contents are skipped
                    // with escapes honoured. In {"a":"}"} the quoted brace does not close the
                    // object.
                    for (int i = p; i < body.length; i++) { byte c = body[i];
                        if (instr != 0) { if (c == '\\') i++; else if (c == '"') instr = 0; continue; }
                        if (c == '"') instr = 1; else if (c == '{' || c == '[') depth++;
                        else if ((c == '}' || c == ']') && --depth == 0) { end = i + 1; break; } }
                    // Unbalanced up to the end of the body: the scan resumes just after this '{'.
                    if (end < 0) continue;
                    // If parsing fails, idx stays at p+1 so objects nested inside can still be
                    // found. If it succeeds, idx jumps past the whole object, so its nested
                    // objects are not reported again.
                    try { records.add(new JsonScan$Found(MiniJson.parse(new String(body, p, end - p, StandardCharsets.UTF_8)))); } catch (IllegalArgumentException bad) { continue; }
                    idx = end;
                }
                recs: for (JsonScan$Found rec : records) if (rec.value instanceof Map obj) {
                    // The timestamp is passed in seconds. A null hit means no game took this
                    // record.
                    double ts = nowMs / 1000.0; Games$Hit hit = games.feed(f.conn, f.server, cmd, seq, obj, ts);
                    if (hit == null) continue recs;
                    String game = hit.game;
                    stats.byGame.merge(game, 1L, Long::sum);
                    Map<String, Object> resOut = new LinkedHashMap<>(); resOut.put("game", game); resOut.put("data", hit.data); resOut.put("warnings", hit.warnings);
                    StringBuilder sb = new StringBuilder(); MiniJson.write(sb, resOut);
                    String json = sb.toString();
                    if (debug.f$0) Log.i("PNSLite", "состояние " + game + ": " + json.length() + " байт");
                    AppUpdater$$ExternalSyntheticLambda5 sink = Capture.listener;
                    // lastStates keeps only the latest JSON for each game.
                    if (sink != null) { OverlayService service = (OverlayService) sink.f$0; service.lastStates.put(game, json);
                        service.main.post(new AccessManager$$ExternalSyntheticLambda0(service, game, json, 2)); }
                }
            }
        }
    }

    /**
     * Built once as quoted ASCII keys; a server body needs at least one of them unless results are
     * wanted.
     */
    public static final byte[][] SERVER_MARKERS = markers("selectionZone", "shelfZone", "tempZone", "actionDtoList",
        "attacker", "defender", "reportInit", "blockMap", "blockBaseDtoMap", "cells", "blocks", "bottles",
        "configId", "waitCardList", "solitaireCard", "refreshWaitCard", "operaCardList", "cardBaseId", "cardType",
        "elems", "elemSupplies", "tripleBatchActions", "shapes", "gridSet", "answered");
    public static final byte[] RESULTS = markers("results")[0];

    /**
     * Example: "cells" becomes the bytes of "\"cells\"".
     */
    public static byte[][] markers(String... ns) { byte[][] r = new byte[ns.length][]; for (int i = 0; i < r.length; i++) r[i] = ("\"" + ns[i] + "\"").getBytes(StandardCharsets.US_ASCII); return r; }

    public static String ip4(byte[] b, int off) { return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "." + (b[off + 2] & 0xff) + "." + (b[off + 3] & 0xff); }
    /**
     * Prints eight groups in lowercase hex, with leading zeros dropped and no :: compression.
     */
    public static String ip6(byte[] b, int off) { StringBuilder sb = new StringBuilder(); for (int i = 0; i < 16; i += 2) { if (i > 0) sb.append(':'); sb.append(Integer.toHexString(((b[off + i] & 0xff) << 8) | (b[off + i + 1] & 0xff))); } return sb.toString(); }

    // человеческое название игры по её id
    public static String title(String game) { switch (game) {
        case "hexa_sort": return "Укладчик"; case "blockudoku": return "Тетромино"; case "flask": return "Реагенты";
        case "solitaire": return "Пасьянс"; case "match3": return "Коллекционер"; case "vault": return "Хранилище";
        case "triple_tiles": return "Подбор"; case "quiz": return "Тест Фокс"; case "slidris": return "Самоцветы";
        // Unknown ids give null.
        default: return null; } }
}
