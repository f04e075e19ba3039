package ru.galnevik.pnstools.lite.core;

public final class Games$Hit {
    public final String game;
    public final Object data;

    /**
     * Fields are final; data is kept as passed, not copied.
     */
    public Games$Hit(String game, Object data) {
        this.game = game;
        this.data = data;
    }
}
