/*
 * Keeps a per-user record of which mini-game each socket message belongs to, and returns a board
 * snapshot whenever a message changes a tracked board. feed is the only entry point. It resolves
 * the game for a client message from an explicit gameId, from the move code and required keys in
 * SIGNATURES, or from J.classify. For a server reply it uses the game remembered under the reply's
 * seq, checked against J.classify. It then wraps the message in an Ev and hands it to the matching
 * per-game handler, which mutates that Ev's kind, data and warnings. Client moves mostly record
 * pending moves or apply a local prediction, and server replies load or correct the board. The
 * per-game trackers are single instances shared by every user in sessions; a Session only holds
 * its active game and its seq-to-game map.
 */
package ru.galnevik.pnstools.lite.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Трекер мини-игр: по сообщениям сокета ведёт доску игры (hexa_sort, solitaire,
 *  match3, flask, triple_tiles, blockudoku), а также викторину и сейф. */
public final class MiniGames {

    /**
     * Keyed by the user string passed to feed. An entry is created lazily on that user's first
     * message, and no code here removes one.
     */
    public final HashMap sessions = new HashMap();
    /**
     * Each tracker below exists once per MiniGames and is not per user, so two users playing the
     * same game at once write into the same tracker state.
     */
    public final HexaTracker hexa = new HexaTracker();
    public final TripleTracker triple = new TripleTracker();
    public final FlaskBoard flask = new FlaskBoard();
    public final SolitaireTracker solitaire = new SolitaireTracker();
    public final CollectorTracker collector = new CollectorTracker();
    public final VaultTracker vault = new VaultTracker();
    public final QuizTracker quiz = new QuizTracker();
    /**
     * Null when the constructor got a null shapes string; the blockudoku branch of feed then
     * breaks out at once and never returns a board.
     */
    public final BlockudokuTracker tetro;

    /**
     * A client message whose code is in this set is not treated as a real move: it skips
     * SIGNATURES matching, its seq is remembered with a null game, and only J.classify can still
     * assign it a game.
     */
    public static final HashSet SYSTEM_CODES = new HashSet(
        Arrays.asList(0L, 1001L, 1007L));

    /**
     * Maps the numeric gameId of a client start message to a game name. An id not listed here
     * yields null, which feed also writes into session.active, ending the current game for that
     * user.
     */
    public static final HashMap GAME_IDS = new HashMap();
    static {
        GAME_IDS.put(9101L, "triple_tiles");
        GAME_IDS.put(9201L, "flask");
        GAME_IDS.put(9301L, "blockudoku");
        GAME_IDS.put(9401L, "slidris");
        GAME_IDS.put(9601L, "hexa_sort");
        GAME_IDS.put(9701L, "solitaire");
        GAME_IDS.put(9801L, "match3");
    }

    /** (код хода, обязательные ключи хода, игра). */
    public static final Object[][] SIGNATURES = {
        {1L, new String[]{"targetId", "id"}, "flask"},
        {3L, new String[]{"id", "actId"}, "triple_tiles"},
        {7L, new String[]{"actId"}, "triple_tiles"},
        {4L, new String[]{"actId", "holderId"}, "triple_tiles"},
        {5L, new String[]{"actId", "holderId"}, "triple_tiles"},
        {5L, new String[]{"holderId"}, "flask"},
        {101L, new String[]{"pos", "id"}, "slidris"},
        {101L, new String[]{"blockMapKey", "coord"}, "blockudoku"},
        {102L, new String[]{"cellId", "cardId"}, "hexa_sort"},
        {106L, new String[]{"holderId"}, "blockudoku"},
        {104L, new String[]{"holderId", "cardId"}, "solitaire"},
        {103L, new String[]{"holderId"}, "solitaire"},
        {105L, new String[]{"holderId"}, "solitaire"},
        {106L, new String[]{"holderId"}, "solitaire"},
        {107L, new String[]{"holderId"}, "solitaire"},
        {202L, new String[]{"row", "col", "battleId"}, "match3"},
        {203L, new String[]{"row", "col", "battleId"}, "match3"},
        {204L, new String[]{"row", "col", "battleId"}, "match3"},
        {201L, new String[]{"battleId"}, "match3"},
        {208L, new String[]{"battleId"}, "match3"},
    };

    /**
     * shapes is handed to BlockudokuTracker unchanged, and a null value disables blockudoku
     * tracking altogether. flask.extra starts as an empty map so flask.state() has a map to read
     * before the first flask board arrives.
     */
    public MiniGames(String shapes) {
        flask.extra = new LinkedHashMap();
        tetro = (shapes != null) ? new BlockudokuTracker(shapes) : null;
    }

    public static String pyStr(Object v) {          // str() с Python-каноном: bool/число по-питоновски
        if (v == null) return "None";
        if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? "True" : "False";
        if (v instanceof Double) {                   // целый float без экспоненты: 5.0 → "5.0"
            double d = ((Double) v).doubleValue();
            // Whole doubles below 1e16 print as their long value plus ".0": -3.0 gives "-3.0".
            // Fractional values use String.valueOf, so 2.5 gives "2.5". Values at or above 1e16
            // also fall through to String.valueOf, where Java switches to exponent form, so 1e20
            // gives "1.0E20".
            return (d == Math.rint(d) && Math.abs(d) < 1e16)
                ? String.valueOf((long) d) + ".0" : String.valueOf(d);
        }
        return String.valueOf(v);
    }

    /** запоминает игру хода по seq; хранит не больше 256 последних ходов. */
    public static void remember(Session s, Long seq, String game) {
        // The game sits in a one-element array, so an entry can be stored with a null game.
        // Putting an existing seq again replaces the value but keeps its old slot in the
        // LinkedHashMap insertion order, so a reused seq is evicted as early as its first use.
        s.pending.put(seq, new String[]{game});
        // Removing the head of the key iterator drops the oldest insertion. Since each call adds
        // at most one key, the loop normally removes a single entry once the map reaches 257.
        while (s.pending.size() > 256) {
            Iterator it = s.pending.keySet().iterator();
            it.next(); it.remove();
        }
    }

