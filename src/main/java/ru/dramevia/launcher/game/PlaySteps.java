/*
 * Runs the steps shared by both ways of starting the game. First it finishes journal cleanup left
 * over from a previous run. Next it checks the saved login, falling back to the stored session
 * when the login server cannot be reached and offline use is allowed. It then builds a runner and
 * plays. Around the game process, play places a cleanup marker before launch and passes the
 * started process to cleanup. When the game exits it reports the exit and runs final cleanup.
 * Every helper object is built fresh from the fields given to the constructor, so instances hold
 * no state between calls.
 */
package ru.dramevia.launcher.game;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;

import ru.dramevia.launcher.auth.AuthException;
import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.SessionManager;
import ru.dramevia.launcher.auth.TokenStore;
import ru.dramevia.launcher.auth.YggdrasilClient;
import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.installer.InstallLog;
import ru.dramevia.launcher.sync.Sleeper;
import ru.dramevia.launcher.sync.SyncResult;

/**
 * Шаги запуска игры, общие для окна ({@code app.PlayFlow}) и консоли ({@code play}): доочистка
 * журналов после прошлого запуска, проверка сохранённого входа, подготовка запуска и сам запуск
 * с меткой очистки и очисткой журналов после игры. Обновление сборки ({@code SyncService})
 * вызывающий делает сам, между проверкой входа и подготовкой.
 */
public final class PlaySteps {

    /** Игра закрылась: код возврата процесса и итог очистки журналов. */
    public record Finished(int exitCode, TokenCleanup.Report cleanup) {}

    /** Запуск подготовленной игры и ожидание её выхода. */
    @FunctionalInterface
    public interface Game {
        /**
         * @param started получает процесс игры, как только он известен: по нему следующий запуск
         *     лаунчера узнает, что игра ещё идёт
         * @return код возврата процесса игры
         * @throws IOException игру не удалось запустить
         */
        int runAndWait(Consumer<ProcessHandle> started) throws IOException, InterruptedException;
    }

    private final DataPaths paths;
    private final LauncherSettings settings;
    private final TokenStore store;
    private final YggdrasilClient yggdrasil;
    private final String clientToken;
    private final InjectorSpec injector;
    private final Environment env;
    private final long totalRamMb;
    private final Sleeper sleeper;

    public PlaySteps(DataPaths paths, LauncherSettings settings, TokenStore store, YggdrasilClient yggdrasil,
                     String clientToken, InjectorSpec injector, Environment env, long totalRamMb,
                     Sleeper sleeper) {
        this.paths = paths;
        this.settings = settings;
        this.store = store;
        this.yggdrasil = yggdrasil;
        this.clientToken = clientToken;
        this.injector = injector;
        this.env = env;
        this.totalRamMb = totalRamMb;
        this.sleeper = sleeper;
    }

    /** Доочистка журналов, если прошлый раз лаунчер закрылся во время игры. */
    public TokenCleanup.Report recover(Consumer<String> warn) {
        return cleanup().recover(warn);
    }

    /**
     * Сохранённая сессия, проверенная на сервере входа (и обновлённая, если он её не принял).
     * С {@code offlineOk} недоступный сервер входа запуск не останавливает: берётся сохранённая
     * сессия, а в результате — предупреждение.
     *
     * @throws AuthException {@code NOT_LOGGED_IN} без сессии; иначе отказ сервера входа
     */
    public SessionManager.LoginResult session(boolean offlineOk) throws AuthException {
        // A new SessionManager is made on each call, so nothing about the session is cached here
        // between calls.
        SessionManager sessions = new SessionManager(yggdrasil, store, clientToken);
        try {
            return sessions.ensureValid();
        } catch (AuthException e) {
            // Only these two kinds count as an unreachable server. Any other failure, such as the
            // server refusing the login, is always rethrown, even when offlineOk is set.
            boolean network = e.kind() == AuthException.Kind.NETWORK
                    || e.kind() == AuthException.Kind.SERVER_UNAVAILABLE;
            // If offline use is not allowed or the failure is not a network one, stored stays
            // empty and the original exception is rethrown below. The same happens when no session
            // was ever saved.
            Optional<Session> stored = network && offlineOk ? sessions.stored() : Optional.empty();
            if (stored.isEmpty()) {
                throw e;
            }
            // The stored session is returned without any server check. The returned text, which
            // includes the original error message, is meant to be shown to the user as a warning.
            return new SessionManager.LoginResult(stored.get(), "Сервер входа недоступен (" + e.getMessage()
                    + "): вход не проверен, игра запускается с сохранённым. Сервер игры может его не принять.");
        }
    }

    /** Предупреждение о запуске установленной сборки, когда обновить её не удалось. */
    public static String fallbackWarning(SyncResult r) {
        return "Сборка не обновлена (" + r.message() + "): игра запускается из установленной сборки №"
                + r.seq() + ", её файлы проверены.";
    }

    /** Запуск установленной игры с настройками и инжектором этого запуска. */
    public GameRunner runner() {
        // Every call builds a new GameRunner and a new InstallLog on the layout's install log
        // path. Both are built from the fields given to the constructor.
        return new GameRunner(paths, settings, env, injector, yggdrasil,
                new InstallLog(paths.layout().installLog()), totalRamMb);
    }

    /**
     * Запускает подготовленную игру и ждёт её выхода. До запуска ставится метка очистки
     * журналов; после выхода {@code exited} сообщает об этом, журналы очищаются от ключа входа,
     * ключ обновляется. Не запустилась — метка снимается. Ожидание прервано — метка остаётся,
     * журналы очистит следующий запуск лаунчера.
     */
    public Finished play(GameRunner.Prepared prepared, Game game, Runnable exited, Consumer<String> warn)
            throws IOException, InterruptedException {
        // One TokenCleanup instance receives markStarted, recordProcess, startFailed and finish
        // for the whole run.
        TokenCleanup cleanup = cleanup();
        Session session = prepared.session();
        // The marker is placed before the process exists. If the launcher dies during the game,
        // the next recover call still finds it.
        cleanup.markStarted(session, warn);
        int code;
        try {
            // The process handle goes to cleanup as soon as the game reports it, before the wait
            // ends.
            code = game.runAndWait(cleanup::recordProcess);
        } catch (IOException e) {
            // Only a launch failure (IOException) removes the marker. An InterruptedException
            // skips both startFailed and finish, so the marker stays for the next launcher start.
            cleanup.startFailed();
            throw e;
        }
        // exited runs before cleanup.finish, so the caller learns of the exit before the journals
        // are scrubbed.
        exited.run();
        return new Finished(code, cleanup.finish(session, warn));
    }

    private TokenCleanup cleanup() {
        return new TokenCleanup(paths, store, yggdrasil, sleeper);
    }
}
