package ru.galnevik.pnstools.lite.core;

import java.util.Map;
import java.util.function.ToDoubleFunction;

/** Значение {@code sn} записи или 0. */
public final class SnDoubleFunction implements ToDoubleFunction {
    @Override
    public double applyAsDouble(Object o) {
        Map m = (Map) o;
        // A missing sn counts as 0. An sn that is present but null or non-numeric throws.
        return m.containsKey("sn") ? ((Number) m.get("sn")).doubleValue() : 0.0;
    }
}
