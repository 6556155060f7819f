package ru.dramevia.launcher.sync;

import java.util.List;

/**
 * Исход прохода обновления. {@link #canRunInstalled} сообщает, можно ли запустить уже принятую версию.
 */
public record SyncResult(
        SyncResult.Status status,
        String message,
        /** Принятый seq (для OK — новый; иначе тот, на котором остановились). */
        long seq,
        int downloaded,
        long bytes,
        int upToDate,
        /** Файлы игрока, оставленные без изменений. */
        int keptPlayerFiles,
        int removed,
        /** Разрешён запуск уже принятой версии. */
        boolean canRunInstalled,
        /** Предупреждения прохода. */
        List<String> warnings) {

    public enum Status {
        /** Принято и проверено; состояние актуально. */
        OK,
        /** Состояние истекло; уже принятую версию можно продолжить запускать. */
        EXPIRED,
        /** Сервер недоступен. */
        OFFLINE,
        /** Подпись манифеста неверна. */
        BAD_SIGNATURE,
        /** Откат номера сборки. */
        ROLLBACK,
        /** Неверный формат данных. */
        BAD_FORMAT,
        /** Обновление не завершено. */
        INCOMPLETE,
        /** Версия сборки не совпадает с установленной игрой. */
        GAME_MISMATCH,
        /** Прочая ошибка прохода ({@link #message}). */
        FAILED;
    }

    public SyncResult {
        // Makes an unmodifiable copy. A null list or a null element throws NullPointerException.
        warnings = List.copyOf(warnings);
    }

    public boolean ok() {
        return status == Status.OK;
    }

    /** Фоллбэк доступен, когда причина — истёкшее состояние или недоступность, а принятая версия цела. */
    public boolean offlineFallbackPossible() {
        // Both conditions are required. Statuses such as BAD_SIGNATURE or ROLLBACK never allow a
        // fallback, even when canRunInstalled is true.
        return (status == Status.EXPIRED || status == Status.OFFLINE) && canRunInstalled;
    }

    static SyncResult of(Status status, String message, long seq, boolean canRun) {
        // All counters are zero and warnings are empty, for results where nothing was transferred.
        return new SyncResult(status, message, seq, 0, 0, 0, 0, 0, canRun, List.of());
    }
}
