/*
 * Drives LauncherEngine.play the way the window does and records what the window would see. Stage
 * changes go into stages, PlayFlow.Events callbacks go into events as text, and every wait
 * notification runs a hook the test supplies. The play helper clears stages and events on each
 * call, so assertions read only the latest run, while sleeps keeps counting for the whole test.
 * Tests run against a PlayBed, which provides a local site, an installed build and a login, or
 * against a bare HttpServer. They check need-login, game exit, failure panels and their actions,
 * cancellation and shutdown.
 */
package ru.dramevia.launcher.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dramevia.launcher.app.ErrorPanel.Action;
import ru.dramevia.launcher.auth.AuthException;
import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.TokenStore;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.game.InjectorSpec;
import ru.dramevia.launcher.game.PlayBed;
import ru.dramevia.launcher.serverlist.ServerEntry;
import stubs.gamehosts.GameHosts;

/** Запуск из окна ({@link PlayFlow} через {@link LauncherEngine#play}): этапы, отмена и исходы, которые показывает окно. */
class PlayFlowTest {

    /**
     * Client token passed to bed.login and put into the stored session.
     */
    static final String CLIENT = "client-token-1";
    /**
     * One server entry, "main" at localhost:25565; ErrorPanels.requestFor derives the retry
     * request from it.
     */
    static final PlayOutcome.Request REQUEST =
            new PlayOutcome.Request(new ServerEntry("main", "Main", "", "localhost", 25565), false, false);
    /**
     * Started once for the class and shared by every test.
     */
    static GameHosts hosts;

    @TempDir
    Path tmp;
    List<PlayStage> stages = new ArrayList<>();
    List<String> events = new ArrayList<>();
    /**
     * When set, the engine is told to shut down before play starts, so a cancel ends as
     * LauncherClosing instead of Cancelled.
     */
    boolean closing;
    /**
     * Counts calls to the injected sleep, which never actually waits; it is not reset between
     * plays within a test.
     */
    int sleeps;

    @BeforeAll
    static void startHosts() throws Exception {
        // The root is the folder that holds the file named by jdk.net.hosts.file; the build must
        // set that property, or Path.of receives null and throws.
        hosts = GameHosts.start(Path.of(System.getProperty("jdk.net.hosts.file")).getParent());
    }

    @AfterAll
    static void stopHosts() {
        hosts.close();
    }

    LauncherEngine.Deps deps(Clock clock, InjectorSpec injector, TokenStore store, GameStarter starter) {
        // The sleep lambda only increments sleeps, so retry pauses take no time and can be
        // counted.
        return new LauncherEngine.Deps(clock, ms -> sleeps++, injector, null, store, starter, null, 8192, null, false);
    }

    /** Запуск так, как его делает окно: движок над папкой данных, {@link LauncherEngine#play}. */
    PlayOutcome play(LauncherSettings settings, LauncherEngine.Deps deps, PlayOutcome.Request request,
                     CancelToken cancel, Runnable onWait) throws Exception {
        // Cleared here so that every assertion after a play sees only that run.
        stages.clear();
        events.clear();
        ProgressModel progress = new ProgressModel(s -> {
            // Progress updates may repeat a stage; only changes are kept, so a full run reads
            // [LOGIN, MANIFEST, DOWNLOAD, LAUNCH].
            if (stages.isEmpty() || stages.get(stages.size() - 1) != s.stage()) {
                stages.add(s.stage());
            }
            // A waiting update marks a retry pause; the hook is where tests press retry-now or
            // cancel.
            if (s.waiting()) {
                onWait.run();
            }
        });
        try (LauncherEngine engine = LauncherEngine.open(settings, deps)) {
            // Shutdown begins before play, so the run observes the launcher closing.
            if (closing) {
                engine.beginShutdown();
            }
            return engine.play(request, progress, new PlayFlow.Events() {
                @Override public void warning(String text) { events.add("warning: " + text); }
                @Override public void gameStarted(String playerName) { events.add("started: " + playerName); }
                @Override public void cleaningLogs() { events.add("cleaning"); }
            }, cancel);
        }
    }