    /** Разбирает одно сообщение; при изменении доски возвращает объект
     *  Games$Hit(игра, доска, предупреждения), иначе null. user — ключ сессии. */
    public Games$Hit feed(String user, boolean server, Long code, Long seq,
                            Map obj, double ts) {
        // A user seen for the first time gets a fresh Session with no active game and an empty
        // pending map.
        Session session = (Session) sessions.computeIfAbsent(
            user, k -> new Session());
        // A null code counts as a real move. SYSTEM_CODES holds Long values and code is a Long, so
        // membership is decided by Long.equals.
        boolean realMove = code == null || !SYSTEM_CODES.contains(code);

        String kind = null;
        String game = null;
        // data starts as the whole message. The branches below either keep it, replace it with the
        // classifier's data, or set it to null when no game is found.
        Object data = obj;
        if (!server) {
            if (obj.containsKey("gameId")) {
                Object gv = obj.get("gameId");
                // Only Long, Integer or Boolean gameIds are looked up. A string or Double gameId
                // gives mapped == null, exactly like an unknown id.
                String mapped = (gv instanceof Long || gv instanceof Integer || gv instanceof Boolean)
                    ? (String) GAME_IDS.get(J.toLong(gv)) : null;
                // active is overwritten even with null, so a start message for an unlisted game
                // clears the previously active game. The seq is remembered with that same value.
                session.active = mapped;
                remember(session, seq, mapped);
                game = session.active;
                kind = "start";
                // A start with no known game leaves game null, so the message then falls into the
                // quiz and vault checks below with data set to null.
                if (game == null) data = null;
            } else {
                String starting = null;
                if (realMove) {                              // при нескольких подходящих
                    starting = session.active;                // сигнатурах предпочитаем
                    ArrayList found = new ArrayList();        // текущую игру сессии
                    // Every matching row of SIGNATURES is collected in table order. For example,
                    // code 5 with keys actId and holderId matches both the triple_tiles row and
                    // the flask row. If the session's active game is flask, flask wins; otherwise
                    // the first match, triple_tiles, is taken.
                    for (int i = 0; i < SIGNATURES.length; i++) {
                        Object[] sig = SIGNATURES[i];
                        // Both sides are Long, so equals compares values. containsAll only
                        // requires the listed keys, so a message carrying extra keys still
                        // matches.
                        if (code != null && code.equals(sig[0])
                                && obj.keySet().containsAll(Arrays.asList((String[]) sig[1]))) {
                            found.add((String) sig[2]);
                        }
                    }
                    if (!found.isEmpty()) {
                        game = (starting != null && found.contains(starting)) ? starting : (String) found.get(0);
                    }
                }
                // The seq is remembered even when game is null, so the server reply with the same
                // seq later finds an entry whose game is null and sets no expectation.
                remember(session, seq, game);
                if (game != null) kind = "action";
                else {                                       // иначе игру определяет
                    // Classifier fallback for client messages that no signature matched. Its data
                    // replaces the raw message as the event data.
                    Games$Hit hit = J.classify(obj, false);  // классификатор по содержимому
                    if (hit != null) {
                        kind = "action";
                        data = hit.data;
                        game = hit.game;
                    } else {
                        data = null;
                    }
                }
            }
        } else {
            String expect = null;
            // A server message must carry a non-null seq, because it is unboxed here. Only seq
            // 0xFFFFFFFF skips the pending lookup.
            if (seq.longValue() != 0xFFFFFFFFL) {
                // remove consumes the entry, so each remembered client move is matched by at most
                // one server reply.
                String[] pending = (String[]) session.pending.remove(seq);
                if (pending != null) {
                    expect = pending[0];
                }
            }
            Games$Hit hit = J.classify(obj, true);
            // A classified board is accepted only when no game was expected or it is for the
            // expected game. A board for another game under a seq that belonged to a known game
            // falls through to the "result" branch instead.
            if (hit != null && (expect == null || expect.equals(hit.game))) {
                kind = "state";
                game = hit.game;
                session.active = game;
                data = hit.data;
            } else if (expect != null) {                 // ответ на известный ход без доски
                // A "result" event keeps the expected game and the raw message as data. The
                // per-game handler decides whether the reply updates a board.
                kind = "result";
                game = expect;
                session.active = game;
            } else {
                // With no classifier hit and no expectation, data is cleared and game stays null,
                // so the quiz and vault checks below get their turn.
                data = null;
            }
        }

        // The Ev is built once and then mutated by the handlers: they may change kind to "state",
        // replace data, set currentBoard and fill warnings. The final return at the end of feed
        // reads those fields.
        Ev event = new Ev(server, code, seq, obj, kind, data);
        // With no game the message is tried, in order, as a quiz question, a quiz summary, a vault
        // reply and a client quiz answer. Each match returns a Hit at once, and anything else
        // yields null.
        if (game == null) {
            // викторина: ответ сервера с вопросом или со сводкой результатов
            if (server) {
                Object content = obj.get("content");
                if (QuizTracker.quizDict(content) && J.map(content).containsKey("questionId")) {
                    Map question = J.map(content);
                    Long previous = quiz.question;
                    long correct = quiz.correct;
                    // A history entry is written only for a real previous question (id >= 0) whose
                    // answered counter grew. "right" is whether the correct counter grew too:
                    // answered 3 to 4 with correct 2 to 3 records right = true, while correct
                    // staying at 2 records false.
                    if (previous != null && previous.longValue() >= 0L
                            && J.toLong(question.get("answered")) > quiz.answered) {
                        quiz.history.add(J.obj("id", previous, "chosen", quiz.chosen,
                            "right", J.toLong(question.get("correct")) > correct));
                    }
                    // These overwrites must come after previous and correct were read above,
                    // otherwise the history check would compare the new counters with themselves.
                    quiz.act = question.get("actId");
                    quiz.question = J.toLong(question.get("questionId"));
                    quiz.answered = J.toLong(question.get("answered"));
                    quiz.correct = J.toLong(question.get("correct"));
                    // chosen is cleared for the new question and is set again only by the client
                    // answer branch near the end of the game == null block.
                    quiz.chosen = null;
                    quiz.ts = ts;
                    return new Games$Hit("quiz", quiz.state(), new ArrayList());
                }
                List entries = J.list(content);
                if (entries != null && !entries.isEmpty()) {
                    boolean allQuiz = true;
                    for (Object entry : entries) {
                        if (!QuizTracker.quizDict(entry)) { allQuiz = false; break; }
                    }
                    // The summary is used only when every list entry passes quizDict. Counters
                    // come from the first entry, and quiz.question is left as it was.
                    if (allQuiz) {
                        Map first = J.map(entries.get(0));
                        quiz.act = first.get("actId");
                        quiz.answered = J.toLong(first.get("answered"));
                        quiz.correct = J.toLong(first.get("correct"));
                        quiz.rank = J.truthy(first.get("rank")) ? first.get("rank") : null;
                        quiz.ts = ts;
                        return new Games$Hit("quiz", quiz.state(), new ArrayList());
                    }
                }
            }
            // сейф: доска уровня либо только новое число лопат
            if (server) {
                Map content = J.map(obj.get("content"));
                ArrayList history = vault.history;
                // changed starts true, so a fresh level board always yields a Hit. Only a repeated
                // sn or an unchanged shovel count turns it off.
                boolean changed = true;
                if (content != null && content.containsKey("actId") && content.containsKey("passId")
                        && content.containsKey("passGroupId") && content.get("gridSet") instanceof List) {
                    // A reply counts as a click when it carries isPass or bombResult. Only then is
                    // the sn read from valueResultSet for deduplication.
                    boolean clicked = obj.containsKey("isPass") || obj.containsKey("bombResult");
                    Object sn = null;
                    if (clicked) {
                        Map values = J.map(obj.get("valueResultSet"));
                        sn = (values != null) ? values.get("sn") : null;
                    }
                    // A clicked reply whose sn was already seen is ignored entirely. seenSn only
                    // grows; nothing in this method removes from it.
                    if (sn != null && vault.seenSn.contains(sn)) {
                        changed = false;                     // повтор уже учтённого ответа
                    } else {
                        if (sn != null) vault.seenSn.add(sn);
                        vault.updated = ts;
                        Object isPass = obj.get("isPass");
                        // null, Boolean.FALSE and any number equal to 0 count as not passed. Every
                        // other value, including a string or true, counts as passed, so isPass 0
                        // gives false and isPass 1 gives true.
                        boolean passed = isPass != null && !Boolean.FALSE.equals(isPass)
                            && !(isPass instanceof Number && ((Number) isPass).doubleValue() == 0.0);
                        LinkedHashMap amounts = VaultTracker.amounts(obj);
                        // The shovel id is learned from a failed click whose amounts map has
                        // exactly one entry. Once known, it is kept across later replies.
                        if (clicked && !passed && amounts.size() == 1) {
                            vault.shovel = (Long) amounts.keySet().iterator().next();
                        }
                        // The shovel count is refreshed only when the shovel id is known and
                        // present in this reply's amounts.
                        if (vault.shovel != null && amounts.containsKey(vault.shovel)) {
                            vault.shovels = (Long) amounts.get(vault.shovel);
                        }
                        // The level is new when passId or passGroupId differs from the stored
                        // values, with a missing stored value taken as 0L. Stored passId 5 against
                        // an incoming 6 gives true.
                        boolean newLevel = J.orZero(content.get("passId"))
                                != (vault.passId != null ? vault.passId.longValue() : 0L)
                            || J.orZero(content.get("passGroupId"))
                                != (vault.group != null ? vault.group.longValue() : 0L);
                        // This snapshot reads passId, group, grid and clicks before the code below
                        // overwrites them, so it must stay above it. clicks + 1 counts the passing
                        // click itself, which the click count below does not count.
                        if (passed && vault.group != null && vault.group.longValue() != 0L) {
                            vault.lastLevel = new LinkedHashMap();
                            vault.lastLevel.put("passId", vault.passId);
                            vault.lastLevel.put("group", vault.group);
                            ArrayList grid = new ArrayList(vault.grid);
                            Collections.sort(grid);
                            vault.lastLevel.put("grid", grid);
                            vault.lastLevel.put("clicks", vault.clicks + 1L);
                            // The cast truncates the timestamp to whole units, dropping the
                            // fractional part.
                            vault.lastLevel.put("ts", (long) ts);
                            history.add(vault.lastLevel);
                            // The history keeps the 50 most recent levels by removing from the
                            // front.
                            while (history.size() > 50) {
                                history.remove(0);
                            }
                        }
                        // The reset happens before the click counting below, so the first failed
                        // click on a new level sets clicks to 1 rather than adding to the old
                        // level's count.
                        if (newLevel) {
                            vault.clicks = 0L;
                            vault.bomb = null;
                        }
                        vault.act = content.get("actId");
                        vault.passId = content.get("passId") != null
                            ? Long.valueOf(J.toLong(content.get("passId"))) : null;
                        vault.winPass = content.get("winPassId");
                        vault.group = content.get("passGroupId") != null
                            ? Long.valueOf(J.toLong(content.get("passGroupId"))) : null;
                        // The grid is rebuilt from gridSet on every accepted board and sorted,
                        // which makes it order-independent of the message.
                        vault.grid = new ArrayList();
                        for (Object cell : (List) content.get("gridSet")) {
                            vault.grid.add(Long.valueOf(J.orZero(cell)));
                        }
                        Collections.sort(vault.grid);
                        vault.buyCount = content.get("buyCount");
                        if (clicked && !passed) {
                            vault.clicks += 1L;
                            Map bombResult = J.map(obj.get("bombResult"));
                            // A bomb is recorded only for a non-empty bombGridSet. Otherwise the
                            // previous bomb stays until a new level resets it.
                            if (bombResult != null && bombResult.get("bombGridSet") instanceof List
                                    && !((List) bombResult.get("bombGridSet")).isEmpty()) {
                                vault.bomb = new LinkedHashMap();
                                vault.bomb.put("type", bombResult.get("bombType"));
                                vault.bomb.put("cells", new ArrayList((List) bombResult.get("bombGridSet")));
                            }
                        }
                    }
                } else {
                    // A reply that is not a level board can only change the shovel count; shovels
                    // is null when the shovel id is still unknown or absent from this reply.
                    Long shovels = (vault.shovel != null) ? (Long) VaultTracker.amounts(obj).get(vault.shovel) : null;
                    if (shovels == null || shovels.equals(vault.shovels)) {
                        changed = false;
                    } else {
                        vault.shovels = shovels;
                        vault.updated = ts;
                    }
                }
                if (changed) {
                    Map state = new LinkedHashMap();
                    state.put("actId", vault.act);
                    state.put("passId", vault.passId);
                    state.put("winPassId", vault.winPass);
                    state.put("group", vault.group);
                    state.put("grid", vault.grid);
                    state.put("buyCount", vault.buyCount);
                    state.put("clicks", vault.clicks);
                    state.put("bomb", vault.bomb);
                    state.put("shovel", vault.shovel);
                    state.put("shovels", vault.shovels);
                    state.put("lastLevel", vault.lastLevel);
                    // Only the newest 12 history levels go into the state: with 50 stored, the
                    // copy covers indices 38 to 49.
                    state.put("history", new ArrayList(
                        history.subList(Math.max(0, history.size() - 12), history.size())));
                    state.put("updated", vault.updated);
                    return new Games$Hit("vault", state, new ArrayList());
                }
            }
            // ход викторины: запоминаем выбранный ответ
            if (!server && obj.containsKey("actId")) {
                Object answer = obj.get("answer");
                // The answer is stored only while a real question is active (question id >= 0) and
                // only for Long, Integer or Boolean answers.
                if ((answer instanceof Long || answer instanceof Integer || answer instanceof Boolean)
                        && quiz.question != null && quiz.question.longValue() >= 0L) {
                    quiz.chosen = obj.get("answer");
                    return new Games$Hit("quiz", quiz.state(), new ArrayList());
                }
            }
            return null;
        }
        switch (game) {
            case "hexa_sort":
                trackHexa(event);
                break;
            case "flask":
                // Client flask moves change nothing here. The board is rebuilt or patched only
                // from server replies.
                if (!server) break;
                String fkind = event.kind;
                if ("state".equals(fkind)) {
                    Map state = (event.data instanceof Map)
                        ? new LinkedHashMap(J.map(event.data)) : new LinkedHashMap();
                    Map content = J.map(obj.get("content"));
                    if (content == null) content = new LinkedHashMap();
                    // A missing passId is filled from challengePassId through pyStr, so Long 12
                    // becomes "12" and Double 12.0 becomes "12.0".
                    if (state.get("passId") == null && content.get("challengePassId") != null) {
                        state.put("passId", pyStr(content.get("challengePassId")));
                    }
                    if (!state.containsKey("sn")) {
                        state.put("sn", content.containsKey("sn") ? content.get("sn") : (Object) 0L);
                    }
                    List bottles = J.list(state.get("bottles"));
                    // Bottles are replaced only when this state includes a bottles list. Each
                    // bottle gets its own new colors list, so later in-place edits do not write
                    // into the message lists.
                    if (bottles != null) {
                        flask.bottles = new ArrayList();
                        for (Object o : bottles) {
                            Map bottle = J.map(o);
                            if (bottle == null) continue;
                            ArrayList colors = J.truthy(bottle.get("colors"))
                                ? new ArrayList(J.list(bottle.get("colors"))) : new ArrayList();
                            flask.bottles.add(J.with(bottle, "colors", colors));
                        }
                        // Everything except bottles is kept in extra. sn is read from the state
                        // after the 0L default above, and lastMove is cleared because this is a
                        // full board.
                        flask.extra = new LinkedHashMap(state);
                        flask.extra.remove("bottles");
                        flask.sn = J.orZero(state.get("sn"));
                        flask.lastMove = null;
                    }
                    if (flask.bottles != null) {
                        event.currentBoard = flask.state();
                    }
                } else {
                    Map content = J.map(obj.get("content"));
                    if (flask.bottles != null && content != null && content.containsKey("orgDto")) {
                        Object res = content.containsKey("result") ? content.get("result") : (Object) 0L;
                        // A missing result is taken as 0L. Any other non-null result leaves the
                        // board as it was.
                        if (res != null && !J.eq(res, 0L)) break;
                        // Bottles are indexed by String.valueOf(id), so Long 3 and "3" share key
                        // "3", while a Double 3.0 would become "3.0" and not match.
                        HashMap byId = new HashMap();
                        for (int i = 0; i < flask.bottles.size(); i++) {
                            Map b = (Map) flask.bottles.get(i);
                            byId.put(String.valueOf(b.get("id")), b);
                        }
                        ArrayList touched = new ArrayList();
                        Object[] parts = new Object[]{content.get("orgDto"), content.get("targetDto")};
                        for (int i = 0; i < parts.length; i++) {
                            if (parts[i] instanceof Map) touched.add((Map) parts[i]);
                        }
                        // If there is no dto, or any dto names an unknown bottle, the tracked
                        // bottles are dropped to null. Every later move reply is then skipped
                        // until a full state arrives.
                        boolean incomplete = touched.isEmpty();
                        for (int i = 0; i < touched.size(); i++) {
                            incomplete |= !byId.containsKey(String.valueOf(((Map) touched.get(i)).get("id")));
                        }
                        if (incomplete) { flask.bottles = null; break; }
                        for (int i = 0; i < touched.size(); i++) {
                            Map b = (Map) touched.get(i);
                            Map seen = (Map) byId.get(String.valueOf(b.get("id")));
                            // нулевые слоты хода заполняются известными цветами бутылки
                            ArrayList colors = new ArrayList(
                                J.truthy(b.get("colors")) ? J.list(b.get("colors")) : new ArrayList());
                            List sc = J.list(seen.get("colors"));
                            // k counts slots from the end, so the two lists are aligned at their
                            // last entries. Reply [0, 0, 4] with known [2, 3, 4] gives [2, 3, 4].
                            // Reply [0, 5] with known [1, 2, 3] gives [2, 5].
                            for (int k = 1; k <= colors.size(); k++) {
                                Object cc = colors.get(colors.size() - k);
                                if (J.eq(cc, 0L) && k <= sc.size()) {
                                    Object sk = sc.get(sc.size() - k);
                                    if (J.truthy(sk)) colors.set(colors.size() - k, sk);
                                }
                            }
                            // seen is the map held in flask.bottles, so this put changes the
                            // tracked board in place.
                            seen.put("colors", colors);
                            if (J.truthy(b.get("num"))) seen.put("num", b.get("num"));
                        }
                        // sn comes from the reply when present; otherwise it is the tracked sn
                        // plus one.
                        flask.sn = J.truthy(content.get("sn")) ? J.toLong(content.get("sn")) : (flask.sn + 1);
                        // From is the first touched bottle and to is the last. With only orgDto
                        // present, both are the same bottle.
                        flask.lastMove = J.obj("from", ((Map) touched.get(0)).get("id"),
                            "to", ((Map) touched.get(touched.size() - 1)).get("id"));
                        // Forcing "state" makes feed return a Hit for a move reply that carried no
                        // full board.
                        event.kind = "state";
                        event.currentBoard = flask.state();
                    }
                }
                break;
            case "triple_tiles":
                trackTriple(event);
                break;
            case "solitaire":
                trackSolitaire(event);
                break;
            case "match3":
                trackCollector(event);
                break;
            case "blockudoku": {
                if (tetro == null) break;
                ArrayList warnings = tetro.warnings;
                if (!server) {
                    if (!obj.containsKey("blockMapKey") || !obj.containsKey("coord")) break;
                    // warnings is the tracker's own list, so it is cleared per client move and
                    // copied into the event, not handed out directly.
                    warnings.clear();
                    String mapKey = String.valueOf(obj.get("blockMapKey"));
                    int coord = BlockudokuTracker.parseCoord(obj.get("coord"));
                    Object meta = tetro.pieces.get(mapKey);
                    // A move is rejected with a warning when no board has been loaded, when coord
                    // is negative, or when the piece key has no map metadata.
                    if (tetro.board == null || coord < 0 || !(meta instanceof Map)) {
                        warnings.add("ход до получения поля — поле неизвестно");
                        event.warnings = new ArrayList(warnings);
                        break;
                    }
                    Map metaMap = (Map) meta;
                    int[][] offsets = null;
                    try {
                        // The figure id may be a Number or a numeric string. Any other string ends
                        // in the NumberFormatException handler with offsets left null.
                        int figureId = (metaMap.get("id") instanceof Number)
                            ? ((Number) metaMap.get("id")).intValue()
                            : Integer.parseInt(String.valueOf(metaMap.get("id")));
                        // An id above 900 is first looked up as id minus 900, and then as itself:
                        // 905 uses shape 5 when present, otherwise shape 905.
                        if (figureId > 900 && tetro.shapes.containsKey(figureId - 900)) {
                            offsets = (int[][]) tetro.shapes.get(figureId - 900);
                        } else if (tetro.shapes.containsKey(figureId)) {
                            offsets = (int[][]) tetro.shapes.get(figureId);
                        }
                    } catch (NumberFormatException ignored) {
                        // нечисловой id — фигура считается неизвестной
                    }
                    if (offsets == null) {
                        warnings.add("фигура id " + metaMap.get("id")
                            + " неизвестна — поле может разойтись с игрой");
                        event.warnings = new ArrayList(warnings);
                        break;
                    }
                    // coord is row-major on a 9 by 9 field, so 40 gives row 4 and col 4. Each
                    // offset is {column shift, row shift}.
                    int row = coord / 9, col = coord % 9;
                    ArrayList cells = new ArrayList();
                    boolean fits = true;
                    for (int i = 0; i < offsets.length; i++) {
                        int r = row + offsets[i][1], c = col + offsets[i][0];
                        // Cells off the field are dropped and mark the piece as not fitting.
                        // Occupied cells also mark it, but they are still added.
                        if (r < 0 || r >= 9 || c < 0 || c >= 9) { fits = false; continue; }
                        if (tetro.board[r * 9 + c]) fits = false;
                        cells.add(r * 9 + c);
                    }
                    if (!fits) warnings.add("фигура не помещается в " + obj.get("coord")
                        + " — поле разошлось с игрой");
                    // The cells are filled even when the piece did not fit, so the board follows
                    // the client and the warning above reports the divergence.
                    for (int i = 0; i < cells.size(); i++) tetro.board[((Integer) cells.get(i)).intValue()] = true;
                    Object rulesObj = obj.get("dispelRuleIdSet");
                    ArrayList cleared = new ArrayList();
                    // Server rule ids 1 to 27 become UNITS indices 0 to 26. Doubles, non-numbers
                    // and out-of-range values such as "-3" or "28" are skipped.
                    if (rulesObj instanceof List && !((List) rulesObj).isEmpty()) {
                        List rules = (List) rulesObj;
                        for (int i = 0; i < rules.size(); i++) {
                            String rule = String.valueOf(rules.get(i));
                            if (rules.get(i) instanceof Double) continue;
                            try {
                                int n = Integer.parseInt(rule.startsWith("-") ? rule.substring(1) : rule);
                                if (rule.startsWith("-")) n = -n;
                                if (n >= 1 && n <= 27) cleared.add(n - 1);
                            } catch (NumberFormatException ignored) { }
                        }
                    } else {
                        // Without server rules, every unit that is completely filled after
                        // placement is cleared.
                        for (int u = 0; u < BlockudokuTracker.UNITS.length; u++) {
                            boolean full = true;
                            for (int cell : BlockudokuTracker.UNITS[u]) full &= tetro.board[cell];
                            if (full) cleared.add(u);
                        }
                    }
                    // All units are chosen before any cell is cleared, so a cell shared by a full
                    // row and a full box does not hide the second unit from the check.
                    for (Iterator it = cleared.iterator(); it.hasNext(); ) {
                        for (int cell : BlockudokuTracker.UNITS[((Integer) it.next()).intValue()]) tetro.board[cell] = false;
                    }
                    // The placed piece is removed from the offered pieces, and the next server
                    // reply replaces the whole map anyway.
                    tetro.pieces.remove(mapKey);
                    event.warnings = new ArrayList(warnings);
                    break;
                }
                // server
                Map content = J.map(event.data);
                // A server reply without blockMap only updates pieces and score, and only when the
                // message itself carries blockBaseDtoMap. Otherwise nothing changes and feed
                // returns null.
                if (content == null || !content.containsKey("blockMap")) {
                    // без доски в ответе берём из сообщения только фигуры и счёт
                    if (obj.get("blockBaseDtoMap") instanceof Map) {
                        tetro.pieces = new LinkedHashMap((Map) obj.get("blockBaseDtoMap"));
                        if (obj.get("passScore") != null) tetro.score = obj.get("passScore");
                    } else break;
                } else {
                    if (content.get("blockMap") instanceof Map) {
                        // The board is rebuilt from the keys of blockMap alone; the values are
                        // ignored, and unparsable keys are skipped.
                        tetro.board = new boolean[81];
                        Map blockMap = (Map) content.get("blockMap");
                        for (Iterator it = blockMap.keySet().iterator(); it.hasNext(); ) {
                            int cell = BlockudokuTracker.parseCoord(it.next());
                            if (cell >= 0) tetro.board[cell] = true;
                        }
                    }
                    if (content.get("blockBaseDtoMap") instanceof Map) tetro.pieces = new LinkedHashMap((Map) content.get("blockBaseDtoMap"));
                    if (content.get("passScore") != null) tetro.score = content.get("passScore");
                }
                LinkedHashMap bmState = null;
                // The snapshot is produced only once a board exists. Cell 40 is written back as
                // key "4_4" with value 1L.
                if (tetro.board != null) {
                    Map blockMap = new LinkedHashMap();
                    for (int i = 0; i < 81; i++) {
                        if (tetro.board[i]) blockMap.put((i / 9) + "_" + (i % 9), 1L);
                    }
                    bmState = new LinkedHashMap();
                    bmState.put("blockMap", blockMap);
                    bmState.put("blockBaseDtoMap", new LinkedHashMap(tetro.pieces));
                    bmState.put("passScore", tetro.score);
                    bmState.put("tracked", true);
                }
                if (bmState != null) {
                    event.warnings = new ArrayList(warnings);
                    event.kind = "state";
                    event.data = bmState;
                }
                break;
            }
            default:
                break;
        }

        // Only events that ended as "state" produce a Hit. The flask board in currentBoard is
        // preferred over data.
        if (!"state".equals(event.kind)) return null;
        Object state = (event.currentBoard != null) ? event.currentBoard : event.data;
        return new Games$Hit(game, state, event.warnings);
    }

