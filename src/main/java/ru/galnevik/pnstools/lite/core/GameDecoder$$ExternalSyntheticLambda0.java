/*
 * Adds two boxed Long arguments and returns their sum as a boxed Long; a null or non-Long argument
 * throws on the cast or unboxing.
 */
package ru.galnevik.pnstools.lite.core;

import java.util.function.BiFunction;

public final class GameDecoder$$ExternalSyntheticLambda0 implements BiFunction {
    @Override
    public final Object apply(Object obj, Object obj2) {
        return Long.sum(((Long) obj).longValue(), ((Long) obj2).longValue());
    }
}
