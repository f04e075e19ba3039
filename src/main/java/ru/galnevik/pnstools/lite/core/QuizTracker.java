package ru.galnevik.pnstools.lite.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Викторина: текущий вопрос, счётчики ответов, выбранный ответ и история ответов
 * ({id, chosen, right}), по которой страница подсказывает верный ответ.
 */
public class QuizTracker {
    /** Current question id; null before the first question. */
    public Long question;
    public long correct, answered;
    public final ArrayList history = new ArrayList();
    public Object chosen, act, rank;
    public double ts;

    /** A quiz record of the server: a map with the counters "answered" and "correct". */
    public static boolean quizDict(Object o) {
        Map m = J.map(o);
        return m != null && m.containsKey("answered") && m.containsKey("correct");
    }

    /** The state the quiz page gets. */
    public Object state() {
        LinkedHashMap st = new LinkedHashMap();
        st.put("actId", act);
        st.put("questionId", question);
        st.put("answered", answered);
        st.put("correct", correct);
        st.put("chosen", chosen);
        st.put("rank", rank);
        st.put("history", J.deep(history));
        st.put("updated", ts);
        return st;
    }
}
