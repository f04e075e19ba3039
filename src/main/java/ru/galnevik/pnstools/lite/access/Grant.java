package ru.galnevik.pnstools.lite.access;

/** Выданное право доступа. {@code key == null} — доступ без ключа. {@code raw} — исходный ответ сервера. */
public final class Grant {
    public final String key;
    public final long now;
    public final long expires;
    public final String raw;

    /**
     * now and expires are kept exactly as the signed payload gave them.
     */
    public Grant(String key, long now, long expires, String raw) {
        this.key = key;
        this.now = now;
        this.expires = expires;
        this.raw = raw;
    }
}
