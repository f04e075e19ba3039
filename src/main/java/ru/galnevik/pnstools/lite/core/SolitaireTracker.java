package ru.galnevik.pnstools.lite.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Раскладка solitaire, которую ведёт MiniGames: стол (waitCardList) по id, колода (ownCardList),
 * открытая карта, сыгранные и взятые карты, счётчики серии и наград.
 */
public class SolitaireTracker {
    /** Stock order: by cardFloor (missing = 0); cards of one floor keep their order. */
    public static final Comparator BY_FLOOR = Comparator.comparingLong((Map c) -> J.orZero(c.get("cardFloor")));

    /** holderId, gameId and passId of the deal; null until a deal arrives. */
    public LinkedHashMap game;
    /** id (Long) → card on the table. */
    public Map table = new LinkedHashMap();
    /** The open card. */
    public Map pile;
    public ArrayList played = new ArrayList();
    public ArrayList stock = new ArrayList();
    public ArrayList drawn = new ArrayList();
    public final ArrayList warnings = new ArrayList();
    /** seq (Long) → client move (its fields plus "code") waiting for the reply. */
    public final Map pending = new HashMap();
    public long combo;
    public long rewardsGot;
    public Object rewardId;
    public boolean win;

    /**
     * Applies what a move reply changes on the table and in the stock: the table cards listed in
     * refreshWaitCard (turned over) replace the tracked ones by id, and a reward card
     * (addRewardOwnCard, when it is a card) joins the stock.
     */
    public void apply(Map obj) {
        for (Object o : orEmpty(obj.get("refreshWaitCard"))) {
            Map c = J.map(o);
            if (c != null && c.containsKey("id")) table.put(J.toLong(c.get("id")), card(c));
        }
        insert(obj.get("addRewardOwnCard"));
    }

    /** Puts a card (or each card of a list) into the stock after the cards of its floor or lower. */
    public void insert(Object cards) {
        List list = (cards instanceof Map) ? Collections.singletonList(cards) : orEmpty(cards);
        for (Object o : list) {
            Map c = J.map(o);
            if (c == null) continue;
            int at = stock.size();
            while (at > 0 && BY_FLOOR.compare(stock.get(at - 1), c) > 0) at--;
            stock.add(at, card(c));
        }
    }

    /** The tracker's own copy of a card from the server (null stays null). */
    public static Map card(Map c) {
        return (c == null) ? null : new LinkedHashMap(c);
    }

    public static List orEmpty(Object o) {
        List l = J.list(o);
        return (l != null) ? l : new ArrayList();
    }

    /** Copies of the cards, for a state that later moves must not change. */
    public static ArrayList copies(List cards) {
        ArrayList out = new ArrayList(cards.size());
        for (Object c : cards) out.add(card((Map) c));
        return out;
    }
}
