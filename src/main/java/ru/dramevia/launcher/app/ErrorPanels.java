/*
 * Builds the user-facing error panels for each way a launch can end, each with a title, a
 * description, a second message with its own severity, a list of buttons and a details block that
 * starts with the exit code. The helper `line` adds a labelled line to the details only when it
 * has a value, so a null or blank reason leaves just the code. `fromSync` maps a synchronisation
 * status onto one of these panels, and `authNetwork` reuses the no-network panel. `requestFor`
 * turns the button the user pressed back into the next launch request.
 */
package ru.dramevia.launcher.app;

import java.util.List;

import ru.dramevia.launcher.app.ErrorPanel.Action;
import ru.dramevia.launcher.app.ErrorPanel.Severity;
import ru.dramevia.launcher.auth.AuthException;
import ru.dramevia.launcher.sync.SyncResult;

/**
 * Панели ошибок для исходов запуска: заголовок, описание, совет
 * и подробности с кодом выхода.
 */
public final class ErrorPanels {

    /**
     * Shared first sentence of both no-network panels, so the two variants start with the same
     * wording and differ only in what follows.
     */
    private static final String NO_SITE =
            "Лаунчер не смог связаться с сайтом Alteria. "
            + "Проверьте подключение к интернету и повторите.";

    private ErrorPanels() {}

    /**
     * The details always start with exit code 4, then add the reason line if there is one. The
     * note that the build is missing or unfinished is added only when the installed build cannot
     * run. For example, `canRunInstalled=false` with a null reason gives just the code line plus
     * that build note.
     */
    public static ErrorPanel noNetwork(boolean canRunInstalled, String reason) {
        var details = "Код выхода 4 (нет сети)" + line("Причина", reason)
                + (canRunInstalled
                        ? ""
                        : "\nСборка: не установлена или обновление не закончено");

        // Only this branch offers `RUN_WITHOUT_UPDATE`, and its second message is informational.
        // The fallback below warns instead and offers a way back to the server list.
        if (canRunInstalled) {
            return new ErrorPanel(Severity.ERROR,
                    "Нет связи с сайтом",
                    NO_SITE + " Возможно, сайт временно недоступен.",
                    Severity.INFO,
                    "Игру можно запустить без обновления",
                    "Установленная сборка уже проверена. Если сайт недоступен, "
                            + "сервер может не принять ваш вход.",
                    List.of(Action.RETRY, Action.RUN_WITHOUT_UPDATE),
                    details);
        }
        // Reached when there is no usable installed build, so the only choices are to retry online
        // or leave.
        return new ErrorPanel(Severity.ERROR,
                "Нет связи с сайтом",
                NO_SITE,
                Severity.WARN,
                "Запуск без обновления недоступен",
                "Сборка ещё не установлена или прошлое обновление не закончилось. "
                        + "Нужно один раз скачать файлы при работающем интернете.",
                List.of(Action.RETRY, Action.BACK_TO_SERVERS),
                details);
    }

    /** Манифест просрочен, а установленной сборки нет: остаётся повторить или открыть сайт. */
    public static ErrorPanel manifestExpired() {
        // The hint title and text are empty strings, and the details hard-code that no build is
        // installed, because this panel is meant only for the case without an installed build.
        return new ErrorPanel(Severity.ERROR,
                "Список файлов на сайте устарел",
                "Сайт не прислал свежий список файлов игры, а установленной сборки у вас ещё нет, "
                        + "поэтому запустить игру нельзя. Это проблема на стороне сервера: "
                        + "попробуйте позже или сообщите администраторам.",
                Severity.INFO,
                "",
                "",
                List.of(Action.RETRY, Action.OPEN_SITE),
                "Код выхода 11 (манифест просрочен)\nСборка: не установлена");
    }

    /**
     * Offers `RECHECK` rather than `RETRY`, and no offline launch, because the text states that
     * launching without an update is forbidden after a failed check.
     */
    public static ErrorPanel verificationFailed(String reason) {
        return new ErrorPanel(Severity.ERROR,
                "Файлы игры не прошли проверку",
                "Лаунчер остановил запуск, чтобы защитить ваш компьютер: "
                        + "подпись списка файлов не сошлась или файл не совпал "
                        + "с контрольной суммой.",
                Severity.INFO,
                "",
                "Нажмите «Проверить заново»: лаунчер скачает файлы ещё раз. "
                        + "Если ошибка повторяется, виноваты, скорее всего, антивирус, прокси или сервер. "
                        + "Запуск без обновления в этом случае запрещён.",
                List.of(Action.RECHECK, Action.OPEN_LOGS),
                "Код выхода 5 (манифест отвергнут)"
                        + line("Причина", reason));
    }

