/*
 * Checked exception that carries only a message string.
 */
package ru.galnevik.pnstools.lite.update;

@SuppressWarnings("serial")
public final class Updates$UpdateException extends Exception {
    public Updates$UpdateException(String msg) {
        super(msg);
    }
}
