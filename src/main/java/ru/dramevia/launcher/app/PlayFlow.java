/*
 * Runs one game launch for the window on the calling thread: run binds the cancel token, play
 * walks the stages in order (recovery and login, sync or a check of the installed build, preparing
 * and starting the game, waiting for it and cleaning logs), and every exit path becomes a
 * PlayOutcome instead of an exception. Cancellation is checked between stages and surfaces as
 * CancelledException, which run maps to Cancelled or LauncherClosing; from the LAUNCH stage on the
 * token is disarmed. A SyncService is built fresh from the shared Env for each use, and the sync
 * listener forwards progress to the ProgressModel and resets the token's skip flag when a new
 * retry wait begins.
 */
package ru.dramevia.launcher.app;

import java.io.IOException;
import java.time.Clock;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.dramevia.launcher.auth.AuthException;
import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.SessionManager;
import ru.dramevia.launcher.auth.TokenStore;
import ru.dramevia.launcher.auth.YggdrasilClient;
import ru.dramevia.launcher.config.ConfigException;
import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.game.GameRunner;
import ru.dramevia.launcher.game.InjectorSpec;
import ru.dramevia.launcher.game.PlaySteps;
import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.serverlist.ServerEntry;
import ru.dramevia.launcher.state.LauncherState;
import ru.dramevia.launcher.sync.DefaultGameInstaller;
import ru.dramevia.launcher.sync.GameInstaller;
import ru.dramevia.launcher.sync.InstalledVerifier;
import ru.dramevia.launcher.sync.Sleeper;
import ru.dramevia.launcher.sync.SyncListener;
import ru.dramevia.launcher.sync.SyncResult;
import ru.dramevia.launcher.sync.SyncService;

/**
 * Запуск игры из окна: вход ({@link PlayStage#LOGIN}), список файлов и загрузка
 * ({@link PlayStage#MANIFEST}, {@link PlayStage#DOWNLOAD}), запуск ({@link PlayStage#LAUNCH}),
 * ожидание игры и очистка журналов после неё. Шаги те же, что у консольной команды
 * {@code play} ({@link PlaySteps}); ход показывается через {@link ProgressModel}, отмена —
 * через {@link CancelToken}, итог — {@link PlayOutcome}.
 */
public final class PlayFlow {

    /**
     * Всё, что нужно запуску.
     *
     * @param installer установщик игры; {@code null} — обычный
     * @param clientToken токен клиента из состояния лаунчера
     * @param stopping лаунчер закрывается
     */
    public record Env(HttpFetcher http, LauncherSettings settings, DataPaths paths, Clock clock, Sleeper sleeper,
                      InjectorSpec injector, GameInstaller installer, TokenStore store, String clientToken,
                      GameStarter starter, Environment gameEnv, long totalRamMb, BooleanSupplier stopping) {}

    /** События запуска для окна; вызываются из потока запуска. */
    public interface Events {
        /** Предупреждение, запуск продолжается. */
        void warning(String text);

        /** Игра запущена под именем {@code playerName}. */
        void gameStarted(String playerName);

        /** Игра закрылась, журналы очищаются от ключа входа. */
        void cleaningLogs();
    }

    /**
     * Shared by every run and by canRunInstalled; the flow keeps no other state between calls.
     */
    private final Env env;

    public PlayFlow(Env env) {
        this.env = env;
    }

    /**
     * Полный запуск в текущем потоке. Отмена действует до этапа {@link PlayStage#LAUNCH}; дальше
     * токен снимается ({@link CancelToken#disarm()}).
     */
    public PlayOutcome run(PlayOutcome.Request request, ProgressModel progress, Events events, CancelToken cancel) {
        // Binding ties the token to this thread for the whole run; the finally block always
        // unbinds it, whatever play returns or throws.
        cancel.bind(Thread.currentThread());
        try {
            return play(request, progress, events, cancel);
        } catch (CancelToken.CancelledException e) {
            // Thrown by any throwIfCancelled check in play; stopped decides whether it was a user
            // cancel or the launcher shutting down.
            return stopped();
        } catch (ConfigException e) {
            // Configuration errors from the steps become an error panel instead of propagating to
            // the window.
            return new PlayOutcome.Failed(ErrorPanels.configProblem(e.getMessage()));
        } finally {
            cancel.unbind();
            if (cancel.cancelled()) {
                // Прерывание от отмены не должно достаться следующей задаче этого потока.
                Thread.interrupted();
            }
        }
    }