    /**
     * Client swaps are kept in pending by seq. A server reply either loads a full board from
     * report or content, or is applied as the outcome of the pending move. After any of these
     * paths the event is set to "state", with a sorted snapshot of the board or null data while
     * there is no init.
     */
    public void trackCollector(Ev event) {
        boolean server = event.server;
        CollectorTracker tracker = collector;
        Long seq = event.seq;
        Map obj = event.obj;
        if (!server) {
            if (obj.containsKey("battleId")) {
                long move = (event.code != null) ? event.code.longValue() : -1L;
                // Only codes 202, 203 and 204 are remembered, together with row and col, each
                // defaulting to -1.
                if (seq != null && (move == 202L || move == 203L || move == 204L)) {
                    tracker.pending.put(seq,
                        new long[]{move, J.intGet(obj, "row", -1L), J.intGet(obj, "col", -1L)});
                }
            }
            return;
        }
        Map dto = J.map(obj.get("passDto"));
        Map mdto = (dto != null) ? J.map(dto.get("miniGameDto")) : null;
        Map report = (mdto != null) ? J.map(mdto.get("report")) : null;
        Map content = J.map(obj.get("content"));
        if (content == null) content = new LinkedHashMap();
        if (report != null && report.get("reportInit") instanceof Map) {
            tracker.load(report);
        } else if (content.get("elems") instanceof List && J.truthy(content.get("elems"))
                && content.containsKey("maxCount") && content.containsKey("passId")) {
            // A content board with elems, maxCount and passId is wrapped as a report so it loads
            // through the same load path.
            tracker.load(J.obj("battleId", content.get("battleId"), "reportInit", content));
        } else {
            ArrayList warnings = tracker.warnings;
            warnings.clear();
            long[] pending = (seq != null) ? (long[]) tracker.pending.remove(seq) : null;
            Map bizResult = J.map(obj.get("bizResult"));
            if (bizResult != null && bizResult.containsKey("win")) {
                tracker.result = J.truthy(bizResult.get("win"));
                // A win flag before any board was loaded only ends the game. The event kind
                // becomes "result" when it was "state", so no board is returned.
                if (tracker.init == null) { event.kind = (("state".equals(event.kind)) ? "result" : event.kind); return; }
            } else {
                Map outcome = J.map(obj.get("content"));
                Object result = obj.containsKey("result") ? obj.get("result") : (Object) 0L;
                // Without a loaded board, a matching pending move, a content outcome, or with a
                // nonzero result, the move cannot be replayed and the event does not become a
                // board.
                if (tracker.init == null || pending == null || outcome == null || !J.eq(result, 0L)) {
                    event.kind = (("state".equals(event.kind)) ? "result" : event.kind); return;
                }
                long x = pending[1], y = pending[2];
                long code = pending[0];
                // 202 swaps (row, col) with (row, col + 1), and 203 swaps it with (row + 1, col).
                // 204 makes no swap here. For example, 202 at 2,3 swaps the elements at keys for
                // 2,3 and 2,4.
                if (code == 202 || code == 203) {
                    long ax = x, ay = y, bx = x, by = y;
                    if (code == 202) by = y + 1; else bx = x + 1;
                    String ka = CollectorTracker.key(ax, ay), kb = CollectorTracker.key(bx, by);
                    Map ea = (Map) tracker.board.get(ka), eb = (Map) tracker.board.get(kb);
                    if (ea != null && eb != null) {
                        tracker.board.put(ka, eb); tracker.board.put(kb, ea);
                    } else {
                        warnings.add("обмен " + ax + "," + ay + " ↔ " + kb + ": клетки нет на поле");
                    }
                }
                // Batches are replayed in order. Within each batch, element actions remove cells
                // first, then supplies refill them.
                List batches = J.truthy(outcome.get("tripleBatchActions")) ? J.list(outcome.get("tripleBatchActions")) : new ArrayList();
                for (int bi = 0; bi < batches.size(); bi++) {
                    Map element = J.map(batches.get(bi));
                    List elemActions = J.truthy(element.get("elemActions")) ? J.list(element.get("elemActions")) : new ArrayList();
                    for (int ei = 0; ei < elemActions.size(); ei++) {
                        Map group = J.map(elemActions.get(ei));
                        List elems = J.truthy(group.get("elems")) ? J.list(group.get("elems")) : new ArrayList();
                        for (int k = 0; k < elems.size(); k++) {
                            Map elem = J.map(elems.get(k));
                            Map elec = CollectorTracker.dictOrEmpty(elem.get("content"));
                            // Type 0 removes one cell. Type 1 updates the shape's tracked fields
                            // and, when its state is falsy, removes the shape and the listed cells
                            // whose elemType matches.
                            if (J.eq(elem.get("type"), 0L)) {
                                tracker.board.remove(CollectorTracker.key(elec.get("row"), elec.get("col")));
                            } else if (J.eq(elem.get("type"), 1L)) {
                                Object cid = (elec.get("id") instanceof Number) ? J.toLong(elec.get("id")) : elec.get("id");
                                if (tracker.shapes.containsKey(cid)) {
                                    String[] fields = {"state", "posList", "colorId"};
                                    for (int fi = 0; fi < fields.length; fi++) {
                                        if (elec.containsKey(fields[fi])) ((Map) tracker.shapes.get(cid)).put(fields[fi], elec.get(fields[fi]));
                                    }
                                    if (!J.truthy(elec.get("state"))) tracker.shapes.remove(cid);
                                }
                                if (!J.truthy(elec.get("state"))) {
                                    List posList = J.truthy(elec.get("posList")) ? J.list(elec.get("posList")) : new ArrayList();
                                    for (int pi = 0; pi < posList.size(); pi++) {
                                        Map p = J.map(posList.get(pi));
                                        if (!J.truthy(p)) continue;
                                        String ck = CollectorTracker.key(p.get("row"), p.get("col"));
                                        Map cur = (Map) tracker.board.get(ck);
                                        if (J.truthy(cur) && J.eq(cur.get("elemType"), elec.get("elemType"))) tracker.board.remove(ck);
                                    }
                                }
                            }
                        }
                    }
                    ArrayList supplies = new ArrayList();
                    List sup = J.truthy(element.get("elemSupplies")) ? J.list(element.get("elemSupplies")) : new ArrayList();
                    for (int i = 0; i < sup.size(); i++) supplies.add(J.map(sup.get(i)));
                    // сначала падения, затем новые элементы
                    supplies.sort(Comparator.comparingDouble((Map supply) -> -J.orZero(supply.get("supplyType"))));
                    for (Iterator it = supplies.iterator(); it.hasNext(); ) {
                        Map supply = (Map) it.next();
                        Map supe = CollectorTracker.dictOrEmpty(supply.get("content"));
                        if (J.eq(supply.get("supplyType"), 1L)) {
                            Map frompos = J.map(supe.get("from")), topos = J.map(supe.get("to"));
                            // A fall moves the element from one key to another. A missing source
                            // only adds a warning, leaving the target as it was.
                            Map em = (Map) tracker.board.remove(CollectorTracker.key(frompos.get("row"), frompos.get("col")));
                            if (em == null) warnings.add("падение из пустой клетки " + frompos.get("row") + "," + frompos.get("col"));
                            else tracker.board.put(CollectorTracker.key(topos.get("row"), topos.get("col")), em);
                        } else {
                            tracker.board.put(CollectorTracker.key(supe.get("row"), supe.get("col")), CollectorTracker.elem(supe));
                        }
                    }
                }
                // refreshElems replaces the whole board after the batches, so it wins over any
                // earlier changes made by this reply.
                if (J.truthy(outcome.get("refreshElems"))) {
                    tracker.board = new LinkedHashMap();
                    List rl = J.list(outcome.get("refreshElems"));
                    for (Object o : rl) {
                        Map elem = J.map(o);
                        tracker.board.put(CollectorTracker.key(elem.get("row"), elem.get("col")), CollectorTracker.elem(elem));
                    }
                }
                // row and col of every element are rewritten from its key, since swaps and falls
                // move elements between keys without updating their own fields. A non-numeric key
                // part becomes null.
                for (Iterator ki = tracker.board.entrySet().iterator(); ki.hasNext(); ) {
                    Map.Entry mbe = (Map.Entry) ki.next();
                    String[] pp = ((String) mbe.getKey()).split(",");
                    Map v = (Map) mbe.getValue();
                    v.put("row", parseLongOrNull(pp[0]));
                    v.put("col", parseLongOrNull(pp[1]));
                }
                // count comes from the outcome when present; otherwise it is the previous count
                // plus one.
                tracker.count = outcome.containsKey("count") ? J.toLong(outcome.get("count")) : (tracker.count + 1);
                tracker.clears = J.truthy(outcome.get("clears")) ? new LinkedHashMap(J.map(outcome.get("clears"))) : new LinkedHashMap(tracker.clears);
                tracker.collect = J.truthy(outcome.get("collectTypes")) ? new LinkedHashMap(J.map(outcome.get("collectTypes"))) : new LinkedHashMap(tracker.collect);
                tracker.lastMove = J.obj("code", code, "row", x, "col", y, "shuffled", J.truthy(outcome.get("refreshElems")));
                // пустые клетки после хода — признак расхождения с игрой
                ArrayList holes = new ArrayList();
                // Any rows by cols position without an element is listed as a hole, and at most
                // the first four holes appear in the warning.
                for (long rr = 0; rr < tracker.rows; rr++) {
                    for (long cc = 0; cc < tracker.cols; cc++) {
                        if (!tracker.board.containsKey(CollectorTracker.key(rr, cc))) holes.add("(" + rr + ", " + cc + ")");
                    }
                }
                if (!holes.isEmpty()) {
                    warnings.add("на поле пустые клетки " + holes.subList(0, Math.min(4, holes.size()))
                        + " — поле могло разойтись с игрой");
                }
            }
        }
        event.warnings = new ArrayList(tracker.warnings);
        event.kind = "state";
        LinkedHashMap outState = null;
        // The event is "state" even without init, but its data is then null.
        if (tracker.init != null) {
            ArrayList entries = new ArrayList(tracker.board.entrySet());
            entries.sort((a, b) -> {
                Map ea = (Map) ((Map.Entry) a).getValue();
                Map eb = (Map) ((Map.Entry) b).getValue();
                int byRow = Long.compare(J.orZero(ea.get("row")), J.orZero(eb.get("row")));
                return byRow != 0 ? byRow : Long.compare(J.orZero(ea.get("col")), J.orZero(eb.get("col")));
            });
            ArrayList elems = new ArrayList();
            for (Iterator it = entries.iterator(); it.hasNext(); ) {
                elems.add(new LinkedHashMap((Map) ((Map.Entry) it.next()).getValue()));
            }
            ArrayList shapes = new ArrayList();
            for (Iterator it = tracker.shapes.values().iterator(); it.hasNext(); ) {
                shapes.add(new LinkedHashMap((Map) it.next()));
            }
            outState = new LinkedHashMap(tracker.init);
            outState.put("rows", tracker.rows);
            outState.put("cols", tracker.cols);
            outState.put("elems", elems);
            outState.put("shapes", shapes);
            outState.put("count", tracker.count);
            outState.put("clears", new LinkedHashMap(tracker.clears));
            outState.put("collectTypes", new LinkedHashMap(tracker.collect));
            outState.put("lastMove", tracker.lastMove);
            outState.put("result", tracker.result);
            outState.put("tracked", true);
        }
        event.data = outState;
    }

