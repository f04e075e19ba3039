/*
 * Mutable fields for one board cell; the comparator in HexaTracker$$ExternalSyntheticLambda0
 * orders cells by cellId.
 */
package ru.galnevik.pnstools.lite.core;

import java.util.ArrayList;

/**
 * Состояние ячейки.
 */
public final class HexaTracker$Cell {
    public int exist;
    public long cardId;
    public int cellId;
    public long lock;
    public ArrayList layers;
    public long lockCard;
}
