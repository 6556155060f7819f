/*
 * Starts the launcher window. It turns the arguments, the environment and a few system properties
 * into settings and opens the LauncherEngine; any startup failure becomes an ErrorPanel instead of
 * stopping the program. It then builds the Shell, SystemActions and the AppController that drives
 * the screens, fits the scene to the screen, and shows the stage before calling controller.start.
 * The engine and controller fields are shared by start and stop, and the engine stays null if
 * opening failed. openEngine keeps retrying a busy lock only when the process was started after an
 * update.
 */
package ru.dramevia.launcher.ui;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Application;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;

import ru.dramevia.launcher.app.ErrorPanel;
import ru.dramevia.launcher.app.ErrorPanels;
import ru.dramevia.launcher.app.LauncherEngine;
import ru.dramevia.launcher.app.UnofficialNotice;
import ru.dramevia.launcher.app.WindowArgs;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.selfupdate.UpdateEnv;

/**
 * Окно лаунчера: по умолчанию 900×560, минимум 800×480. Весь конвейер —
 * {@link LauncherEngine}, состояние — {@link AppController}.
 */
public final class LauncherApp extends Application {

    /**
     * The preferred scene size; start shrinks it to fit the screen, but not below MIN_W × MIN_H.
     */
    static final double DEFAULT_W = 900;
    static final double DEFAULT_H = 560;
    /**
     * The minimum content size; start adds the window decoration size to turn it into stage
     * minimums.
     */
    static final double MIN_W = 800;
    static final double MIN_H = 480;

    /** Сколько ждать занятый замок при запуске после обновления. */
    static final long LOCK_WAIT_MILLIS = 15_000;

    /**
     * Read by the shell handler lambdas, the close handler and stop; the lambdas read it when they
     * run, not when they are created.
     */
    private AppController controller;
    /**
     * Stays null when opening fails, and the controller then receives a null engine together with
     * the startup error.
     */
    private LauncherEngine engine;

    @Override
    public void start(Stage stage) {
        Theme.loadFonts();
        String[] argv = getParameters().getRaw().toArray(new String[0]);
        Map<String, String> env = System.getenv();
        // Map.of rejects null values, so each property lookup supplies a default.
        Map<String, String> props = Map.of(
                "os.name", System.getProperty("os.name", ""),
                "user.home", System.getProperty("user.home", "."),
                "alteria.launcher.settings", System.getProperty("alteria.launcher.settings", ""));

        // Stays null if WindowArgs.parse throws; the code below then uses no notice and the
        // default site.
        LauncherSettings settings = null;
        ErrorPanel startupError = null;
        try {
            settings = WindowArgs.parse(argv, env, props);
            engine = openEngine(settings, WindowArgs.afterUpdate(argv));
        } catch (IllegalArgumentException e) {
            startupError = ErrorPanels.configProblem(e.getMessage());
        } catch (LauncherEngine.BusyException e) {
            // замок занят другим экземпляром
            startupError = ErrorPanels.busy();
        } catch (IOException e) {
            startupError = ErrorPanels.dataFolderUnavailable(e.getMessage());
        } catch (RuntimeException e) {
            // This handler must come last because IllegalArgumentException is a RuntimeException
            // and needs its own handler first; only the class name reaches the panel.
            startupError = ErrorPanels.internal(e.getClass().getSimpleName(), false);
        }

        Optional<UnofficialNotice> notice =
                settings == null ? Optional.empty() : UnofficialNotice.of(settings);
        URI site = settings != null
                ? settings.siteUrl() : URI.create(LauncherSettings.DEFAULT_SITE);
        // The title marks unofficial settings whenever UnofficialNotice returns a value.
        String title = "Alteria" + (notice.isPresent() ? " [НЕОФИЦИАЛЬНЫЕ НАСТРОЙКИ]" : "");

        SystemActions actions = new SystemActions(getHostServices(), site);
        // Each shell callback is passed straight to the controller.
        Shell shell = new Shell(notice, new Shell.Handler() {
            @Override public void openSite() { controller.openSite(); }
            @Override public void openSettings() { controller.openSettings(); }
            @Override public void back() { controller.back(); }
        });
        controller = new AppController(stage, shell, engine, actions,
                startupError, title, List.of(argv));

        Rectangle2D area = Screen.getPrimary().getVisualBounds();
        // An area of 1366×728 gives w = min(900, max(800, 1326)) = 900 and h = min(560, max(480,
        // 648)) = 560; an area 820 wide gives w = max(800, 780) = 800, so the minimum wins even if
        // the window then exceeds the screen.
        double w = Math.min(DEFAULT_W, Math.max(MIN_W, area.getWidth() - 40));
        double h = Math.min(DEFAULT_H, Math.max(MIN_H, area.getHeight() - 80));
        Scene scene = new Scene(shell.root(), w, h);
        scene.getStylesheets().add(Theme.stylesheet());
        shell.bind(scene);

        stage.setTitle(title);
        stage.getIcons().addAll(Theme.windowIcons());
        stage.setScene(scene);
        stage.setOnCloseRequest(e -> {
            // Consuming the event keeps the window open when closeRequested returns false.
            if (!controller.closeRequested()) { // контроллер может отклонить закрытие
                e.consume();
            }
        });
        // необработанные исключения UI-потока уходят в controller.fatal
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> controller.fatal(error));

        stage.show();
        // отметка об успешном старте — в фоновом потоке, не задерживает показ окна
        Thread marker = new Thread(() -> UpdateEnv.fromSystem(LauncherEngine.VERSION).markStarted(l -> {}),
                "start-marker");
        // As a daemon thread, the marker does not keep the JVM alive after the window closes.
        marker.setDaemon(true);
        marker.start();
        // After show(), stage size minus scene size is the decoration size, so adding it applies
        // MIN_W and MIN_H to the content area.
        stage.setMinWidth(MIN_W + (stage.getWidth() - scene.getWidth()));
        stage.setMinHeight(MIN_H + (stage.getHeight() - scene.getHeight()));
        // The controller starts last, once the stage is shown and its minimum sizes are set.
        controller.start();
    }

    /**
     * Открыть движок; при {@code waitForLock} занятый замок пробуется повторно
     * до {@link #LOCK_WAIT_MILLIS}.
     */
    private static LauncherEngine openEngine(LauncherSettings settings, boolean waitForLock)
            throws IOException, LauncherEngine.BusyException {
        // Without waitForLock the deadline is the current time, so the first BusyException is
        // thrown again at once; with it, tries repeat every 250 ms for up to 15 s.
        long deadline = System.currentTimeMillis() + (waitForLock ? LOCK_WAIT_MILLIS : 0);
        while (true) {
            try {
                return LauncherEngine.open(settings, LauncherEngine.Deps.system());
            } catch (LauncherEngine.BusyException e) {
                if (System.currentTimeMillis() >= deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and gives up with the original busy error.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    @Override
    public void stop() {
        // Either field may be null if start failed early; the controller is shut down before the
        // engine it was given is closed.
        if (controller != null) {
            controller.shutdown();
        }
        if (engine != null) {
            engine.close();
        }
    }
}
