/*
 * Turns the self-update core's results into player-facing UpdateNotice values. Each notice carries
 * a level, title, text and action, plus a boolean flag, a progress number and a final flag.
 * forCheck switches on check.kind() and returns an empty Optional when nothing should be shown.
 * When check.mandatory() is set, most kinds go through blocked, which gives every blocking reason
 * the same title, WARN level and final flag true. The remaining static methods build notices for
 * the download, install and restart stages and for install failures. No state is kept between
 * calls, so they can be called in any order.
 */
package ru.dramevia.launcher.app;

import java.util.Optional;

import ru.dramevia.launcher.selfupdate.InstallResult;
import ru.dramevia.launcher.selfupdate.UpdateCheck;

/**
 * Перевод {@link UpdateCheck} в пользовательский {@link UpdateNotice}. Режим {@code PENDING_RESTART}
 * означает, что обновление <i>уже установлено</i> и ждёт только перезапуска.
 */
public final class UpdateNotices {

    /**
     * Only static factories are declared, so the class is never instantiated.
     */
    private UpdateNotices() {
    }

    /**
     * Уведомление по итогу проверки.
     *
     * @param check результат проверки ядра
     * @param currentVersion текущая версия лаунчера
     * @param minimumVersion минимальная требуемая версия или {@code null}
     * @param gameBusy игра сейчас запущена
     */
    public static Optional<UpdateNotice> forCheck(UpdateCheck check, String currentVersion,
                                                  String minimumVersion, boolean gameBusy) {
        // Whether the notice blocks comes only from the check's mandatory flag. minimumVersion
        // never decides it and is used only inside the text.
        boolean forced = check.mandatory();
        // A null minimum becomes an empty string so that the later required.isEmpty() calls cannot
        // hit null. An empty value simply drops the "(минимальная — …)" part.
        String required = minimumVersion == null ? "" : minimumVersion;
        return switch (check.kind()) {
            case AVAILABLE -> {
                // This kind dereferences check.release() directly, so the release must be present
                // for AVAILABLE.
                String target = check.release().version().toString();
                // The mandatory branch yields first and ignores gameBusy. Its boolean flag is true
                // and its final flag is true, while the optional branch below depends on the game
                // state.
                if (forced) { // принудительное требование версии: текущая старее минимальной
                    String text = "Версия " + currentVersion + " устарела"
                            + (required.isEmpty() ? "" : " (минимальная — " + required + ")") + ". "
                            + "Вход и запуск игры станут доступны после обновления до " + target + ": "
                            + "оно скачается за несколько секунд, лаунчер перезапустится.";
                    yield Optional.of(new UpdateNotice(UpdateNotice.Level.WARN,
                            "Нужно обновить лаунчер", text, UpdateNotice.Action.UPDATE, true, -1, true));
                }
                // A running game switches the text and sets the flag after the action to false via
                // !gameBusy. The final flag stays false for a voluntary update.
                String text = gameBusy
                        ? "Обновить можно после загрузки или выхода из игры: лаунчер должен дожить до её конца."
                        : "Сейчас " + currentVersion + ". Обновление займёт несколько секунд, "
                                + "лаунчер перезапустится; игра и настройки не затрагиваются.";
                yield Optional.of(new UpdateNotice(UpdateNotice.Level.INFO,
                        "Доступна новая версия лаунчера " + target, text,
                        UpdateNotice.Action.UPDATE, !gameBusy, -1, false));
            }
            // The update is already on disk, so the action is RESTART rather than UPDATE. The
            // final flag mirrors forced.
            case PENDING_RESTART -> {
                String target = check.release().version().toString();
                String text = gameBusy
                        ? "Перезапустите лаунчер после игры, чтобы начать работу с новой версией."
                        : "Перезапустите лаунчер, чтобы начать работу с новой версией.";
                yield Optional.of(new UpdateNotice(UpdateNotice.Level.INFO,
                        "Обновление " + target + " уже установлено", text,
                        UpdateNotice.Action.RESTART, !gameBusy, -1, forced));
            }
            // In-place install is impossible for this kind, so the action is always OPEN_SITE. The
            // flag after the action is true even while a game runs.
            case REINSTALL_NEEDED ->
                    // Автоматически на месте это обновление не поставить. При принудительном требовании
                    // без обновления работа невозможна, при добровольном — это просто сообщение.
                    Optional.of(new UpdateNotice(
                            forced ? UpdateNotice.Level.WARN : UpdateNotice.Level.INFO,
                            forced ? "Нужно обновить лаунчер"
                                    : "Вышла новая версия лаунчера " + check.release().version(),
                            "Обновить лаунчер на месте нельзя: скачайте новый установщик на сайте "
                                    + "и запустите его, игра и настройки сохранятся.",
                            UpdateNotice.Action.OPEN_SITE, true, -1, forced));
            // A release that failed to start earlier is reported only when the update is
            // mandatory. Otherwise it stays silent.
            case SKIPPED_BAD -> forced
                    ? Optional.of(new UpdateNotice(UpdateNotice.Level.WARN,
                            "Нужно обновить лаунчер",
                            "Версия " + currentVersion + " устарела, а выпуск "
                                    + check.release().version() + " уже не запустился на этом компьютере. "
                                    + "Скачайте новый установщик лаунчера на сайте.",
                            UpdateNotice.Action.OPEN_SITE, true, -1, true))
                    : Optional.empty();
            // SIGNATURE, FORMAT and ROLLBACK all go through problem. When forced, their title is
            // replaced by the shared blocking one and their text becomes the reason after the
            // version line.
            case SIGNATURE -> Optional.of(problem(forced, currentVersion, required,
                    "Обновление лаунчера пропущено",
                    "Файл с описанием обновления не прошёл проверку подписи, поэтому не установлен. "
                            + "Лаунчер работает в текущей версии. Если сообщение повторяется, скачайте "
                            + "лаунчер заново на сайте."));
            case FORMAT -> Optional.of(problem(forced, currentVersion, required,
                    "Обновление лаунчера пропущено",
                    "Файл с описанием обновления на сайте повреждён. Лаунчер работает в текущей версии; "
                            + "повторите позже."));
            case ROLLBACK -> Optional.of(problem(forced, currentVersion, required,
                    "Обновление лаунчера пропущено",
                    "Сайт прислал более старое описание обновления, чем проверенное ранее, и оно проигнорировано. "
                            + "Лаунчер работает в текущей версии."));
            // Losing the connection matters only when the update is mandatory. Then the blocking
            // notice offers RETRY.
            case OFFLINE -> forced
                    ? Optional.of(blocked(currentVersion, required,
                            "Нет связи с сайтом: проверьте подключение к интернету и нажмите «Повторить».",
                            UpdateNotice.Action.RETRY))
                    : Optional.empty();
            // EXPIRED and NO_KEY share one text and point to the site. When not forced, both are
            // silent.
            case EXPIRED, NO_KEY -> forced
                    ? Optional.of(blocked(currentVersion, required,
                            "Описание обновления на сайте устарело. Скачайте новый установщик лаунчера на сайте.",
                            UpdateNotice.Action.OPEN_SITE))
                    : Optional.empty();
            case UP_TO_DATE, DISABLED -> Optional.empty();
            // Any kind not listed above also yields no notice.
            default -> Optional.empty();
        };
    }