    PlayOutcome play(LauncherSettings settings, LauncherEngine.Deps deps, PlayOutcome.Request request) throws Exception {
        return play(settings, deps, request, new CancelToken(), () -> {});
    }

    boolean warned(String text) {
        // Matches a fragment anywhere in a warning, so tests do not depend on the full warning
        // text.
        return events.stream().anyMatch(e -> e.startsWith("warning: ") && e.contains(text));
    }

    @Test
    void playGoesThroughTheStagesStartsTheGameAndCleansItsLogs() throws Exception {
        try (PlayBed bed = new PlayBed(tmp)) {
            LauncherEngine.Deps deps = deps(Clock.systemUTC(), bed.injector, null, null);
            // Before any login, play returns NeedLogin with cause NOT_LOGGED_IN instead of
            // failing.
            PlayOutcome.NeedLogin need = assertInstanceOf(PlayOutcome.NeedLogin.class, play(bed.settings(), deps, REQUEST));
            assertEquals(AuthException.Kind.NOT_LOGGED_IN, need.cause().kind());

            Session session = bed.login(CLIENT);
            CancelToken cancel = new CancelToken();
            assertEquals(new PlayOutcome.GameExited(0, true, List.of()), play(bed.settings(), deps, REQUEST, cancel, () -> {}));
            assertEquals(List.of(PlayStage.LOGIN, PlayStage.MANIFEST, PlayStage.DOWNLOAD, PlayStage.LAUNCH), stages);
            assertEquals(List.of("started: Steve", "cleaning"), events);
            // Once the run has finished, the cancel token is disarmed.
            assertTrue(cancel.disarmed());
            String log = Files.readString(bed.paths.instanceDir().resolve("logs/latest.log"));
            // After cleaning, the game log shows the access token only as ***.
            assertTrue(log.contains("access token ***") && !log.contains(session.accessToken()), log);

            // The same bed run with InjectorSpec.PINNED in place of the bed's injector fails with
            // a panel that reports no verified authlib-injector.
            PlayOutcome.Failed refused = assertInstanceOf(PlayOutcome.Failed.class,
                    play(bed.settings(), deps(Clock.systemUTC(), InjectorSpec.PINNED, null, null), REQUEST));
            assertEquals("Не удалось запустить игру", refused.panel().title());
            assertTrue(refused.panel().details().contains("Нет проверенного authlib-injector"), refused.panel().details());
        }
    }