    /** Можно ли запустить установленную сборку без обновления. */
    public boolean canRunInstalled() {
        // Builds a SyncService with the plain Env sleeper, not the token's, and returns only its
        // canRunInstalled answer.
        return sync(env.sleeper()).canRunInstalled();
    }

    private PlayOutcome play(PlayOutcome.Request request, ProgressModel progress, Events events,
                             CancelToken cancel) {
        // One PlaySteps per run, with a new YggdrasilClient on the configured root; it supplies
        // recovery, login, the game runner and the play-and-cleanup sequence used below.
        PlaySteps steps = new PlaySteps(env.paths(), env.settings(), env.store(),
                new YggdrasilClient(env.http(), env.settings().yggdrasilRoot()), env.clientToken(),
                env.injector(), env.gameEnv(), env.totalRamMb(), env.sleeper());

        progress.stage(PlayStage.LOGIN);
        // Recovery reports through the warning callback; the cancel check follows it, so a cancel
        // pressed during recovery takes effect before login starts.
        steps.recover(events::warning);
        cancel.throwIfCancelled();
        SessionManager.LoginResult login;
        try {
            login = steps.session(request.offlineOk());
        } catch (AuthException e) {
            // Checked first so that a login broken off by cancellation ends as Cancelled, not as
            // an auth failure panel.
            cancel.throwIfCancelled();
            return switch (e.kind()) {
                // Only connection-type failures get a panel; canRunInstalled tells it whether
                // running the installed build without update can be offered.
                case NETWORK, SERVER_UNAVAILABLE -> new PlayOutcome.Failed(
                        ErrorPanels.authNetwork(canRunInstalled(), e));
                // Every other kind, including NOT_LOGGED_IN, INVALID_TOKEN and RATE_LIMITED, ends
                // as NeedLogin carrying the cause.
                default -> new PlayOutcome.NeedLogin(e);
            };
        }
        // A login warning never stops the launch; it is only shown.
        if (login.warning() != null) {
            events.warning(login.warning());
        }
        cancel.throwIfCancelled();

        progress.stage(PlayStage.MANIFEST);
        // This SyncService gets the sleeper derived from the cancel token, so retry waits during
        // sync are tied to it, unlike the one canRunInstalled builds.
        SyncService sync = sync(cancel.sleeper(env.sleeper()));
        if (request.offlineOk()) {
            // «Запустить без обновления»: сайт не спрашиваем, установленная сборка проверяется.
            if (!sync.canRunInstalled()) {
                // installedProblems works out the reasons again for the panel, separately from the
                // check just made.
                return new PlayOutcome.Failed(ErrorPanels.installedChanged(installedProblems()));
            }
            events.warning("Игра запускается без обновления: установленная сборка проверена.");
        } else {
            // Full sync with progress; the cancel check after it turns a sync cut short by
            // cancellation into Cancelled before its result is judged.
            SyncResult r = sync.sync(listener(progress, events, cancel));
            cancel.throwIfCancelled();
            r.warnings().forEach(events::warning);
            // Order matters: an EXPIRED result that still allows offline fallback goes on to
            // launch with a warning even though it is not ok; any other non-ok result fails.
            if (r.status() == SyncResult.Status.EXPIRED && r.offlineFallbackPossible()) {
                events.warning(PlaySteps.fallbackWarning(r));
            } else if (!r.ok()) {
                return new PlayOutcome.Failed(ErrorPanels.fromSync(r));
            }
        }

        progress.stage(PlayStage.LAUNCH);
        // Дальше отмены нет: после disarm флаг отмены уже не меняется.
        cancel.disarm();
        // Still catches a cancel that arrived before disarm, so this is the last point where the
        // launch can stop before the game is prepared.
        cancel.throwIfCancelled();
        Session session = login.session();
        GameRunner runner = steps.runner();
        GameRunner.Prepared prepared;
        try {
            // With quick play the runner gets host:port to join directly; otherwise it gets null.
            prepared = runner.prepare(session, request.quickPlay() ? address(request.server()) : null);
        } catch (IOException e) {
            return new PlayOutcome.Failed(ErrorPanels.launchFailed(e.getMessage()));
        }
        // Preparation warnings are shown but do not stop the start.
        prepared.warnings().forEach(events::warning);
        PlaySteps.Finished finished;
        try {
            // The callback starts the game, hands its process to steps.play when the starter
            // exposes one, announces the player and blocks in waitFor; log cleanup is reported
            // through the cleaningLogs and warning callbacks.
            finished = steps.play(prepared, started -> {
                GameStarter.Handle game = env.starter().start(runner, prepared, request.quickPlay());
                game.process().ifPresent(started);
                events.gameStarted(session.name());
                return game.waitFor();
            }, events::cleaningLogs, events::warning);
        } catch (IOException e) {
            return new PlayOutcome.Failed(ErrorPanels.launchFailed(e.getMessage()));
        } catch (InterruptedException e) {
            // Лаунчер закрывается во время игры: метка очистки остаётся, журналы очистит
            // следующий запуск после закрытия игры.
            Thread.currentThread().interrupt();
            return new PlayOutcome.LauncherClosing();
        }
        // Exit code, whether logs were cleaned and cleanup warnings all go to the window; a
        // non-zero exit code is not turned into Failed here.
        return new PlayOutcome.GameExited(finished.exitCode(), finished.cleanup().logsClean(),
                finished.cleanup().warnings());
    }

