/*
 * Sealed set of results of PlayFlow.run, plus the Request it takes; the window can switch over the
 * five results exhaustively.
 */
package ru.dramevia.launcher.app;

import java.util.List;

import ru.dramevia.launcher.auth.AuthException;
import ru.dramevia.launcher.serverlist.ServerEntry;

/** Чем закончился запуск игры из окна ({@link PlayFlow#run}). */
public sealed interface PlayOutcome {

    /**
     * Запрос на запуск.
     *
     * @param server выбранный сервер
     * @param offlineOk пользователь выбрал «Запустить без обновления»: сборка не обновляется,
     *     а недоступный сервер входа не мешает запуску с сохранённым входом
     * @param quickPlay сразу подключиться к серверу
     */
    record Request(ServerEntry server, boolean offlineOk, boolean quickPlay) {
        /**
         * Copy that differs only in offlineOk, for example to repeat the same request as a launch
         * without update.
         */
        public Request withOfflineOk(boolean value) {
            return new Request(server, value, quickPlay);
        }
    }

    /**
     * Игра запускалась и закрылась.
     *
     * @param logsClean ключ входа убран из журналов игры
     * @param warnings проблемы очистки журналов и обновления ключа после игры
     */
    record GameExited(int exitCode, boolean logsClean, List<String> warnings) implements PlayOutcome {
        public GameExited {
            // List.copyOf stores an unmodifiable copy and rejects a null list or null elements, so
            // later changes to the caller's list do not show through.
            warnings = List.copyOf(warnings);
        }
    }

    /** Сохранённого входа нет или он больше не действует. */
    record NeedLogin(AuthException cause) implements PlayOutcome {}

    /** Запуск не состоялся; панель ошибки с кнопками. */
    record Failed(ErrorPanel panel) implements PlayOutcome {}

    /** Пользователь отменил загрузку. */
    record Cancelled() implements PlayOutcome {}

    /** Лаунчер закрывается: экран не меняется. */
    record LauncherClosing() implements PlayOutcome {}
}
