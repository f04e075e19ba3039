package ru.galnevik.pnstools.lite.access;

public final class AccessException extends Exception {
    /** Ключ отклонён сервером (HTTP 403). */
    public final boolean denied;
    /** Нет связи или сервер ответил ошибкой — можно повторить позже. */
    public final boolean offline;

    /**
     * The two flags are independent. request and verify set at most one of them.
     */
    public AccessException(String message, boolean denied, boolean offline) {
        super(message);
        this.denied = denied;
        this.offline = offline;
    }
}