    @Test
    void withoutAFreshListTheInstalledBuildRunsOnlyWhileItIsIntact() throws Exception {
        try (PlayBed bed = new PlayBed(tmp)) {
            bed.login(CLIENT);
            // A starter whose game exits at once with code 0, so these runs finish immediately.
            GameStarter quick = (runner, prepared, autoJoin) -> () -> 0;
            LauncherEngine.Deps deps = deps(Clock.systemUTC(), bed.injector, null, quick);
            assertInstanceOf(PlayOutcome.GameExited.class, play(bed.settings(), deps, REQUEST));

            // Two days later the file list has expired; the installed build still runs, but with a
            // warning.
            Clock later = Clock.offset(Clock.systemUTC(), Duration.ofDays(2));
            assertInstanceOf(PlayOutcome.GameExited.class, play(bed.settings(), deps(later, bed.injector, null, quick), REQUEST));
            assertTrue(warned("Срок списка файлов на сайте истёк"), events.toString());

            // With the site down, play fails, and the panel offers to run without updating.
            bed.site.close();
            PlayOutcome.Failed offline = assertInstanceOf(PlayOutcome.Failed.class, play(bed.settings(), deps, REQUEST));
            assertEquals("Нет связи с сайтом", offline.panel().title());
            PlayOutcome.Request again = ErrorPanels.requestFor(REQUEST, Action.RUN_WITHOUT_UPDATE);
            assertTrue(offline.panel().has(Action.RUN_WITHOUT_UPDATE));
            // The run-without-update request skips DOWNLOAD, so the stages are LOGIN, MANIFEST,
            // LAUNCH, with warnings for the login server and for the skipped update.
            assertInstanceOf(PlayOutcome.GameExited.class, play(bed.settings(), deps, again));
            assertTrue(warned("Сервер входа недоступен") && warned("без обновления"), events.toString());
            assertEquals(List.of(PlayStage.LOGIN, PlayStage.MANIFEST, PlayStage.LAUNCH), stages);

            // Changing a synced file makes even the run without update fail and name that file;
            // the normal request then no longer offers the fallback.
            Files.writeString(bed.paths.instanceDir().resolve("mods/extra.jar"), "changed");
            PlayOutcome.Failed changed = assertInstanceOf(PlayOutcome.Failed.class, play(bed.settings(), deps, again));
            assertEquals(ErrorPanels.installedChanged(List.of("mods/extra.jar: файл отсутствует или изменён после синхронизации")),
                    changed.panel());
            PlayOutcome.Failed noFallback = assertInstanceOf(PlayOutcome.Failed.class, play(bed.settings(), deps, REQUEST));
            assertFalse(noFallback.panel().has(Action.RUN_WITHOUT_UPDATE));
        }
    }

    @Test
    void retryNowSkipsOnlyTheCurrentWaitAndCancelEndsTheRun() throws Exception {
        // A bare site: /yggdrasil answers 204, and every /launcher/ path answers 503, so the
        // manifest fetch keeps failing.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/yggdrasil", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); });
        site.createContext("/launcher/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
        site.start();
        try {
            // A freshly generated Ed25519 public key that only fills the settings; no manifest
            // ever arrives to be checked against it.
            String key = Base64.getEncoder().encodeToString(
                    KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded());
            LauncherSettings settings = new LauncherSettings(URI.create("http://127.0.0.1:" + site.getAddress().getPort()),
                    key, tmp.resolve("data"), 1024, "ru", true);
            MemoryTokenStore store = new MemoryTokenStore();
            // A saved session lets the run get past login and reach the failing manifest fetch.
            store.save(new Session("access-token-1", CLIENT, "0123456789abcdef0123456789abcdef", "Steve"));
            LauncherEngine.Deps deps = deps(Clock.systemUTC(), InjectorSpec.PINNED, store, null);

            // Три попытки с паузами 2 и 4 с: «повторить сейчас» в первой паузе не отменяет вторую.
            CancelToken token = new CancelToken();
            // An array, so the lambda can flip it; retry-now is pressed only at the first wait.
            boolean[] pressed = {false};
            PlayOutcome.Failed failed = assertInstanceOf(PlayOutcome.Failed.class, play(settings, deps, REQUEST, token, () -> {
                if (!pressed[0]) {
                    pressed[0] = true;
                    token.retryNow();
                }
            }));
            // Pins the total number of sleep calls across both pauses, so skipping the second
            // pause as well would change the count.
            assertEquals(4, sleeps);
            assertEquals(ErrorPanels.noNetwork(false, "Сайт недоступен: Сервер ответил HTTP 503: "
                    + settings.manifestUri()), failed.panel());

            CancelToken cancel = new CancelToken();
            // Cancelling at the first wait ends as Cancelled, and the test thread is not left
            // interrupted.
            assertEquals(new PlayOutcome.Cancelled(), play(settings, deps, REQUEST, cancel, cancel::cancel));
            assertFalse(Thread.currentThread().isInterrupted());
            // The same cancel while the engine is shutting down reports LauncherClosing instead.
            closing = true;
            CancelToken close = new CancelToken();
            assertEquals(new PlayOutcome.LauncherClosing(), play(settings, deps, REQUEST, close, close::cancel));
        } finally {
            site.stop(0);
        }
    }
}