    /**
     * Shares exit code 1 with `launchFailed` and `internal`, so the title and the reason line are
     * what tell these panels apart.
     */
    public static ErrorPanel updateFailed(String reason) {
        return new ErrorPanel(Severity.ERROR,
                "Не удалось обновить игру",
                "Файлы игры скачать или записать не получилось. Скачанное сохранено, "
                        + "повторная попытка продолжит с того же места. "
                        + "Проверьте подключение к интернету и свободное место на диске.",
                Severity.INFO,
                "",
                "",
                List.of(Action.RETRY, Action.OPEN_LOGS),
                "Код выхода 1" + line("Причина", reason));
    }

    /**
     * Игра завершилась с ошибкой. Предупреждение о журналах зависит от того,
     * удалось ли убрать из них ключ входа.
     */
    public static ErrorPanel gameFailed(int exitCode, boolean cleanupDone,
            List<String> cleanupProblems) {
        // Joins the cleanup problems with single spaces. An empty list gives an empty string, and
        // then nothing is appended to the hint text below.
        var hint = String.join(" ", cleanupProblems);
        // Both the severity and the wording of the second message follow `cleanupDone`: INFO with
        // a note that the key was removed, or WARN telling the user not to share the log. The
        // process's own exit code appears in the description and again in the details, next to the
        // fixed launcher code 12.
        return new ErrorPanel(Severity.ERROR,
                "Игра закрылась с ошибкой",
                "Minecraft завершился неожиданно (код " + exitCode + "). Подробности "
                        + "записаны в журнал. Попробуйте запустить игру ещё раз; если не помогает, "
                        + "увеличьте память игры в «Настройках» или передайте журнал администраторам.",
                cleanupDone ? Severity.INFO : Severity.WARN,
                cleanupDone
                        ? "Ключ входа убран из журналов игры"
                        : "Не отправляйте журнал игры посторонним",
                (cleanupDone
                        ? "После выхода из игры лаунчер убрал ключ входа из журналов "
                                + "(logs, crash-reports). Файлы дампа памяти (.mdmp, .hprof) он не "
                                + "проверяет: их не отправляйте. Журнал передавайте только тем, кому "
                                + "доверяете."
                        : "Очистить журналы от ключа входа не удалось, он мог остаться в файлах "
                                + "игры. Дампы памяти (.mdmp, .hprof) тоже не отправляйте.")
                        + (hint.isEmpty() ? "" : " " + hint),
                List.of(Action.PLAY_AGAIN, Action.OPEN_LOGS, Action.SETTINGS),
                "Код выхода 12 (игра завершилась с ошибкой)\nКод возврата процесса игры: " + exitCode);
    }

    /** Запуск поверх другого лаунчера запрещён. */
    public static ErrorPanel busy() {
        // The action list is empty, so the panel offers no buttons and the user has to close the
        // other launcher window.
        return new ErrorPanel(Severity.ERROR,
                "Лаунчер уже запущен",
                "Закройте другое окно лаунчера и откройте его снова.",
                Severity.INFO,
                "",
                "",
                List.of(),
                "Код выхода 9 (занято другим лаунчером)");
    }

    /**
     * The description promises that pressing «Повторить» checks the files again, which matches the
     * `RETRY` action offered first.
     */
    public static ErrorPanel launchFailed(String reason) {
        return new ErrorPanel(Severity.ERROR,
                "Не удалось запустить игру",
                "Лаунчер не смог подготовить запуск. Нажмите «Повторить»: "
                        + "файлы будут проверены заново.",
                Severity.INFO,
                "",
                "",
                List.of(Action.RETRY, Action.OPEN_LOGS),
                "Код выхода 1" + line("Причина", reason));
    }

