/*
 * Wraps a single parsed value in a public final Serializable field.
 */
package ru.galnevik.pnstools.lite.core;

import java.io.Serializable;

/** A parsed value. */
public final class JsonScan$Found {

    public final Serializable value;

    public JsonScan$Found(Serializable value) {
        this.value = value;
    }
}
