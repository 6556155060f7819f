package ru.dramevia.launcher.sync;

/**
 * Сообщения о процессе обновления для экрана лаунчера.
 */
public interface SyncListener {

    /** Информационное сообщение. */
    void info(String text);

    /** Предупреждение. */
    void warn(String text);

    /**
     * Обратный отсчёт ожидания.
     *
     * @param what        чего ждём
     * @param secondsLeft сколько секунд осталось
     * @param reason      причина ожидания
     */
    void waiting(String what, int secondsLeft, String reason);

    /** Перед началом получения конкретного файла; не является байтовым прогрессом. */
    default void fileStarted(String path, long size) {
    }

    /** Общий прогресс по количеству файлов и байтам. */
    void progress(int filesDone, int filesTotal, long bytesDone, long bytesTotal);

    /** Слушатель, который ничего не делает. */
    SyncListener SILENT = new SyncListener() {
        // SILENT overrides only the four abstract methods. fileStarted keeps its empty default, so
        // it also ignores that event.
        @Override public void info(String text) {}
        @Override public void warn(String text) {}
        @Override public void waiting(String what, int secondsLeft, String reason) {}
        @Override public void progress(int filesDone, int filesTotal, long bytesDone, long bytesTotal) {}
    };
}
