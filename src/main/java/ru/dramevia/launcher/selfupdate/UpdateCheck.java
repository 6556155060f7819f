/*
 * Reports the result of one update check as a kind, plus the release and its raw bytes when the
 * check got that far. The mandatory flag is carried separately from the kind. Only an AVAILABLE
 * result with a release counts as installable, so every other kind is informational for the
 * caller.
 */
package ru.dramevia.launcher.selfupdate;

/**
 * Итог проверки обновления лаунчера ({@link LauncherUpdater#check()}).
 *
 * @param kind      что показала проверка
 * @param release   проверенный документ выпуска или {@code null}, если до него не дошло
 * @param raw       байты {@code release.json} как они пришли (кладутся в папку версии) или {@code null}
 * @param mandatory запущенная версия старее минимальной: без обновления работать нельзя
 * @param message   пояснение для журнала и консоли
 */
public record UpdateCheck(Kind kind, LauncherRelease release, byte[] raw, boolean mandatory,
                          String message) {

    /** Что показала проверка. */
    public enum Kind {
        /** Самообновление выключено или его состояние не читается. */
        DISABLED,
        /** В лаунчере нет ключа проверки. */
        NO_KEY,
        /** {@code release.json} не получен. */
        OFFLINE,
        /** {@code release.json} не разобран. */
        FORMAT,
        /** Подпись неверна. */
        SIGNATURE,
        /** seq ниже уже проверенного. */
        ROLLBACK,
        /** Срок документа истёк. */
        EXPIRED,
        /** Выпуску нужен стартер новее установленного: только через установщик. */
        REINSTALL_NEEDED,
        /** Выпуск уже стоит в хранилище и ждёт перезапуска. */
        PENDING_RESTART,
        /** Выпуск уже не запустился на этом компьютере. */
        SKIPPED_BAD,
        /** Есть новая версия, её можно поставить. */
        AVAILABLE,
        /** Запущена актуальная версия. */
        UP_TO_DATE
    }

    /** Итог без документа выпуска. */
    public static UpdateCheck of(Kind kind, boolean mandatory, String message) {
        // Release and raw are null, so anything built here is not installable, whatever its kind.
        return new UpdateCheck(kind, null, null, mandatory, message);
    }

    /** Можно ставить: есть новая версия и её документ. */
    public boolean installable() {
        // Both conditions are required, so an AVAILABLE result built without a document is still
        // not installable.
        return kind == Kind.AVAILABLE && release != null;
    }
}