    /**
     * Only `OPEN_LOGS` is offered, because the text says a new launcher release is needed and
     * retrying cannot help.
     */
    public static ErrorPanel configProblem(String reason) {
        return new ErrorPanel(Severity.ERROR,
                "Лаунчер настроен неверно",
                "Лаунчер не может проверить файлы игры. Сообщите администрации: "
                        + "нужен новый выпуск лаунчера.",
                Severity.INFO,
                "",
                "",
                List.of(Action.OPEN_LOGS),
                "Код выхода 2" + line("Причина", reason));
    }

    public static ErrorPanel installedChanged(List<String> problems) {
        // Lists at most the first five problems, joined by "; ". Seven problems show five; an
        // empty list adds no files line at all.
        var details = problems.isEmpty()
                ? ""
                : "\nФайлы: " + String.join("; ", problems.subList(0, Math.min(5, problems.size())));
        // Uses the same title and exit code 5 as `verificationFailed`, but the details list the
        // changed files instead of a reason.
        return new ErrorPanel(Severity.ERROR,
                "Файлы игры не прошли проверку",
                "Установленная сборка не совпадает с последней проверенной по подписи, поэтому "
                        + "запуск без обновления отклонён. Восстановить сборку можно, когда появится "
                        + "связь с сайтом: нажмите «Проверить заново».",
                Severity.INFO,
                "",
                "",
                List.of(Action.RECHECK, Action.OPEN_LOGS),
                "Код выхода 5 (манифест отвергнут)" + details);
    }

    /**
     * Passes the exception message as the reason; if that message is null or blank, `line` drops
     * it.
     */
    public static ErrorPanel authNetwork(boolean canRunInstalled, AuthException e) {
        return noNetwork(canRunInstalled, e.getMessage());
    }

    public static ErrorPanel fromSync(SyncResult r) {
        // This switch expression has no default branch, so it must name every status constant. OK,
        // GAME_MISMATCH and FAILED all lead to the update-failed panel, while four signature and
        // format statuses lead to the verification panel.
        return switch (r.status()) {
            case OFFLINE -> noNetwork(r.canRunInstalled(), r.message());
            case EXPIRED -> manifestExpired();
            case BAD_SIGNATURE, ROLLBACK, BAD_FORMAT, INCOMPLETE -> verificationFailed(r.message());
            case GAME_MISMATCH, FAILED, OK -> updateFailed(r.message());
        };
    }

    /** Какой запрос повторить по нажатой кнопке: только «без обновления» разрешает запуск без сети. */
    public static PlayOutcome.Request requestFor(PlayOutcome.Request last, Action action) {
        // Any button other than `RUN_WITHOUT_UPDATE` clears the offline flag. This keeps a
        // permission granted once from carrying over into a later retry or recheck.
        return switch (action) {
            case RUN_WITHOUT_UPDATE -> last.withOfflineOk(true);
            default -> last.withOfflineOk(false);
        };
    }

    /**
     * The first button depends on `authenticated`: back to servers when signed in, otherwise
     * login. The details show the error type instead of a reason.
     */
    public static ErrorPanel internal(String type, boolean authenticated) {
        return new ErrorPanel(Severity.ERROR,
                "Внутренняя ошибка лаунчера",
                "Что-то пошло не так внутри лаунчера. Попробуйте ещё раз; "
                        + "если повторяется, закройте и откройте лаунчер снова "
                        + "и сообщите администраторам.",
                Severity.INFO,
                "",
                "",
                List.of(authenticated ? Action.BACK_TO_SERVERS : Action.LOGIN, Action.OPEN_LOGS),
                "Код выхода 1" + line("Тип", type));
    }

    /**
     * No actions are offered, because the text asks the user to fix the folder or the settings
     * file before trying again.
     */
    public static ErrorPanel dataFolderUnavailable(String reason) {
        return new ErrorPanel(Severity.ERROR,
                "Папка данных недоступна",
                "Лаунчер не смог открыть свою папку данных: нет прав на запись, диск недоступен "
                        + "или путь неверный. Проверьте параметр dataDir в launcher-settings.json "
                        + "или освободите место на диске.",
                Severity.INFO,
                "",
                "",
                List.of(),
                "Код выхода 1" + line("Причина", reason));
    }

    /**
     * Returns "" for a null or blank value, otherwise a newline-prefixed "name: value" line, so
     * callers can always append the result. For example, `line("Причина", "timeout")` gives
     * "\nПричина: timeout".
     */
    private static String line(String name, String value) {
        return value == null || value.isBlank() ? "" : "\n" + name + ": " + value;
    }
}
