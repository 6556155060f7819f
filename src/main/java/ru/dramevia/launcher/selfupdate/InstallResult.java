/*
 * Carries the outcome of installing a launcher update: a status, a message for the player and,
 * only on success, the installed version. Results built through fail always leave the version
 * null. ok reports success from the status alone.
 */
package ru.dramevia.launcher.selfupdate;

/**
 * Итог установки обновления лаунчера.
 *
 * @param status  чем кончилось
 * @param message текст для игрока
 * @param version установленная версия или {@code null} при отказе и сбое
 */
public record InstallResult(Status status, String message, LauncherVersion version) {

    /** Чем кончилась установка. */
    public enum Status {
        /** Версия стоит в хранилище, состояние её называет. */
        OK,
        /** Ставить нечего или нельзя (понижение, откат, плохая отметка, нужен установщик). */
        REFUSED,
        /** Установку уже ведёт другая копия лаунчера. */
        BUSY,
        /** Файлы не скачаны. */
        NETWORK,
        /** Файлы не совпали с подписанным документом. */
        VERIFY,
        /** Не записалось на диск или внутренняя ошибка. */
        DISK
    }

    /** Отказ или сбой с текстом для игрока. */
    public static InstallResult fail(Status status, String message) {
        return new InstallResult(status, message, null);
    }

    public boolean ok() {
        // Only OK counts as success, and the version field is not consulted, so callers must not
        // infer success from a non-null version.
        return status == Status.OK;
    }
}
