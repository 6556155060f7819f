/*
 * Drives the launcher window end to end on a real JavaFX stage. open builds the engine from
 * arguments as the app does, shows a startup error panel if that fails, then assembles Shell and
 * AppController on the FX thread and starts the controller. Tests act as a player: they fill
 * fields and fire buttons found by their text, and await polls the visible labels until the
 * expected texts appear or a minute passes. Every touch of the scene goes through fx, which queues
 * a task on the FX thread and waits for it. The host and game-server stubs are shared by all
 * tests; windows a test opens are closed after it.
 */
package ru.dramevia.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dramevia.launcher.app.ErrorPanel;
import ru.dramevia.launcher.app.ErrorPanels;
import ru.dramevia.launcher.app.GameStarter;
import ru.dramevia.launcher.app.LauncherEngine;
import ru.dramevia.launcher.app.WindowArgs;
import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.TokenStore;
import ru.dramevia.launcher.auth.TokenStores;
import ru.dramevia.launcher.game.InjectorSpec;
import ru.dramevia.launcher.game.PlayBed;
import ru.dramevia.launcher.publisher.PublisherMain;
import ru.dramevia.launcher.selfupdate.AppStore;
import ru.dramevia.launcher.selfupdate.ReleaseSite;
import ru.dramevia.launcher.selfupdate.UpdateEnv;
import stubs.gamehosts.GameHosts;
import stubs.gameserver.GameServer;

/**
 * Окно по его задачам, собранное как в {@link LauncherApp#start}: аргументы ({@link WindowArgs}),
 * движок ({@link LauncherEngine}) или панель ошибки старта, {@link Shell} и {@link AppController}
 * на показанной сцене; кнопки экранов нажимаются, как их нажал бы игрок. Сайт и вход — заглушка
 * сайта ({@link PlayBed}), состояние серверов — пинг заглушки игрового сервера через
 * {@code ServerProbe.minecraft()}.
 */
class WindowJobsTest {

    /**
     * No version store and no restart callback; used by tests that are not about self-update.
     */
    static final UpdateEnv NO_UPDATE = new UpdateEnv(null, false, "0.4.0", false, 0, null);
    /**
     * Started once for all tests and closed in stop.
     */
    static GameHosts hosts;
    static GameServer gameServer;

