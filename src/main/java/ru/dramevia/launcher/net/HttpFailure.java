/*
 * A single IOException type for every failed request. It carries the HTTP status (or the sentinel
 * values 0 and -1), whether retrying makes sense, and the Retry-After value when the server gave
 * one.
 */
package ru.dramevia.launcher.net;

import java.io.IOException;

/**
 * Запрос не удался. {@link #status()}: код HTTP; 0 — нет связи; -1 — запрос отвергнут до
 * отправки (адрес не по правилам, ответ слишком велик).
 */
public final class HttpFailure extends IOException {

    private final int status;
    private final boolean transientFailure;
    /**
     * Boxed so that null can mean the server sent no usable Retry-After.
     */
    private final Integer retryAfterSeconds;

    public HttpFailure(int status, boolean transientFailure, Integer retryAfterSeconds, String message,
                       Throwable cause) {
        super(message, cause);
        this.status = status;
        this.transientFailure = transientFailure;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    public int status() {
        return status;
    }

    /** Стоит повторить: нет связи, 429 или 5xx. */
    public boolean transientFailure() {
        return transientFailure;
    }

    /** Retry-After в секундах или {@code null}. */
    public Integer retryAfterSeconds() {
        return retryAfterSeconds;
    }
}
