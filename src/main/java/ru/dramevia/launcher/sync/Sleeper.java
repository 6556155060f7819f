package ru.dramevia.launcher.sync;

/**
 * Ожидание, которое можно подменить (например, в тестах).
 */
public interface Sleeper {

    /** Продакшен: честный {@link Thread#sleep(long)}. */
    Sleeper REAL = Thread::sleep;

    /**
     * Throws InterruptedException so the caller decides how to stop waiting.
     */
    void sleep(long millis) throws InterruptedException;
}