    @TempDir
    Path tmp;
    final List<Window> windows = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // JavaFX уже запущен в этой JVM
        }
        // Keeps the JavaFX runtime alive after the last stage is hidden, so later tests can still
        // open new stages.
        Platform.setImplicitExit(false);
        // The JDK resolves host names from the file named by jdk.net.hosts.file, and GameHosts is
        // started over that file's folder.
        hosts = GameHosts.start(Path.of(System.getProperty("jdk.net.hosts.file")).getParent());
        // The survival entry that publishServers lists points at this server, and its ping reply
        // is what the server card shows.
        gameServer = new GameServer(0, "1.21.1", 767, 3, 20, "Главный");
    }

    @AfterAll
    static void stop() throws Exception {
        hosts.close();
        gameServer.close();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Closes every window opened during the test, including windows that ended on an error
        // panel.
        for (Window w : windows) {
            w.close();
        }
    }

    /** Что держит {@link LauncherApp}: сцена, оболочка, контроллер, движок (null при ошибке старта). */
    record Window(Stage stage, Shell shell, AppController controller, LauncherEngine engine) {
        /** Как {@link LauncherApp#stop}. */
        void close() throws Exception {
            // Controller shutdown and hiding the stage must run on the FX thread. The engine is
            // closed afterwards, off that thread.
            fx(() -> {
                controller.shutdown();
                stage.hide();
                return null;
            });
            // engine is null when startup ended on an error panel.
            if (engine != null) {
                engine.close();
            }
        }
    }

    static LauncherEngine.Deps deps(InjectorSpec injector) {
        return deps(injector, null, null);
    }

    static LauncherEngine.Deps deps(InjectorSpec injector, TokenStore tokens, GameStarter starter) {
        // Real UTC clock and a do-nothing ms callback. Only the injector, token store and game
        // starter differ between tests.
        return new LauncherEngine.Deps(Clock.systemUTC(), ms -> { }, injector, null, tokens, starter, null, 8192, null, false);
    }

    Window open(LauncherEngine.Deps deps, UpdateEnv update, String... argv) throws Exception {
        // user.home is pointed at tmp, and the environment passed to WindowArgs is empty, so the
        // test relies only on what it passes in.
        Map<String, String> props = Map.of("os.name", System.getProperty("os.name"),
                "user.home", tmp.toString(), "alteria.launcher.settings", "");
        LauncherEngine engine = null;
        ErrorPanel startupError = null;
        try {
            // Mirrors the app's start: a bad configuration becomes the config-problem panel, and a
            // data folder already in use becomes the busy panel. Any other exception fails the
            // test.
            engine = LauncherEngine.open(WindowArgs.parse(argv, Map.of(), props), deps, update);
        } catch (IllegalArgumentException e) {
            startupError = ErrorPanels.configProblem(e.getMessage());
        } catch (LauncherEngine.BusyException e) {
            startupError = ErrorPanels.busy();
        }
        // Effectively final copies, so the FX lambda below can capture them.
        LauncherEngine opened = engine;
        ErrorPanel error = startupError;
        Window w = fx(() -> {
            Stage stage = new Stage();
            // Shell needs its handler before the controller exists, so the handler reaches the
            // controller through a one-element array filled in right after. A handler call before
            // that would hit null.
            AppController[] c = {null};
            Shell shell = new Shell(Optional.empty(), new Shell.Handler() {
                @Override public void openSite() { c[0].openSite(); }
                @Override public void openSettings() { c[0].openSettings(); }
                @Override public void back() { c[0].back(); }
            });
            // Opening the site or a folder does nothing, so no browser or file manager is
            // launched.
            c[0] = new AppController(stage, shell, opened, new SystemActions(null, URI.create("http://127.0.0.1")) {
                @Override void openSite(String path) { }
                @Override void openFolder(Path folder) { }
            }, error, "Alteria", List.of(argv));
            Scene scene = new Scene(shell.root(), LauncherApp.DEFAULT_W, LauncherApp.DEFAULT_H);
            scene.getStylesheets().add(Theme.stylesheet());
            shell.bind(scene);
            stage.setScene(scene);
            stage.show();
            // The controller starts only after the scene is bound and shown.
            c[0].start();
            return new Window(stage, shell, c[0], opened);
        });
        // Recorded so closeWindows can close it after the test.
        windows.add(w);
        return w;
    }

    // ---- задачи окна ----

    @Test
    void signInShowsTheServersLiveSettingsSurviveARestartAndLogoutReturnsToLogin() throws Exception {
        try (PlayBed bed = new PlayBed(tmp)) {
            publishServers(bed);
            Window w = open(deps(InjectorSpec.PINNED), NO_UPDATE, "--settings", bed.settingsFile().toString());
            await(w, "Ник или почта");
            // A wrong password first, to see the error text, then the right one.
            signIn(w, "wrong");
            await(w, "Неверный ник или пароль");
            signIn(w, "secret");
            // Survival answers ping from the game server stub, while Creative points at a dead
            // port and shows as unavailable.
            await(w, "Вы вошли как", "Steve", "Выживание", "Работает", "Онлайн: 3 / 20", "Творческий", "Недоступен");

            press(w, "Настройки");
            fx(() -> {
                // The memory field is found by its current value 1024, so this depends on that
                // default being shown.
                find(w, TextField.class, f -> "1024".equals(f.getText())).setText("3072");
                find(w, CheckBox.class, c -> c.getText().startsWith("Сразу подключаться")).setSelected(false);
                return null;
            });
            press(w, "Сохранить");
            await(w, "Выживание");
            // Closed by hand and removed from the list, so closeWindows does not close it a second
            // time.
            w.close();
            windows.remove(w);

            // A new window over the same settings file and data folder shows that the session and
            // user settings were persisted.
            Window again = open(deps(InjectorSpec.PINNED), NO_UPDATE, "--settings", bed.settingsFile().toString());
            await(again, "Steve", "Работает", "Игра откроется в меню выбора сервера.");
            assertEquals(3072, again.engine().userSettings().memoryMb());
            assertEquals(3072, again.engine().effectiveMemoryMb());
            assertFalse(again.engine().userSettings().quickPlay());

            press(again, "Выйти");
            await(again, "Ник или почта");
            // Logging out leaves no stored session on disk.
            assertNull(bed.stored());
        }
    }

    @Test
    void playSyncsAndEndsInTheAgentRefusalAndWithTheStandInsOwnSumRunsTheGame() throws Exception {
        try (PlayBed bed = new PlayBed(tmp)) {
            publishServers(bed);
            Window w = open(deps(InjectorSpec.PINNED), NO_UPDATE, "--settings", bed.settingsFile().toString());
            signIn(w, "secret");
            await(w, "Работает");
            press(w, "ИГРАТЬ");
            // With the pinned injector the sync runs first and the launch is then refused.
            String refused = await(w, "Не удалось запустить игру");
            assertTrue(refused.contains("Нет проверенного authlib-injector"), refused);
            // The synced bundle file is on disk, so the sync finished before the refusal.
            assertTrue(Files.exists(bed.paths.instanceDir().resolve("mods/extra.jar")));
            w.close();
            windows.remove(w);

            Window run = open(deps(bed.injector), NO_UPDATE, "--settings", bed.settingsFile().toString());
            await(run, "Работает");
            press(run, "ИГРАТЬ");
            await(run, "Работает", "Готов к запуску");
            assertTrue(Files.readString(bed.paths.instanceDir().resolve("agent-stand-in.log")).contains("stand-in agent loaded"));
            String log = Files.readString(bed.paths.instanceDir().resolve("logs/latest.log"));
            // The game log shows the token masked.
            assertTrue(log.contains("Setting user: Steve, access token ***"), log);
        }
    }

    @Test
    void aBadSettingsFileAndABusyDataFolderOpenOnTheirPanels() throws Exception {
        // Truncated JSON, so parsing the settings fails.
        Path bad = Files.writeString(tmp.resolve("bad.json"), "{\"siteUrl\": ");
        String problem = await(open(deps(InjectorSpec.PINNED), NO_UPDATE, "--settings", bad.toString()),
                "Лаунчер настроен неверно");
        // The config-problem panel names the bad file's path.
        assertTrue(problem.contains(bad.toString()), problem);

        // Only the data folder matters here. The first window holds it, so the second open gets
        // the busy panel.
        Path settings = settingsFile("http://127.0.0.1:9", Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded()));
        // This window stays open and is closed after the test.
        open(deps(InjectorSpec.PINNED), NO_UPDATE, "--settings", settings.toString());
        await(open(deps(InjectorSpec.PINNED), NO_UPDATE, "--settings", settings.toString()), "Лаунчер уже запущен");
    }

    @Test
    void aNewerReleaseShowsTheBannerWhoseButtonInstallsItAndRestartsWithTheSameArguments() throws Exception {
        try (ReleaseSite site = new ReleaseSite(tmp)) {
            // The site offers 0.5.0 while the window runs as 0.4.0.
            site.publish("0.5.0", 1);
            String settings = settingsFile(site.url(), site.publicKey()).toString();
            List<List<String>> restarts = new ArrayList<>();
            Path store = tmp.resolve("data/launcher-app");
            // The restart callback records the arguments it is given instead of starting a
            // process.
            Window w = open(deps(InjectorSpec.PINNED), new UpdateEnv(store, false, "0.4.0", false, 1,
                    args -> restarts.add(args)), "--settings", settings);
            boolean[] exited = {false};
            fx(() -> {
                // Records the exit instead of running the controller's own exit action.
                w.controller().setExitAction(() -> exited[0] = true);
                return null;
            });
            await(w, "Доступна новая версия лаунчера 0.5.0");
            pressUpdateBanner(w);
            // Polls for up to 600 × 50 ms = 30 s, reading the flag on the FX thread.
            for (int i = 0; i < 600 && !fx(() -> exited[0]); i++) {
                Thread.sleep(50);
            }
            assertTrue(fx(() -> exited[0]));
            // Exactly one restart, with the same argv the window was opened with.
            assertEquals(List.of(List.of("--settings", settings)), restarts);
            // The store now names 0.5.0 as current.
            assertEquals("0.5.0", new AppStore(store).load().current());
        }
    }

    @Test
    void aRequiredUpdateFoundDuringPlayBlocksTheWindowWhenTheGameEnds() throws Exception {
        try (PlayBed bed = new PlayBed(tmp)) {
            publishServers(bed);
            // An invalid release document makes the startup check end in the skipped-update notice
            // awaited below.
            Files.writeString(Files.createDirectories(bed.site.folder.resolve("app")).resolve("release.json"), "{}");
            CountDownLatch gameEnds = new CountDownLatch(1);
            // The game keeps running until gameEnds is counted down, so the window stays in its
            // playing state.
            GameStarter game = (runner, prepared, autoJoin) -> () -> {
                gameEnds.await();
                return 0;
            };
            Window w = open(deps(bed.injector, null, game), storeUpdate(), "--settings", bed.settingsFile().toString());
            signIn(w, "secret");
            await(w, "Работает", "Обновление лаунчера пропущено");
            press(w, "ИГРАТЬ");
            await(w, "Игра идёт");
            // A valid release that requires 0.5.0 appears while the game is running.
            publishRequiredUpdate(bed);
            pressUpdateBanner(w);
            // While the game runs, the required update is only announced.
            await(w, "Обновить можно после выхода из игры.");
            gameEnds.countDown();
            // Once the game ends, the window switches to the blocking required-update view.
            await(w, "Нужно обновление");
            assertNotNull(fx(() -> w.controller().requiredViewForTest()));
        }
    }

    @Test
    void aRequiredUpdateFoundDuringSignInStaysWhenTheSignInSucceeds() throws Exception {
        try (PlayBed bed = new PlayBed(tmp)) {
            Files.writeString(Files.createDirectories(bed.site.folder.resolve("app")).resolve("release.json"), "{}");
            CountDownLatch saving = new CountDownLatch(1);
            TokenStore disk = TokenStores.forDataDir(bed.data);
            // Delegates to the real disk store, but save blocks until saving is released. This
            // keeps sign-in unfinished while the required update is found.
            TokenStore slow = new TokenStore() {
                @Override public Optional<Session> load() throws IOException {
                    return disk.load();
                }
                @Override public void save(Session session) throws IOException {
                    try {
                        saving.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    disk.save(session);
                }
                @Override public void clear() throws IOException {
                    disk.clear();
                }
                @Override public String describe() {
                    return disk.describe();
                }
                @Override public boolean encryptedAtRest() {
                    return disk.encryptedAtRest();
                }
            };
            Window w = open(deps(InjectorSpec.PINNED, slow, null), storeUpdate(), "--settings", bed.settingsFile().toString());
            await(w, "Обновление лаунчера пропущено");
            signIn(w, "secret");
            publishRequiredUpdate(bed);
            pressUpdateBanner(w);
            // The required-update view appears while sign-in is still waiting on save.
            await(w, "Нужно обновление");
            saving.countDown();
            // Waits up to 5 s for the released save to land on disk.
            for (int i = 0; i < 100 && bed.stored() == null; i++) {
                Thread.sleep(50);
            }
            // Gives the main view 1 s to appear by mistake after sign-in completes.
            for (int i = 0; i < 20 && fx(() -> w.controller().mainViewForTest()) == null; i++) {
                Thread.sleep(50);
            }
            assertNull(fx(() -> w.controller().mainViewForTest()));
            // The required view must outlive the sign-in that finished after it.
            assertNotNull(fx(() -> w.controller().requiredViewForTest()));
        }
    }

    // ---- помощники ----

    /** Самообновление через хранилище версий в папке данных, запущена 0.4.0. */
    UpdateEnv storeUpdate() {
        // Same store folder that the first self-update test checks with AppStore.
        return new UpdateEnv(tmp.resolve("data/launcher-app"), false, "0.4.0", false, 1, null);
    }

    /** Выпуск 0.5.0 с минимальной версией 0.5.0, подписанный ключом стенда. */
    void publishRequiredUpdate(PlayBed bed) throws Exception {
        // The jar is built to report 0.5.0 in its manifest.
        Files.write(Files.createDirectories(tmp.resolve("rel")).resolve("launcher.jar"), ReleaseSite.jar("0.5.0"));
        // Publishing must exit with 0. The release is signed with the key file under tmp/keys and
        // written into the stub site's folder.
        assertEquals(0, PublisherMain.run(List.of("build-launcher-release", "--files", tmp.resolve("rel").toString(),
                "--version", "0.5.0", "--min-version", "0.5.0", "--out", bed.site.folder.toString(),
                "--key", tmp.resolve("keys/alteria-release.key").toString(), "--seq", "1")));
    }

    /** Кнопка баннера обновления (здесь «Повторить»: проверка заново). */
    static void pressUpdateBanner(Window w) throws Exception {
        fx(() -> {
            // Fires on the FX thread, as a click would.
            w.controller().updateBannerForTest().actionButton().fire();
            return null;
        });
    }


    /** Подписанный список серверов: заглушка игрового сервера и порт, где никто не слушает. */
    void publishServers(PlayBed bed) throws Exception {
        // The socket is closed before publishing, so the listed port has no listener behind it.
        int dead;
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        // The survival entry points at the game server stub, and the creative entry at the dead
        // port.
        Path in = Files.writeString(tmp.resolve("servers-src.json"), "{\"servers\": ["
                + "{\"id\": \"survival\", \"name\": \"Выживание\", \"address\": \"127.0.0.1\", \"port\": " + gameServer.port() + "},"
                + "{\"id\": \"creative\", \"name\": \"Творческий\", \"address\": \"127.0.0.1\", \"port\": " + dead + "}]}");
        // Publishing must exit with 0. The list is signed with the same key file as the release
        // and written as servers.json in the stub site's folder.
        assertEquals(0, PublisherMain.run(List.of("sign-servers", "--key", tmp.resolve("keys/alteria-release.key").toString(),
                "--in", in.toString(), "--out", bed.site.folder.resolve("servers.json").toString(), "--seq", "1")));
    }

    Path settingsFile(String site, String key) throws Exception {
        // Backslashes are doubled so paths that contain them stay valid JSON strings.
        return Files.writeString(tmp.resolve("launcher-settings.json"), "{\"siteUrl\": \"" + site
                + "\", \"manifestPublicKey\": \"" + key + "\", \"dataDir\": \""
                + tmp.resolve("data").toString().replace("\\", "\\\\") + "\", \"dev\": true}");
    }

    /** Вход с экрана входа: ник, пароль, согласие на неофициальный сайт, «Войти». */
    static void signIn(Window w, String password) throws Exception {
        await(w, "Ник или почта");
        fx(() -> {
            // The nick field is the visible text field that is not a password field.
            find(w, TextField.class, f -> !(f instanceof PasswordField) && f.isVisible()).setText("Steve");
            find(w, PasswordField.class, f -> true).setText(password);
            // Ticks the checkbox whose label starts with «Я понимаю», so the sign-in is allowed.
            find(w, CheckBox.class, c -> c.getText().startsWith("Я понимаю")).setSelected(true);
            return null;
        });
        press(w, "Войти");
    }

    static void press(Window w, String text) throws Exception {
        fx(() -> {
            // Only an enabled button with exactly this text counts. find fails the test if there
            // is none.
            find(w, ButtonBase.class, b -> text.equals(b.getText()) && !b.isDisabled()).fire();
            return null;
        });
    }

    /** Ждёт, пока на экране окна будут все тексты; возвращает его тексты. */
    static String await(Window w, String... expected) throws Exception {
        // Polls up to 1200 × 50 ms = 60 s. Each poll collects the texts of all Labeled nodes,
        // visible or not, on the FX thread. Field contents are not included.
        String screen = "";
        for (int i = 0; i < 1200; i++) {
            screen = fx(() -> String.join("\n", nodes(w.shell().root())
                    .filter(n -> n instanceof Labeled l && l.getText() != null)
                    .map(n -> ((Labeled) n).getText()).toList()));
            String s = screen;
            if (Arrays.stream(expected).allMatch(s::contains)) {
                // Returns the whole screen text so the caller can check more, such as the file
                // path in the error.
                return screen;
            }
            Thread.sleep(50);
        }
        // fail throws. The return only satisfies the declared type.
        return fail("нет " + Arrays.toString(expected) + " на экране:\n" + screen);
    }

    static <T> T find(Window w, Class<T> type, Predicate<T> match) {
        // Returns the first match in depth-first order from the shell root.
        return nodes(w.shell().root()).filter(type::isInstance).map(type::cast).filter(match).findFirst()
                .orElseThrow(() -> new AssertionError("нет " + type.getSimpleName()));
    }

    /** Все узлы под {@code n}, включая содержимое прокрутки, раскрывающихся панелей и графику кнопок. */
    static Stream<Node> nodes(Node n) {
        List<Node> kids = new ArrayList<>();
        if (n instanceof Parent p) {
            kids.addAll(p.getChildrenUnmodifiable());
        }
        if (n instanceof ScrollPane s && s.getContent() != null) {
            kids.add(s.getContent());
        }
        if (n instanceof TitledPane t && t.getContent() != null) {
            kids.add(t.getContent());
        }
        if (n instanceof Labeled l && l.getGraphic() != null) {
            kids.add(l.getGraphic());
        }
        // A node can be reached both as a child and as content or graphic, so duplicates are
        // dropped.
        return Stream.concat(Stream.of(n), kids.stream().distinct().flatMap(WindowJobsTest::nodes)).distinct();
    }

    static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        // A task queued from the FX thread itself would wait behind the caller and time out after
        // 30 s, so fx must be called from the test thread.
        Platform.runLater(f);
        // Exceptions thrown by the task come back wrapped by get.
        return f.get(30, TimeUnit.SECONDS);
    }
}