    /** Проблема автопроверки: блокирует работу лаунчера только при принудительном требовании обновления. */
    private static UpdateNotice problem(boolean forced, String currentVersion, String required,
                                        String normalTitle, String normalText) {
        // For example, with forced false this gives WARN with normalTitle, RETRY and a final flag
        // of false. With forced true it gives "Нужно обновить лаунчер" and the version line
        // prefixed to normalText, still with RETRY.
        return forced
                ? blocked(currentVersion, required, normalText, UpdateNotice.Action.RETRY)
                : new UpdateNotice(UpdateNotice.Level.WARN, normalTitle, normalText,
                UpdateNotice.Action.RETRY, true, -1, false);
    }

    /** Блокирующее уведомление, общее для разных причин: одинаковый заголовок и тон для игрока. */
    static UpdateNotice blocked(String currentVersion, String required, String reason,
                                UpdateNotice.Action action) {
        // required must be non-null here. For example, currentVersion "1.2" and required "1.5"
        // give "Версия 1.2 устарела (минимальная — 1.5). " followed by the reason, while an empty
        // required gives "Версия 1.2 устарела. " followed by the reason.
        String text = "Версия " + currentVersion + " устарела"
                + (required.isEmpty() ? "" : " (минимальная — " + required + ")") + ". " + reason;
        return new UpdateNotice(UpdateNotice.Level.WARN, "Нужно обновить лаунчер",
                text, action, true, -1, true);
    }

