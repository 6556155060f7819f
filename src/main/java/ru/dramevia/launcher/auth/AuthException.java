/*
 * Carries a failure Kind and an optional wait asked for by the server, so callers choose the
 * message and exit code by kind instead of parsing the text. Both fields are fixed at
 * construction; the short constructor sets neither a wait nor a cause.
 */
package ru.dramevia.launcher.auth;

/**
 * Отказ входа или проверки сессии. Проверяемое исключение, но не {@link java.io.IOException}:
 * вызывающий отличает его от сбоев диска. {@link #kind()} определяет текст для пользователя
 * и код выхода консоли; пароль и токены в текст не попадают.
 */
public final class AuthException extends Exception {

    /** Причина отказа. */
    public enum Kind {
        /** Неверный логин или пароль. */
        INVALID_CREDENTIALS,
        /** Слишком много попыток; см. {@link #retryAfterSeconds()}. */
        RATE_LIMITED,
        /** Аккаунт заблокирован. */
        ACCOUNT_BLOCKED,
        /** Почта не подтверждена. */
        EMAIL_NOT_VERIFIED,
        /** Токен сессии недействителен или просрочен. */
        INVALID_TOKEN,
        /** Сохранённой сессии нет: нужно войти. */
        NOT_LOGGED_IN,
        /** Нет связи с сервером входа. */
        NETWORK,
        /** Сервер входа временно недоступен (5xx). */
        SERVER_UNAVAILABLE,
        /** Ответ сервера не разобран или не похож на ответ Yggdrasil. */
        BAD_RESPONSE,
        /** Сервер отверг запрос как неверный (лаунчер устарел). */
        BAD_REQUEST
    }

    private final Kind kind;
    /**
     * Null unless set through the four-argument constructor; the Kind docs tie it to RATE_LIMITED.
     */
    private final Integer retryAfterSeconds;

    public AuthException(Kind kind, String message) {
        // Delegates with a null wait and a null cause.
        this(kind, message, null, null);
    }

    public AuthException(Kind kind, String message, Integer retryAfterSeconds, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    public Kind kind() {
        return kind;
    }

    /** Сколько секунд просит подождать сервер, или {@code null}. */
    public Integer retryAfterSeconds() {
        return retryAfterSeconds;
    }
}