    public void trackHexa(Ev event) {
        boolean server = event.server;
        HexaTracker tracker = hexa;
        Map obj = event.obj;
        if (!server) {
            // A client placement is replayed locally: the chosen waiting stack is put on the cell,
            // merges are computed, and score and sn are advanced.
            if (obj.containsKey("cellId") && obj.containsKey("cardId")) {
                ArrayList warnings = tracker.warnings;
                warnings.clear();
                Map current = (Map) tracker.content;
                if (current != null) {
                    List waits = J.list(current.get("waits"));
                    if (waits == null) waits = new ArrayList();
                    int idx = -1;
                    // A missing id becomes -1 and a missing cardId becomes -2, so two missing
                    // values never match each other.
                    for (int i = 0; i < waits.size(); i++) {
                        Map c = J.map(waits.get(i));
                        long cid = c.containsKey("id") ? J.toLong(c.get("id")) : -1;
                        long wantId = obj.containsKey("cardId") ? J.toLong(obj.get("cardId")) : -2;
                        if (cid == wantId) { idx = i; break; }
                    }
                    // An unknown stack only warns. The tracked board is not changed.
                    if (idx < 0) {
                        warnings.add("стопки " + obj.get("cardId") + " нет среди ожидающих — поле может разойтись с игрой");
                        event.warnings = new ArrayList(tracker.warnings);
                        return;
                    }
                    Map card = J.map(waits.remove(idx));
                    int cell = (int)J.toLong(obj.get("cellId"));
                    ArrayList layersCopy = new ArrayList();
                    List srcLayers = J.list(card.get("layers"));
                    if (srcLayers != null) for (Object o : srcLayers) layersCopy.add(new LinkedHashMap(J.map(o)));
                    ((LinkedHashMap) tracker.cards).put(cell, J.obj("id", J.toLong(card.get("id")), "layers", layersCopy));
                    List mc = J.truthy(current.get("cells")) ? J.list(current.get("cells")) : new ArrayList();
                    LinkedHashMap cards = (LinkedHashMap) tracker.cards;
                    LinkedHashMap cellLocks = tracker.locks("lockScoreCells");
                    LinkedHashMap cardLocks = tracker.locks("lockScoreCards");
                    HashSet filled = new HashSet();
                    for (Object o : mc) filled.add(J.toLong(o));
                    LinkedHashMap board = new LinkedHashMap();
                    // Cells 1 to 42 are rebuilt with layer copies. exist is 1 when the id is in
                    // cells, and cardId is 0 for a cell with no layers.
                    for (int id = 1; id <= 42; id++) {
                        Map held = (Map) cards.get(id);
                        long heldId = (held != null) ? J.orZero(held.get("id")) : 0;
                        ArrayList layCopy = new ArrayList();
                        if (held != null) {
                            for (Object o : J.list(held.get("layers"))) layCopy.add(new LinkedHashMap(J.map(o)));
                        }
                        HexaTracker$Cell hc = new HexaTracker$Cell();
                        hc.exist = filled.contains((long)id) ? 1 : 0;
                        hc.cellId = id;
                        hc.lock = J.orZero(cellLocks.get((long)id));
                        hc.lockCard = J.orZero(cardLocks.get(heldId));
                        hc.cardId = layCopy.isEmpty() ? 0 : heldId;
                        hc.layers = layCopy;
                        board.put(id, hc);
                    }
                    HexaTracker$Cell placed = (HexaTracker$Cell) board.get(cell);
                    ArrayList merges = new ArrayList();
                    // Merges are computed only when the placed cell holds a stack. Comparing them
                    // with the client's merges string only adds a warning.
                    if (placed != null && placed.cardId > 0) HexaTracker.pick(board, placed, merges, new ArrayList());
                    if (obj.get("merges") != null && !HexaTracker.mergesString(merges).equals(obj.get("merges"))) {
                        warnings.add("переливы " + HexaTracker.mergesString(merges) + " ≠ " + obj.get("merges") + " у клиента");
                    }
                    long gained = J.orZero(current.get("score"));
                    long earned = 0;
                    // A "merge" entry adds the from cell's top count to the to cell's top layer
                    // when both top colours match, then drops the from layer. Any other entry
                    // clears a top layer of count 10 or more and adds its count to earned. Tops 4
                    // and 6 of one colour merge to 10, and a clear then earns 10.
                    for (Object o : merges) {
                        Map merge = (Map) o;
                        if ("merge".equals(merge.get("type"))) {
                            Map a = (Map) cards.get((int)J.toLong(merge.get("from"))), b = (Map) cards.get((int)J.toLong(merge.get("to")));
                            if (a == null || b == null || J.list(a.get("layers")).isEmpty() || J.list(b.get("layers")).isEmpty()) continue;
                            Map la = (Map) J.list(a.get("layers")).get(J.list(a.get("layers")).size() - 1);
                            Map lt = (Map) J.list(b.get("layers")).get(J.list(b.get("layers")).size() - 1);
                            if (J.eq(la.get("colour"), merge.get("colour")) && J.eq(lt.get("colour"), merge.get("colour"))) {
                                long ca = J.toLong(lt.get("count"));
                                lt.put("count", J.toLong(la.get("count")) + ca);
                                J.list(a.get("layers")).remove(J.list(a.get("layers")).size() - 1);
                                if (J.list(a.get("layers")).isEmpty()) cards.remove((int)J.toLong(merge.get("from")));
                            }
                        } else {
                            Map held = (Map) cards.get((int)J.toLong(merge.get("cell")));
                            if (held == null || J.list(held.get("layers")).isEmpty()) continue;
                            Map layer = (Map) J.list(held.get("layers")).get(J.list(held.get("layers")).size() - 1);
                            if (!J.eq(layer.get("colour"), merge.get("colour")) || J.toLong(layer.get("count")) < 10) continue;
                            earned += J.toLong(layer.get("count"));
                            J.list(held.get("layers")).remove(J.list(held.get("layers")).size() - 1);
                            if (J.list(held.get("layers")).isEmpty()) cards.remove((int)J.toLong(merge.get("cell")));
                        }
                    }
                    current.put("score", gained + earned);
                    current.put("sn", J.orZero(current.get("sn")) + 1);
                    // When the waits run out, the first refresh batch becomes the new waits:
                    // refreshs [[A], [B]] gives waits [A] and refreshs [[B]].
                    if (waits.isEmpty() && J.truthy(current.get("refreshs"))) {
                        List rf = J.list(current.get("refreshs"));
                        current.put("waits", rf.get(0));
                        current.put("refreshs", new ArrayList(rf.subList(1, rf.size())));
                    }
                } else {
                    warnings.add("ход до получения поля — поле неизвестно");
                }
                event.warnings = new ArrayList(tracker.warnings);
            }
            return;
        }
        Map state = J.map(event.data);
        Map content = J.map((state != null) ? state.get("content") : null);
        // A server reply with cells and waits is a full board. It is deep-copied and cards are
        // re-indexed by cellId; no snapshot is returned for it here.
        if (content != null && content.containsKey("cells") && content.containsKey("waits")) {
            tracker.content = (Map) J.deep(content);
            tracker.cards = new LinkedHashMap();
            List cardList = J.list(content.get("cards"));
            if (cardList != null) {
                for (Object o : cardList) {
                    Map card = J.map(o);
                    ArrayList layersCopy = new ArrayList();
                    List srcLayers = J.list(card.get("layers"));
                    if (srcLayers != null) for (Object l : srcLayers) layersCopy.add(new LinkedHashMap(J.map(l)));
                    ((LinkedHashMap) tracker.cards).put((int) J.toLong(card.get("cellId")),
                        J.obj("id", J.toLong(card.get("id")), "layers", layersCopy));
                }
            }
            return;
        }
        // Other server replies are handled only as "result" events, which add new refresh batches
        // and correct the score.
        if (!"result".equals(event.kind)) return;
        Map current = (Map) tracker.content;
        if (current != null) {
            HashSet seen = new HashSet();
            List refreshes = J.truthy(current.get("refreshs")) ? J.list(current.get("refreshs")) : new ArrayList();
            // Ids are turned into doubles so Long 7 and Double 7.0 are the same HashSet element.
            // Only the first card id of each batch is checked.
            for (int i = 0; i < refreshes.size(); i++) if (J.truthy(refreshes.get(i))) { Object f = J.map(J.list(refreshes.get(i)).get(0)).get("id"); if (f instanceof Number) f = ((Number) f).doubleValue(); seen.add(f); }
            List waits = J.truthy(current.get("waits")) ? J.list(current.get("waits")) : new ArrayList();
            for (int i = 0; i < waits.size(); i++) { Object f = J.map(waits.get(i)).get("id"); if (f instanceof Number) f = ((Number) f).doubleValue(); seen.add(f); }
            List serverR = J.truthy(obj.get("refreshs")) ? J.list(obj.get("refreshs")) : new ArrayList();
            for (int i = 0; i < serverR.size(); i++) {
                if (!J.truthy(serverR.get(i))) continue;
                Object f = J.map(J.list(serverR.get(i)).get(0)).get("id"); if (f instanceof Number) f = ((Number) f).doubleValue();
                // A server batch is appended only when its first id is not already among the known
                // refreshes or the waits.
                if (!seen.contains(f)) {
                    List L = J.list(current.get("refreshs"));
                    if (L == null) {
                        L = new ArrayList();
                        current.put("refreshs", L);
                    }
                    L.add(serverR.get(i));
                }
            }
            if (obj.get("score") != null) {
                // A score mismatch adds a warning, and the server's score then replaces the
                // tracked one.
                if (J.toLong(obj.get("score")) != J.orZero(current.get("score"))) {
                    tracker.warnings.add("очки " + current.get("score") + " ≠ " + obj.get("score") + " у сервера");
                }
                current.put("score", J.toLong(obj.get("score")));
            }
        }
        Map out = null;
        if (tracker.content != null) {
            Map copy = (Map) J.deep(tracker.content);
            ArrayList cards = new ArrayList();
            // The TreeMap orders cards by their Integer cell key, so snapshots are listed by cell.
            TreeMap sorted = new TreeMap((LinkedHashMap) tracker.cards);
            for (Iterator it = sorted.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                cards.add(J.obj("id", ((Map) e.getValue()).get("id"),
                                "cellId", (long)((Integer) e.getKey()).intValue(),
                                "layers", J.deep(((Map) e.getValue()).get("layers"))));
            }
            copy.put("cards", cards);
            copy.put("tracked", true);
            out = J.obj("content", copy, "result", 0L);
        }
        if (out != null) {
            event.warnings = new ArrayList(tracker.warnings);
            event.kind = "state";
            event.data = out;
        }
    }

