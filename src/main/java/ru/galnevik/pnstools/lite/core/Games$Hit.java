package ru.galnevik.pnstools.lite.core;

import java.util.ArrayList;

public final class Games$Hit {
    public final String game;
    public final Object data;
    /** Where the tracked board may differ from the game's; none for a classifier's hit. */
    public final ArrayList warnings;

    public Games$Hit(String game, Object data) {
        this(game, data, new ArrayList());
    }

    /**
     * Fields are final; data is kept as passed, not copied.
     */
    public Games$Hit(String game, Object data, ArrayList warnings) {
        this.game = game;
        this.data = data;
        this.warnings = warnings;
    }
}