    /**
     * Уведомление на старте: проверка обновления <i>ещё не завершилась</i>, а входить в устаревшую
     * версию запрещено. Блокирует экран входа.
     */
    public static UpdateNotice requiredAtStart(String currentVersion, String requiredVersion) {
        // Null is normalised here because blocked calls isEmpty. The NONE action leaves the player
        // nothing to press until the check finishes.
        return blocked(currentVersion, requiredVersion == null ? "" : requiredVersion,
                "Проверяем наличие обновления…", UpdateNotice.Action.NONE);
    }

    // уведомления прогресса загрузки и установки обновления

    /** Во время скачивания обновления. */
    public static UpdateNotice downloading(String targetVersion, int percent, boolean forced) {
        // The text clamps only the lower bound, while the numeric argument is clamped to 0..100.
        // For example, -5 shows "0 %" with 0, and 130 shows "130 %" with 100.
        return new UpdateNotice(UpdateNotice.Level.INFO,
                "Скачиваем обновление " + targetVersion,
                Math.max(0, percent) + " %. Не закрывайте лаунчер.",
                UpdateNotice.Action.NONE, false, Math.max(0, Math.min(100, percent)), forced);
    }

    /** После скачивания: проверка и распаковка файлов. */
    public static UpdateNotice installing(String targetVersion, boolean forced) {
        // The progress number is fixed at 100 because downloading is over. The action is NONE and
        // the flag is false, as during download.
        return new UpdateNotice(UpdateNotice.Level.INFO,
                "Устанавливаем обновление " + targetVersion,
                "Проверяем и раскладываем файлы…",
                UpdateNotice.Action.NONE, false, 100, forced);
    }

    /** Файлы на месте, остаётся автоматический перезапуск — действие игрока не нужно. */
    public static UpdateNotice restarting(String targetVersion, boolean forced) {
        // No action is offered because the restart proceeds by itself. forced is passed through
        // unchanged.
        return new UpdateNotice(UpdateNotice.Level.INFO,
                "Обновление " + targetVersion + " установлено",
                "Перезапускаем лаунчер…",
                UpdateNotice.Action.NONE, false, 100, forced);
    }

    /** Обновление установлено, но автоматический перезапуск не удался. */
    public static UpdateNotice restartFailed(String targetVersion, boolean forced) {
        // The only post-install warning without a progress number (-1). Its action is NONE because
        // the player must reopen the launcher by hand.
        return new UpdateNotice(UpdateNotice.Level.WARN,
                "Обновление " + targetVersion + " установлено",
                "Автоматически перезапустить не получилось. Закройте лаунчер и откройте его снова: "
                        + "запустится версия " + targetVersion + ".",
                UpdateNotice.Action.NONE, false, -1, forced);
    }

    /** Любой отказ или сбой установки обновления. */
    public static UpdateNotice failed(InstallResult result, boolean forced) {
        // The suffix tells a forced player that login stays closed. A voluntary one is told the
        // current version keeps running.
        String suffix = forced
                ? " Пока обновление не установлено, вход недоступен."
                : " Лаунчер продолжает работать в текущей версии.";
        // Only a REFUSED status sends the player to the site. Every other status offers RETRY.
        UpdateNotice.Action action = result.status() == InstallResult.Status.REFUSED
                ? UpdateNotice.Action.OPEN_SITE : UpdateNotice.Action.RETRY;
        // The installer's own message comes first and the forced-dependent suffix is appended
        // after it.
        return new UpdateNotice(UpdateNotice.Level.WARN, "Не удалось обновить лаунчер",
                result.message() + suffix, action, true, -1, forced);
    }
}
