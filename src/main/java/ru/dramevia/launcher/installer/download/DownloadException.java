/*
 * An IOException from downloading that carries a flag telling whether a retry makes sense.
 */
package ru.dramevia.launcher.installer.download;

import java.io.IOException;

/** Ошибка загрузки; {@link #retryable()} — стоит ли пробовать ещё раз. */
public final class DownloadException extends IOException {

    private final boolean retryable;

    public DownloadException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public DownloadException(String message, boolean retryable, Throwable cause) {
        super(message, cause);
        this.retryable = retryable;
    }

    public boolean retryable() {
        return retryable;
    }
}
