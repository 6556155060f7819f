package ru.dramevia.launcher.cli;

/** Коды выхода CLI: 0 — успех, остальные — ошибки. */
public final class ExitCodes {

    /**
     * The codes are not contiguous: 10 is unused between BUSY and EXPIRED, so a new code cannot be
     * found by counting up.
     */
    public static final int OK = 0;
    /** Общая ошибка. */
    public static final int ERROR = 1;
    /** Неверное использование. */
    public static final int USAGE = 2;
    /** Нужно войти в аккаунт. */
    public static final int NOT_LOGGED_IN = 3;
    /** Сетевой отказ. */
    public static final int NETWORK = 4;
    /** Отказ сервера. */
    public static final int REJECTED = 5;
    /** Лимит запросов; повторить позже. */
    public static final int RATE_LIMITED = 6;
    /** Аккаунт недоступен. */
    public static final int ACCOUNT = 7;
    /** Неверный логин/пароль. */
    public static final int BAD_CREDENTIALS = 8;
    /** Уже запущена другая копия лаунчера. */
    public static final int BUSY = 9;
    /** Истёк срок действия; повторить сначала. */
    public static final int EXPIRED = 11;
    /** Игра не запустилась или завершилась с ошибкой. */
    public static final int GAME_FAILED = 12;

    /**
     * Holds constants only and is never instantiated.
     */
    private ExitCodes() {}
}
