/*
 * Feeds IP packets built by Frames into the GameDecoder that Capture.decoder returns, with
 * Capture.listener routing each decoded state into an OverlayService's lastStates map by game.
 * up() and down() keep the client and server sequence numbers, moving each on by the payload
 * length so consecutive segments join into one stream. Tests cover a start frame, a move and its
 * reply for each of five games, reordering across the 32-bit sequence wrap with a hole skipped
 * after it ages, and MiniJson on valid and malformed text. Capture's static decoder and listener
 * are cleared before and after each test.
 */
package ru.galnevik.pnstools.lite.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.galnevik.pnstools.lite.core.Frames.frame;
import static ru.galnevik.pnstools.lite.core.Frames.slice;
import static ru.galnevik.pnstools.lite.core.Frames.utf8;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.galnevik.pnstools.lite.AppUpdater$$ExternalSyntheticLambda5;
import ru.galnevik.pnstools.lite.Capture;
import ru.galnevik.pnstools.lite.OverlayService;

/** Captured traffic → GameDecoder (as Capture.decoder builds it) → the states OverlayService receives. */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    private GameDecoder d;
    private OverlayService service;
    /**
     * Starting sequence numbers for each direction and the clock in milliseconds; the clock only
     * moves when a test advances it.
     */
    private long upSeq = 5000, downSeq = 9000, now = 1_000_000;

    @Before
    public void setUp() {
        // Cleared so Capture.decoder builds a new decoder with the listener below rather than
        // reusing one from an earlier test.
        Capture.decoder = null;
        service = Robolectric.buildService(OverlayService.class).get();
        Capture.listener = new AppUpdater$$ExternalSyntheticLambda5(service);
        d = Capture.decoder(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Capture.decoder = null;
        Capture.listener = null;
    }

    private void feed(byte[] packet) {
        d.feedIp(packet, 0, packet.length, now);
        // Refreshes Capture's counters after every packet, so the packet, frame, gap and state
        // counts checked later are current.
        Capture.stats(d);
    }

    private void up(byte[] data) { feed(Frames.up(upSeq, data)); upSeq += data.length; }

    private void down(byte[] data) { feed(Frames.down(downSeq, data)); downSeq += data.length; }

    /** The "data" of the game's last state as JSON, after checking that it came without warnings. */
    private String shown(String game) {
        // Every state must come with an empty "warnings" list; the JSON is included in the failure
        // message.
        String json = service.lastStates.get(game);
        Map state = (Map) MiniJson.parse(json);
        assertEquals(json, new ArrayList(), state.get("warnings"));
        StringBuilder sb = new StringBuilder();
        MiniJson.write(sb, state.get("data"));
        return sb.toString();
    }

    private static String slidris(int pos) {
        return "{'content':{'blocks':[{'id':1,'pos':" + pos + "}],'score':0},'result':0}";
    }

    private static String elem(int row, int col, int colour) {
        return "{'row':" + row + ",'col':" + col + ",'colorId':" + colour + ",'elemType':1}";
    }

    @Test
    public void eachGameShowsItsBoardAfterAMove() {
        // hexa_sort (gzip): stack 21 on cell 2 takes colour 2 from cells 1 and 10 (not from the
        // locked card on 3), cell 10 then takes colour 5 from 16, and 2 clears its 11.
        StringBuilder cells = new StringBuilder();
        // Cells 1 to 42 joined by commas.
        for (int i = 1; i <= 42; i++) cells.append(i > 1 ? "," : "").append(i);
        down(frame(900, 0, Frames.gzip(utf8("{'content':{'cards':["
            + "{'id':11,'cellId':1,'layers':[{'colour':2,'count':4}]},"
            + "{'id':12,'cellId':10,'layers':[{'colour':5,'count':3},{'colour':2,'count':3}]},"
            + "{'id':13,'cellId':16,'layers':[{'colour':7,'count':1},{'colour':5,'count':2}]},"
            + "{'id':14,'cellId':3,'layers':[{'colour':2,'count':6}]}],'cells':[" + cells + "],'score':0,"
            + "'waits':[{'id':21,'layers':[{'colour':2,'count':4}]},{'id':22,'layers':[{'colour':1,'count':1}]}],"
            + "'refreshs':[],'lockScoreCells':{},'lockScoreCards':{'14':500}},'result':0}"))));
        up(frame(1, 102, "{'cellId':2,'cardId':21,'merges':'1>2,10>2,16>10'}"));
        down(frame(1, 102, "{'score':11}"));
        String hexa = shown("hexa_sort");
        // Card 11 gives its colour 2 to cell 2 and is gone; card 12 loses its three 2s and takes
        // the two 5s of card 13, so it holds five 5s and card 13 keeps only colour 7; locked card
        // 14 is unchanged.
        assertTrue(hexa, hexa.startsWith("{\"content\":{\"cards\":[{\"id\":14,\"cellId\":3,\"layers\":[{\"colour\":2,\"count\":6}]},"
            + "{\"id\":12,\"cellId\":10,\"layers\":[{\"colour\":5,\"count\":5}]},{\"id\":13,\"cellId\":16,\"layers\":[{\"colour\":7,\"count\":1}]}]"));
        // Wait 21 was placed, so 22 is next, and the score comes from the reply.
        assertTrue(hexa, hexa.contains("\"score\":11,\"waits\":[{\"id\":22,"));

        // flask (zlib): bottle 1 pours onto bottle 2.
        down(frame(901, 0, Frames.zlib(utf8("{'content':{'bottles':[{'id':1,'colors':[3,2,2]},{'id':2,'colors':[1,2]},"
            + "{'id':3,'colors':[]}],'sn':4}}"))));
        up(frame(2, 1, "{'id':1,'targetId':2}"));
        down(frame(2, 1, "{'content':{'orgDto':{'id':1,'colors':[3]},'targetDto':{'id':2,'colors':[1,2,2,2]},'result':0,'sn':5}}"));
        // Bottle 1 [3,2,2] pours its two 2s onto [1,2], giving [3] and [1,2,2,2]; sn comes from
        // the reply and the move is kept as lastMove.
        assertEquals("{\"sn\":5,\"bottles\":[{\"id\":1,\"colors\":[3]},{\"id\":2,\"colors\":[1,2,2,2]},{\"id\":3,\"colors\":[]}],"
            + "\"lastMove\":{\"from\":1,\"to\":2}}", shown("flask"));

        // match3: 203 swaps (0,2) with (1,2); the reply clears row 0 and drops in three new ones.
        down(frame(902, 0, "{'content':{'battleId':7,'passId':3,'maxCount':20,'elems':[" + elem(0, 0, 1) + "," + elem(0, 1, 1)
            + "," + elem(0, 2, 2) + "," + elem(1, 0, 2) + "," + elem(1, 1, 3) + "," + elem(1, 2, 1) + "]}}"));
        up(frame(3, 203, "{'row':0,'col':2,'battleId':7}"));
        StringBuilder gone = new StringBuilder(), added = new StringBuilder();
        // Row 0's three cells are removed and refilled with colours 3, 2, 3.
        for (int c = 0; c < 3; c++) {
            gone.append(c > 0 ? "," : "").append("{'type':0,'content':{'row':0,'col':" + c + "}}");
            added.append(c > 0 ? "," : "").append("{'supplyType':0,'content':" + elem(0, c, c == 1 ? 2 : 3) + "}");
        }
        down(frame(3, 203, "{'content':{'tripleBatchActions':[{'elemActions':[{'elems':[" + gone + "]}],'elemSupplies':["
            + added + "]}],'count':1},'result':0}"));
        Map m3 = (Map) MiniJson.parse(shown("match3"));
        List colours = new ArrayList();
        for (Object e : (List) m3.get("elems")) colours.add(((Map) e).get("colorId"));
        // The swap makes row 0 read 1,1,1 and row 1 read 2,3,2; row 0 clears and is refilled with
        // 3,2,3, so the board reads 3,2,3,2,3,2.
        assertEquals(List.of(3L, 2L, 3L, 2L, 3L, 2L), colours);
        assertEquals(1L, m3.get("count"));

        // blockudoku: piece 2 (a domino lying along the row) at 0_7 fills row 0, which clears.
        down(frame(903, 0, "{'content':{'blockMap':{'0_0':1,'0_1':1,'0_2':1,'0_3':1,'0_4':1,'0_5':1,'0_6':1,'5_5':1},"
            + "'blockBaseDtoMap':{'a':{'id':2},'b':{'id':1},'c':{'id':10}},'passScore':0}}"));
        // Piece "a" (id 2) at 0_7 covers 0_7 and 0_8, completing row 0 with 0_0 to 0_6, so only
        // 5_5 is left.
        up(frame(4, 101, "{'blockMapKey':'a','coord':'0_7'}"));
        down(frame(4, 101, "{'blockBaseDtoMap':{'b':{'id':1},'c':{'id':10},'d':{'id':3}},'passScore':18}"));
        // The reply's pieces and score replace the old ones and the decoder adds "tracked":true.
        assertEquals("{\"blockMap\":{\"5_5\":1},\"blockBaseDtoMap\":{\"b\":{\"id\":1},\"c\":{\"id\":10},\"d\":{\"id\":3}},"
            + "\"passScore\":18,\"tracked\":true}", shown("blockudoku"));

        // slidris: the reply's board is passed on.
        down(frame(904, 0, slidris(3)));
        up(frame(5, 101, "{'pos':4,'id':1}"));
        down(frame(5, 101, slidris(4)));
        assertEquals("{\"content\":{\"blocks\":[{\"id\":1,\"pos\":4}],\"score\":0},\"result\":0}", shown("slidris"));

        // Five games with three packets each give 15 packets, each carrying one frame.
        assertEquals(15, Capture.packets);
        assertEquals(15, Capture.frames);
        // The state summary has two states for each of the five games.
        assertEquals("Укладчик 2 · Реагенты 2 · Коллекционер 2 · Тетромино 2 · Самоцветы 2", Capture.states);
    }

    @Test
    public void segmentsAreReorderedAndAStaleHoleIsSkipped() {
        // The server's stream starts just before 2^32, so it wraps inside the first frame.
        long base = 0xfffffff1L;
        // An empty server packet at base − 1 with the flag set marks where the stream starts, so
        // its data begins at base.
        feed(Frames.ip(Frames.SERVER, 8013, Frames.GAME, 40000, base - 1, true, new byte[0]));
        byte[] f = frame(910, 0, Frames.gzip(utf8(slidris(7))));
        downSeq = base + 50;
        // Bytes 50 to the end arrive first and are held behind the hole.
        down(slice(f, 50, f.length));                    // after a hole: held
        downSeq = base;
        // Bytes 0 to 20 still leave 20 to 50 missing, so no state is decoded yet.
        down(slice(f, 0, 20));
        assertNull(service.lastStates.get("slidris"));
        downSeq = base + 15;
        // Bytes 15 to 55 overlap both held pieces and close the hole, completing the frame.
        down(slice(f, 15, 55));                          // retransmission overlapping both sides
        assertTrue(shown("slidris").contains("\"pos\":7"));

        // The second half of g never comes; h waits behind the hole until it is 3 s old.
        byte[] g = frame(911, 0, slidris(8)), h = frame(912, 0, slidris(9));
        // Masked to 32 bits because base plus the frame length passes 2^32.
        downSeq = (base + f.length) & 0xffffffffL;
        down(slice(g, 0, 10));
        // The rest of g is skipped and h is sent after it, leaving a hole in front of h.
        downSeq += g.length - 10;
        down(h);
        now += 2000;
        // An empty client packet only carries the new time; at 2000 ms the hole is kept and h is
        // not decoded.
        feed(Frames.up(upSeq, new byte[0]));
        assertEquals(0, Capture.gaps);
        assertTrue(shown("slidris").contains("\"pos\":7"));
        now += 1500;
        // At 3500 ms the hole is older than 3 s, so it is skipped and counted, and h is decoded
        // with pos 9.
        feed(Frames.up(upSeq, new byte[0]));
        assertEquals(1, Capture.gaps);
        assertTrue(shown("slidris").contains("\"pos\":9"));
    }

    @Test
    public void badJsonIsPassedOver() {
        // The first object has a double comma and is passed over; the slidris object after it
        // still decodes, and the game's count is 1.
        down(frame(920, 0, "{'content':{'blocks':[1,,2]},'result':0} " + slidris(6)));
        assertTrue(shown("slidris").contains("\"pos\":6"));
        assertEquals(1L, (long) d.stats.byGame.get("slidris"));

        // Whole numbers parse as Long and others as Double, so -3e2 becomes -300.0; the string
        // escapes are decoded.
        Map v = (Map) MiniJson.parse(" {\"a\": [1, 2.5, -3e2, \"x\\n\\u0041\\\"\", true, null, {}], \"b\": 12345678901234}");
        assertEquals(List.of(1L, 2.5, -300.0, "x\nA\"", true), ((List) v.get("a")).subList(0, 5));
        StringBuilder sb = new StringBuilder();
        MiniJson.write(sb, v);
        // Output is compact and keeps the types, so -300.0 stays a decimal.
        assertEquals("{\"a\":[1,2.5,-300.0,\"x\\nA\\\"\",true,null,{}],\"b\":12345678901234}", sb.toString());
        // Each of these must throw IllegalArgumentException: empty text, an unclosed object, a
        // trailing comma, trailing text, a leading zero, an unterminated string, an unquoted key,
        // a missing comma and a cut-off literal.
        for (String bad : new String[]{"", "{", "[1,]", "{\"a\":1} x", "01", "\"abc", "{a:1}", "[1 2]", "tru"})
            assertThrows(bad, IllegalArgumentException.class, () -> MiniJson.parse(bad));
    }
}