    public void trackSolitaire(Ev event) {
        boolean server = event.server;
        SolitaireTracker tracker = solitaire;
        Long seq = event.seq;
        Long code = event.code;
        Map obj = event.obj;
        if (!server) {
            // Client moves 103 to 107 carrying holderId are stored by seq, with the move's code
            // merged into a copy of the message.
            if (obj.containsKey("holderId") && code != null && code >= 103 && code <= 107) {
                if (seq != null) {
                    Map move = J.obj("code", code);
                    move.putAll(obj);
                    tracker.pending.put(seq, move);
                }
            }
            return;
        }
        Map dto = J.map(obj.get("passDto"));
        Map game = J.map((dto != null) ? dto.get("miniGameDto") : null);
        // A reply without a 9701 game carrying waitCardList is treated as the outcome of a move;
        // otherwise the table is loaded fresh.
        if (game == null || !J.eq(game.get("gameId"), 9701L) || !game.containsKey("waitCardList")) {
            ArrayList warnings = tracker.warnings;
            warnings.clear();
            Map pending = (seq != null) ? (Map) tracker.pending.remove(seq) : null;
            Object result = obj.containsKey("result") ? obj.get("result") : (Object) 0L;
            // Without a loaded game, or with a nonzero result, only the warnings are published and
            // the event keeps its kind.
            if (tracker.game == null || !J.eq(result, 0L)) {
                event.warnings = new ArrayList(tracker.warnings); return;
            }
            // The reply's own code is preferred. Without it, the pending move's code is used, or
            // -1, which then matches no branch.
            long current = (code != null) ? code.longValue() : ((pending != null && pending.get("code") != null) ? J.toLong(pending.get("code")) : -1);
            boolean changed = true;
            // 104 moves the chosen card from the table onto the pile and records it as played. A
            // missing card only warns, but the reward and win fields are still read.
            if (current == 104) {
                long cardId = (pending != null && pending.containsKey("cardId")) ? J.toLong(pending.get("cardId")) : -1;
                Map played = (Map) tracker.table.remove(cardId);
                if (played == null) {
                    warnings.add("карты " + cardId + " нет на столе — стол мог разойтись с игрой");
                } else {
                    tracker.played.add(played);
                    tracker.pile = J.with(played, "show", true);
                }
                tracker.apply(obj);
                if (obj.get("operaCardNum") != null) tracker.combo = J.toLong(obj.get("operaCardNum"));
                if (obj.get("operaCardRewardId") != null) tracker.rewardId = obj.get("operaCardRewardId");
                if (J.truthy(obj.get("addRewardOwnCard"))) tracker.rewardsGot++;
                tracker.win = J.truthy(obj.get("win"));
            } else if (current == 103) {
                Map drawn = J.map(obj.get("content"));
                if (drawn != null) {
                    Map match = null;
                    for (int i = 0; i < tracker.stock.size(); i++) {
                        if (J.eq(((Map) tracker.stock.get(i)).get("id"), drawn.get("id"))) {
                            match = (Map) tracker.stock.get(i);
                            break;
                        }
                    }
                    if (match == null) warnings.add("взятой карты нет в колоде");
                    else tracker.stock.remove(match);
                    tracker.drawn.add(SolitaireTracker.card(drawn));
                    tracker.pile = SolitaireTracker.card(drawn);
                    tracker.combo = 0;
                } else {
                    changed = false;
                }
            } else if (current == 105) {
                tracker.insert(obj.get("addOwnCard"));
            } else if (current == 106) {
                if (obj.get("solitaireCard") instanceof Map) {
                    tracker.pile = SolitaireTracker.card(J.map(obj.get("solitaireCard")));
                }
            } else if (current == 107) {
                List cleared = SolitaireTracker.orEmpty(obj.get("clearWaitCard"));
                for (Object o : cleared) {
                    Map card = J.map(o);
                    Map waited = (Map) tracker.table.remove(J.intGet(card, "id", -1L));
                    if (J.truthy(waited)) tracker.played.add(J.with(waited, "cleared", true));
                }
                tracker.apply(obj);
                tracker.win = J.truthy(obj.get("win"));
            } else {
                changed = false;
            }
            // An unrecognised code, or a draw reply without content, publishes warnings but
            // returns no board.
            if (!changed) {
                event.warnings = new ArrayList(tracker.warnings);
                return;
            }
        } else {
            // A fresh deal resets every tracked field. The stock is sorted by BY_FLOOR, and
            // earlier warnings are cleared.
            tracker.game = J.obj(
                "holderId", game.get("holderId"), "gameId", game.get("gameId"),
                "passId", game.get("passId"));
            tracker.table = new LinkedHashMap();
            List waitCards = SolitaireTracker.orEmpty(game.get("waitCardList"));
            for (Object o : waitCards) {
                Map card = J.map(o);
                tracker.table.put(J.toLong(card.get("id")), SolitaireTracker.card(card));
            }
            tracker.stock = new ArrayList();
            List ownCards = SolitaireTracker.orEmpty(game.get("ownCardList"));
            for (Object o : ownCards) tracker.stock.add(SolitaireTracker.card(J.map(o)));
            tracker.stock.sort(SolitaireTracker.BY_FLOOR);
            tracker.pile = J.truthy(game.get("solitaireCard")) ? SolitaireTracker.card(J.map(game.get("solitaireCard"))) : null;
            tracker.played = new ArrayList();
            tracker.drawn = new ArrayList();
            tracker.combo = J.orZero(game.get("operaCardRewardNum"));
            tracker.rewardId = game.get("operaCardRewardId");
            tracker.rewardsGot = 0;
            tracker.win = false;
            tracker.warnings.clear();
        }
        event.warnings = new ArrayList(tracker.warnings);
        event.kind = "state";
        if (tracker.game == null) { event.data = null; return; }
        ArrayList sorted = new ArrayList(tracker.table.values());
        // Table cards are listed by cardColumn and then by cardFloor.
        sorted.sort(Comparator.comparingLong((Map card) -> J.orZero(card.get("cardColumn")))
            .thenComparingLong(card -> J.orZero(card.get("cardFloor"))));
        LinkedHashMap outState = new LinkedHashMap(tracker.game);
        outState.put("waitCardList", SolitaireTracker.copies(sorted));
        outState.put("ownCardList", SolitaireTracker.copies(tracker.stock));
        outState.put("solitaireCard", (tracker.pile != null) ? new LinkedHashMap(tracker.pile) : null);
        outState.put("playedCards", SolitaireTracker.copies(tracker.played));
        outState.put("drawnCards", SolitaireTracker.copies(tracker.drawn));
        outState.put("operaCardNum", tracker.combo);
        outState.put("operaCardRewardId", tracker.rewardId);
        outState.put("rewardsGot", tracker.rewardsGot);
        outState.put("win", tracker.win);
        outState.put("tracked", true);
        event.data = outState;
    }