    private PlayOutcome stopped() {
        // The same cancellation means LauncherClosing when Env.stopping reports shutdown, so the
        // screen is left as is; otherwise it is a user cancel.
        return env.stopping().getAsBoolean() ? new PlayOutcome.LauncherClosing() : new PlayOutcome.Cancelled();
    }

    private SyncService sync(Sleeper sleeper) {
        // A null installer in Env falls back to the default one for these paths and environment.
        GameInstaller installer = DefaultGameInstaller.orDefault(env.installer(), env.paths(), env.gameEnv());
        return new SyncService(env.http(), env.settings(), env.paths(), installer, env.clock(), sleeper);
    }

    /** Причины, по которым установленная сборка не запускается без обновления (для панели). */
    private List<String> installedProblems() {
        try {
            // A missing state file and an accepted sequence of 0 both read as nothing installed.
            long seq = LauncherState.peek(env.paths().stateFile()).map(LauncherState::acceptedSeq).orElse(0L);
            if (seq == 0) {
                return List.of("сборка не установлена");
            }
            // Verifies the installed files for that sequence against the manifest public key and
            // returns its list of problems.
            return InstalledVerifier.verify(env.paths(), env.settings().manifestPublicKey(), seq).problems();
        } catch (IOException e) {
            // An unreadable state file becomes the only listed problem instead of an exception.
            return List.of("состояние лаунчера не читается: " + e.getMessage());
        }
    }

    private static String address(ServerEntry server) {
        // Server address A with port 25565 gives "A:25565".
        return server.address() + ":" + server.port();
    }

    /**
     * Ход обновления в модель прогресса. Новый цикл ожидания повтора снимает «повторить сейчас»
     * прошлого цикла ({@link CancelToken#resetSkip()}).
     */
    private static SyncListener listener(ProgressModel progress, Events events, CancelToken cancel) {
        return new SyncListener() {
            // Seconds left at the last waiting call; 0 means no wait cycle is in progress, and
            // every non-wait event sets it back to 0.
            private int lastLeft;

            @Override
            public void info(String text) {
                lastLeft = 0;
                progress.info(text);
            }

            @Override
            public void warn(String text) {
                events.warning(text);
            }

            @Override
            public void waiting(String what, int secondsLeft, String reason) {
                // A new cycle starts when no wait was running or the count did not go down: ticks
                // 5, 4, 3 and then 5 again reset the skip, so a retry-now press applies only to
                // the wait it was pressed in.
                if (lastLeft == 0 || secondsLeft >= lastLeft) {
                    cancel.resetSkip();
                }
                lastLeft = secondsLeft;
                progress.waiting(what, secondsLeft, reason);
            }

            @Override
            public void fileStarted(String path, long size) {
                lastLeft = 0;
                progress.fileStarted(path, size);
            }

            @Override
            public void progress(int filesDone, int filesTotal, long bytesDone, long bytesTotal) {
                lastLeft = 0;
                progress.progress(filesDone, filesTotal, bytesDone, bytesTotal);
            }
        };
    }
}
