package ru.galnevik.pnstools.lite.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.galnevik.pnstools.lite.AppUpdater$$ExternalSyntheticLambda5;
import ru.galnevik.pnstools.lite.Capture;
import ru.galnevik.pnstools.lite.OverlayService;

/**
 * triple_tiles, solitaire, quiz and vault: frames of the game and its server go through the
 * app's decoder; the state the hint window then holds is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackersTest {
    private OverlayService service;
    private GameDecoder decoder;
    private long now = 1_000_000;

    @Before public void setUp() {
        Capture.decoder = null;
        service = Robolectric.buildService(OverlayService.class).get();
        Capture.listener = new AppUpdater$$ExternalSyntheticLambda5(service);
        decoder = Capture.decoder(RuntimeEnvironment.getApplication());
    }

    @After public void tearDown() {
        Capture.decoder = null;
        Capture.listener = null;
    }

    private void send(boolean server, long seq, long cmd, String json) {
        byte[] f = Frames.frame(seq, cmd, json);
        decoder.feedStream("g", server, f, f.length, now += 100);
    }

    /** The shown state of a game ({game, data, warnings}), taken off so a later read sees only new ones. */
    private Map shown(String game) {
        String json = service.lastStates.remove(game);
        return json == null ? null : (Map) MiniJson.parse(json);
    }

    private static Map data(Map shown) {
        return (Map) shown.get("data");
    }

    /** Ids of the cards of a list, "type" added when present: "2,9t3". */
    private static String ids(Object cards) {
        StringBuilder sb = new StringBuilder();
        for (Object o : (List) cards) {
            Map c = (Map) o;
            sb.append(sb.length() > 0 ? "," : "").append(c.get("id")).append(c.containsKey("type") ? "t" + c.get("type") : "");
        }
        return sb.toString();
    }

    private static final String TRIPLE_BOARD = "{'content':{'sn':1,'cards':["
        + "{'id':1,'configId':5,'type':1},{'id':2,'configId':6,'type':1},{'id':4,'configId':7,'type':1},"
        + "{'id':8,'configId':5,'type':3},{'id':9,'configId':5,'type':3}]}}";

    @Test public void tripleBoardPickAndReplyGiveTrackedBoard() {
        send(true, 1, 900, TRIPLE_BOARD);
        assertEquals("1t1,2t1,4t1,8t3,9t3", ids(data(shown("triple_tiles")).get("cards")));
        // picking tile 2 puts it into the tray; the reply shows a new tile and updates sn
        send(false, 10, 3, "{'id':2,'actId':1}");
        assertNull(shown("triple_tiles"));
        send(true, 10, 3, "{'selectResult':{'showCards':[{'id':5,'configId':7,'type':1}],"
            + "'targetCardId':2,'retractCardId':4,'sn':2}}");
        Map st = shown("triple_tiles");
        assertEquals("1t1,4t1,5t1,8t3,9t3,2t3", ids(data(st).get("cards")));
        assertEquals(2L, data(st).get("sn"));
        assertEquals(true, data(st).get("tracked"));
        assertEquals(new ArrayList(), st.get("warnings"));
    }

    @Test public void tripleThreeOfAKindLeaveTheTrayAndMismatchesAreReported() {
        send(true, 1, 900, TRIPLE_BOARD);
        send(false, 11, 3, "{'id':1,'actId':1}");
        send(true, 11, 3, "{'selectResult':{'targetCardId':1,'retractCardId':0}}");
        Map st = shown("triple_tiles");
        assertEquals("2t1,4t1", ids(data(st).get("cards")));
        assertEquals(new ArrayList(), st.get("warnings"));
        // no triple here, yet the server says one was made
        send(false, 12, 3, "{'id':4,'actId':1}");
        send(true, 12, 3, "{'selectResult':{'targetCardId':4,'retractCardId':0}}");
        st = shown("triple_tiles");
        assertEquals("2t1,4t3", ids(data(st).get("cards")));
        assertEquals(List.of("тройка в лотке разошлась с сервером"), st.get("warnings"));
        // a booster takes tile 4 back out of the tray onto the board; its sn is taken
        send(false, 13, 7, "{'actId':1}");
        send(true, 13, 7, "{'removeCard':[4],'sn':9}");
        st = shown("triple_tiles");
        assertEquals("2t1,4t2", ids(data(st).get("cards")));
        assertEquals(9L, data(st).get("sn"));
        // a tile the tray does not hold
        send(false, 15, 7, "{'actId':1}");
        send(true, 15, 7, "{'cardDto':{'id':2,'configId':6,'type':1}}");
        assertEquals(List.of("плитки 2 нет в лотке — поле может разойтись с игрой"), shown("triple_tiles").get("warnings"));
    }

    private void solitaireDeal() {
        send(false, 1, 100, "{'gameId':9701}");
        send(true, 1, 100, "{'passDto':{'miniGameDto':{'gameId':9701,'holderId':3,'passId':4,"
            + "'waitCardList':[{'id':11,'cardColumn':1,'cardFloor':2,'show':true,'cardBaseId':5},"
            + "{'id':12,'cardColumn':1,'cardFloor':1,'show':false,'cardBaseId':0},"
            + "{'id':13,'cardColumn':0,'cardFloor':1,'show':true,'cardBaseId':9}],"
            + "'ownCardList':[{'id':21,'cardFloor':2},{'id':22,'cardFloor':1}],"
            + "'solitaireCard':{'id':30,'cardBaseId':6},'operaCardRewardNum':0}}}");
    }

    @Test public void solitaireDealPlayAndReplyGiveTrackedLayout() {
        solitaireDeal();
        Map d = data(shown("solitaire"));
        assertEquals("13,12,11", ids(d.get("waitCardList")));
        assertEquals("22,21", ids(d.get("ownCardList")));
        assertEquals(30L, ((Map) d.get("solitaireCard")).get("id"));
        // card 11 goes onto the pile; the card under it turns over
        send(false, 2, 104, "{'holderId':3,'cardId':11}");
        send(true, 2, 104, "{'result':0,'refreshWaitCard':[{'id':12,'cardColumn':1,'cardFloor':1,"
            + "'show':true,'cardBaseId':7}],'operaCardNum':1,'addRewardOwnCard':{'id':23,'cardFloor':2}}");
        Map st = shown("solitaire");
        d = data(st);
        assertEquals("13,12", ids(d.get("waitCardList")));
        assertEquals(true, ((Map) ((List) d.get("waitCardList")).get(1)).get("show"));
        assertEquals(7L, ((Map) ((List) d.get("waitCardList")).get(1)).get("cardBaseId"));
        assertEquals(11L, ((Map) d.get("solitaireCard")).get("id"));
        assertEquals("11", ids(d.get("playedCards")));
        assertEquals("22,21,23", ids(d.get("ownCardList")));
        assertEquals(1L, d.get("operaCardNum"));
        assertEquals(1L, d.get("rewardsGot"));
        assertEquals(new ArrayList(), st.get("warnings"));
    }

    @Test public void solitaireStockMovesAndStrayCards() {
        solitaireDeal();
        // a bought card joins the stock after the cards of its floor
        send(false, 3, 105, "{'holderId':3}");
        send(true, 3, 105, "{'result':0,'addOwnCard':{'id':24,'cardFloor':1}}");
        assertEquals("22,24,21", ids(data(shown("solitaire")).get("ownCardList")));
        // drawing takes the card out of the stock onto the pile and ends the combo
        send(false, 4, 103, "{'holderId':3}");
        send(true, 4, 103, "{'result':0,'content':{'id':24,'cardBaseId':8}}");
        Map d = data(shown("solitaire"));
        assertEquals("22,21", ids(d.get("ownCardList")));
        assertEquals("24", ids(d.get("drawnCards")));
        assertEquals(24L, ((Map) d.get("solitaireCard")).get("id"));
        // a refused move changes nothing; a card the table does not hold is reported
        send(false, 5, 104, "{'holderId':3,'cardId':13}");
        send(true, 5, 104, "{'result':1}");
        assertNull(shown("solitaire"));
        send(false, 6, 104, "{'holderId':3,'cardId':99}");
        send(true, 6, 104, "{'result':0}");
        Map st = shown("solitaire");
        assertEquals("13,12,11", ids(data(st).get("waitCardList")));
        assertEquals(List.of("карты 99 нет на столе — стол мог разойтись с игрой"), st.get("warnings"));
    }

    @Test public void quizAnswersBuildTheHistory() {
        send(true, 1, 500, "{'content':{'actId':5,'questionId':100,'answered':0,'correct':0}}");
        Map d = data(shown("quiz"));
        assertEquals(100L, d.get("questionId"));
        send(false, 2, 501, "{'actId':5,'answer':2}");
        assertEquals(2L, data(shown("quiz")).get("chosen"));
        send(true, 2, 501, "{'content':{'actId':5,'questionId':101,'answered':1,'correct':1}}");
        d = data(shown("quiz"));
        assertEquals(101L, d.get("questionId"));
        assertNull(d.get("chosen"));
        assertEquals("[{\"id\":100,\"chosen\":2,\"right\":true}]", json(d.get("history")));
        // the same question again (nothing answered) adds nothing; a wrong answer is marked so
        send(true, 3, 500, "{'content':{'actId':5,'questionId':101,'answered':1,'correct':1}}");
        send(false, 4, 501, "{'actId':5,'answer':3}");
        send(true, 4, 501, "{'content':{'actId':5,'questionId':102,'answered':2,'correct':1}}");
        d = data(shown("quiz"));
        assertEquals("[{\"id\":100,\"chosen\":2,\"right\":true},{\"id\":101,\"chosen\":3,\"right\":false}]",
            json(d.get("history")));
        // the summary at the end gives the rank
        send(true, 5, 502, "{'content':[{'actId':5,'answered':2,'correct':1,'rank':7}]}");
        d = data(shown("quiz"));
        assertEquals(7L, d.get("rank"));
        assertEquals(2L, d.get("answered"));
    }

    private static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        MiniJson.write(sb, v);
        return sb.toString();
    }

    private static final String VAULT_LEVEL = "'content':{'actId':7,'passId':1,'passGroupId':2,'winPassId':3,'buyCount':0,'gridSet':[";

    @Test public void vaultClicksShovelsAndPassedLevels() {
        send(true, 1, 600, "{" + VAULT_LEVEL + "5,1]}}");
        Map d = data(shown("vault"));
        assertEquals("[1,5]", json(d.get("grid")));
        assertEquals(0L, d.get("clicks"));
        // a failed click: one currency in the reply is the shovel
        String click = "{" + VAULT_LEVEL + "5,1,9]},'isPass':false,'bombResult':{'bombType':2,'bombGridSet':[8,10]},"
            + "'valueResultSet':{'sn':77,'results':[{'currencyId':40,'amount':11}]}}";
        send(false, 2, 601, "{'actId':7,'grid':9}");
        send(true, 2, 601, click);
        d = data(shown("vault"));
        assertEquals("[1,5,9]", json(d.get("grid")));
        assertEquals(1L, d.get("clicks"));
        assertEquals("{\"type\":2,\"cells\":[8,10]}", json(d.get("bomb")));
        assertEquals(40L, d.get("shovel"));
        assertEquals(11L, d.get("shovels"));
        // the same answer again is not counted
        send(true, 3, 601, click);
        assertNull(shown("vault"));
        // a currency message without a board changes the shovels only
        send(true, 4, 602, "{'results':[{'currencyId':40,'amount':15}]}");
        d = data(shown("vault"));
        assertEquals(15L, d.get("shovels"));
        assertEquals(1L, d.get("clicks"));
        // the passing click closes the level into the history and starts the next one
        send(true, 5, 601, "{'content':{'actId':7,'passId':2,'passGroupId':2,'gridSet':[]},'isPass':true,"
            + "'valueResultSet':{'sn':78,'results':[{'currencyId':40,'amount':14},{'currencyId':41,'amount':1}]}}");
        d = data(shown("vault"));
        assertEquals("{\"passId\":1,\"group\":2,\"grid\":[1,5,9],\"clicks\":2,\"ts\":1000}", json(d.get("lastLevel")));
        assertEquals(1, ((List) d.get("history")).size());
        assertEquals(0L, d.get("clicks"));
        assertNull(d.get("bomb"));
        assertEquals(14L, d.get("shovels"));
        assertEquals(2L, d.get("passId"));
    }
}