    /**
     * Used on the two parts of a board key: "3" gives 3L, while "a" or "" gives null.
     */
    private static Long parseLongOrNull(String text) {  // число из строки или null
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void trackTriple(Ev event) {
        boolean server = event.server;
        TripleTracker tracker = triple;
        Map obj = event.obj;
        if (!server) {
            // A client pick moves the tile from the board into the tray as type 3 and predicts
            // whether it completes a triple.
            if (obj.containsKey("id") && obj.containsKey("actId")) {
                ArrayList warnings = tracker.warnings;
                warnings.clear();
                if (tracker.content == null) {
                    warnings.add("ход до получения поля — поле неизвестно");
                } else {
                    Map tile = (Map) tracker.board.remove(J.intGet(obj, "id", -1L));
                    if (tile == null) {
                        warnings.add("плитки " + obj.get("id") + " нет на поле — поле может разойтись с игрой");
                    } else {
                        Map r = J.with(tile, "type", 3L);
                        tracker.tray.add(r);
                        ArrayList same = new ArrayList();
                        for (Iterator jt = tracker.tray.iterator(); jt.hasNext(); ) {
                            Map x = (Map) jt.next();
                            // The count includes the new tile, and a falsy configId never matches
                            // anything.
                            if (J.eq(x.get("configId"), r.get("configId")) && J.truthy(r.get("configId"))) same.add(x);
                        }
                        // Three or more tiles with one configId remove the first three in tray
                        // order, compared by identity. Tray A5, B7, C5 plus D5 gives same [A, C,
                        // D] and leaves [B].
                        boolean matched = same.size() >= 3;
                        // The prediction is queued so a later selectResult can be checked against
                        // it.
                        tracker.pending.add(new Object[]{tile, matched});
                        if (matched) {
                            IdentityHashMap ids = new IdentityHashMap();
                            for (int k = 0; k < 3; k++) ids.put(same.get(k), true);
                            ArrayList keep = new ArrayList();
                            for (Iterator tt = tracker.tray.iterator(); tt.hasNext(); ) { Object n = tt.next(); if (!ids.containsKey(n)) keep.add(n); }
                            tracker.tray = keep;
                        } else if (tracker.tray.size() > 7) {
                            warnings.add("лоток переполнен");
                        }
                    }
                }
                event.warnings = new ArrayList(tracker.warnings);
            }
            return;
        }
        Map content = J.map(event.data);
        // A full board splits the cards: type 3 goes to the tray, and everything else, including
        // cards with no type (default 1), goes to the board by id.
        if ("state".equals(event.kind) && content != null && content.containsKey("cards")) {
            tracker.content = new LinkedHashMap(content);
            tracker.content.remove("cards");
            tracker.board = new LinkedHashMap();
            tracker.tray = new ArrayList();
            List cardList = J.truthy(content.get("cards")) ? J.list(content.get("cards")) : new ArrayList();
            for (Object o : cardList) {
                LinkedHashMap card = new LinkedHashMap(J.map(o));
                if (J.intGet(card, "type", 1L) == 3L) {
                    tracker.tray.add(card);
                    continue;
                }
                tracker.board.put(J.toLong(card.get("id")), card);
            }
            return;
        }
        if (obj.containsKey("removeCard")) {
            ArrayList removed = new ArrayList();
            List ids = J.truthy(obj.get("removeCard")) ? J.list(obj.get("removeCard")) : new ArrayList();
            for (Object o : ids) removed.add(Long.valueOf(J.toLong(o)));
            if (tracker.content == null || removed.isEmpty()) return;
            ArrayList warnings = tracker.warnings;
            warnings.clear();
            // позиции уже выложенных плиток по трём колонкам
            LinkedHashMap columns = new LinkedHashMap();
            // Placed type-2 tiles are grouped by column with floorMod: pos 1, 2, 3 and 4 fall in
            // columns 1, 2, 3 and 1.
            for (int c = 1; c <= 3; c++) columns.put(c, new ArrayList());
            for (Iterator it = tracker.board.values().iterator(); it.hasNext(); ) {
                Map placed = (Map) it.next();
                if (J.intGet(placed, "type", 1L) == 2L) {
                    long pos = J.toLong(placed.get("pos"));
                    ((List) columns.get((int) Math.floorMod(pos - 1L, 3L) + 1)).add(Long.valueOf(pos));
                }
            }
            for (int i = 0; i < removed.size(); i++) {
                Long id = (Long) removed.get(i);
                Map tile = null;
                for (Iterator it = tracker.tray.iterator(); it.hasNext(); ) {
                    Map x = (Map) it.next();
                    if (J.toLong(x.get("id")) == id.longValue()) { tile = x; break; }
                }
                if (tile == null) {
                    warnings.add("плитки " + id + " нет в лотке — поле может разойтись с игрой");
                } else {
                    tracker.tray.remove(tile);
                    // The column cycles by the index of the id in removeCard, counting ids that
                    // were missing from the tray too.
                    int column = i % 3 + 1;
                    List positions = (List) columns.get(column);
                    // An empty column starts at its own number; otherwise the next pos is its
                    // maximum plus 3, so column 2 holding [2, 5] gets 8.
                    long pos = positions.isEmpty() ? column : (Long) Collections.max(positions) + 3L;
                    positions.add(Long.valueOf(pos));
                    tracker.board.put(id, J.with(tile, "type", 2L, "pos", pos));
                }
            }
            tracker.afterBooster(obj);
        } else if (obj.containsKey("cardDto")) {
            Map card = J.map(obj.get("cardDto"));
            if (tracker.content == null || card == null) return;
            ArrayList warnings = tracker.warnings;
            warnings.clear();
            long cid = J.toLong(card.get("id"));
            int idx = -1;
            // The tray is searched from the end, so the most recently added tile with that id is
            // returned to the board.
            for (int i = tracker.tray.size() - 1; i >= 0; i--) {
                if (J.toLong(((Map) tracker.tray.get(i)).get("id")) == cid) { idx = i; break; }
            }
            if (idx >= 0) tracker.tray.remove(idx);
            else warnings.add("плитки " + cid + " нет в лотке — поле может разойтись с игрой");
            tracker.board.put(cid, new LinkedHashMap(card));
            tracker.afterBooster(obj);
        } else {
            if (!(obj.get("selectResult") instanceof Map)) return;
            Map result = J.map(obj.get("selectResult"));
            if (tracker.content != null && result != null) {
                List shown = J.truthy(result.get("showCards")) ? J.list(result.get("showCards")) : new ArrayList();
                for (int i = 0; i < shown.size(); i++) {
                    Map card = J.map(shown.get(i));
                    long id = J.toLong(card.get("id"));
                    // Shown cards are merged into the existing board entries, or added as new
                    // entries.
                    if (tracker.board.containsKey(id)) {
                        ((Map) tracker.board.get(id)).putAll(card);
                    } else {
                        tracker.board.put(id, new LinkedHashMap(card));
                    }
                }
                long target = J.intGet(result, "targetCardId", -1L);
                int idx = -1;
                for (int i = 0; i < tracker.pending.size(); i++) {
                    if (J.toLong(((Map) ((Object[]) tracker.pending.get(i))[0]).get("id")) == target) { idx = i; break; }
                }
                ArrayList warnings = tracker.warnings;
                if (idx < 0) {
                    if (!tracker.pending.isEmpty()) {
                        warnings.add("сервер подтвердил плитку " + result.get("targetCardId")
                            + ", ожидалась " + ((Map) ((Object[]) tracker.pending.get(0))[0]).get("id"));
                    }
                } else {
                    Object[] entry = (Object[]) tracker.pending.remove(idx);
                    boolean matched = (Boolean) entry[1];
                    // A retractCardId of 0 is read as the server's triple; it must agree with the
                    // prediction queued for the same tile.
                    boolean outcome = J.intGet(result, "retractCardId", -1L) == 0;
                    if (outcome != matched) {
                        warnings.add("тройка в лотке разошлась с сервером");
                    }
                }
                String[] meta = {"sn", "winPassId", "retractCardId", "challengePassId"};
                for (int i = 0; i < meta.length; i++) {
                    if (result.containsKey(meta[i])) tracker.content.put(meta[i], result.get(meta[i]));
                }
            }
        }
        Map outState = null;
        if (tracker.content != null) {
            // The snapshot lists board cards first and tray cards after them.
            outState = (Map) J.deep(tracker.content);
            ArrayList cards = new ArrayList();
            for (Iterator it = tracker.board.values().iterator(); it.hasNext(); ) cards.add(J.deep(it.next()));
            for (Iterator it = tracker.tray.iterator(); it.hasNext(); ) cards.add(J.deep(it.next()));
            outState.put("cards", cards);
            outState.put("tracked", true);
        }
        if (outState != null) {
            event.warnings = new ArrayList(tracker.warnings);
            event.kind = "state";
            event.data = outState;
        }
    }

    /** Разобранное сообщение для трекеров мини-игр. */
    public static final class Ev {
        public final boolean server;
        public final Long code;
        public final Long seq;
        public final Map obj;
        public String kind;                  // "start", "action", "state", "result" или null
        /**
         * The message payload for the handlers: the whole message, classifier data or null, which
         * handlers may replace with a tracked board.
         */
        public Object data;
        /**
         * Set only by the flask branch, and preferred over data when feed builds the Hit.
         */
        public Map currentBoard;
        /**
         * Handlers assign copies of their tracker's warnings here, so clearing a tracker list
         * later does not change an event already returned.
         */
        public ArrayList warnings = new ArrayList();

        public Ev(boolean server, Long code, Long seq, Map obj,
                  String kind, Object data) {
            this.server = server;
            this.code = code;
            this.seq = seq;
            this.obj = obj;
            this.kind = kind;
            this.data = data;
        }
    }

    /** Состояние мини-игр одного игрока. */
    public static final class Session {
        /**
         * Set by start messages, accepted boards and matched replies. It breaks ties between
         * several matching signatures.
         */
        public String active;    // текущая игра сессии
        // seq хода → {игра}; порядок вставки нужен, чтобы при переполнении убирать самые старые
        public final LinkedHashMap pending = new LinkedHashMap();
    }
}
