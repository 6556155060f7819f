/*
 * Runs the launcher window as a set of screens on the JavaFX thread. Each show method tears down
 * the previous screen through leaveScreen, puts a new view into the Shell, and stores in restore
 * how Back rebuilds that screen. Slow work runs on daemon pools and returns its result through
 * Platform.runLater, so screen state changes happen in FX callbacks. This work covers login,
 * logout, the server list, crash recovery, the update check and install, and the play flow. Server
 * probes use a fixed pool and are fenced by probeEpoch: cancelProbes bumps it, and every queued
 * result compares the epoch it captured, and usually the view, before drawing. refreshUpdate
 * combines lastCheck, transientNotice and whether the game is busy to choose between an update
 * banner and the blocking update screen.
 */
package ru.dramevia.launcher.ui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import ru.dramevia.launcher.app.CancelToken;
import ru.dramevia.launcher.app.ErrorPanel;
import ru.dramevia.launcher.app.ErrorPanels;
import ru.dramevia.launcher.app.LauncherEngine;
import ru.dramevia.launcher.app.LoginMessages;
import ru.dramevia.launcher.app.PlayFlow;
import ru.dramevia.launcher.app.PlayOutcome;
import ru.dramevia.launcher.app.PlayStage;
import ru.dramevia.launcher.app.ProgressModel;
import ru.dramevia.launcher.app.ServerListService;
import ru.dramevia.launcher.app.ServerProbe;
import ru.dramevia.launcher.app.ServerStatusLimits;
import ru.dramevia.launcher.app.UnofficialNotice;
import ru.dramevia.launcher.app.UpdateNotice;
import ru.dramevia.launcher.app.UpdateNotices;
import ru.dramevia.launcher.app.UserSettings;
import ru.dramevia.launcher.auth.AuthException;
import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.SessionManager;
import ru.dramevia.launcher.selfupdate.InstallResult;
import ru.dramevia.launcher.selfupdate.LauncherUpdater;
import ru.dramevia.launcher.selfupdate.UpdateCheck;
import ru.dramevia.launcher.selfupdate.UpdateListener;
import ru.dramevia.launcher.serverlist.ServerEntry;

/**
 * Управляет экранами лаунчера, фоновыми задачами, пробами серверов,
 * обновлением и закрытием окна.
 *
 * <p>Результаты проб серверов приходят асинхронно, когда показанный список
 * мог уже смениться. Эпоха показанного списка защищает от устаревших
 * результатов: всё, что запущено для предыдущей эпохи, отбрасывается.</p>
 */
final class AppController implements Shell.Handler {

    /**
     * Size of the fixed probe pool: at most four servers are probed at once, and the rest of a
     * wave waits in the pool queue.
     */
    private static final int PROBE_THREADS = 4;

    private final Stage stage;
    private final Shell shell;
    private final LauncherEngine engine;
    private final SystemActions actions;
    private final ErrorPanel startupError;
    private final String baseTitle;
    private final Optional<UnofficialNotice> notice;

    /**
     * Cached pool for one-off background work. Its threads are daemons (see thread), so an
     * unfinished task does not keep the JVM alive after the application exits.
     */
    private final ExecutorService pool =
            Executors.newCachedThreadPool(r -> thread(r, "launcher-worker"));
    private final ExecutorService probePool =
            Executors.newFixedThreadPool(PROBE_THREADS, r -> thread(r, "server-probe"));
    /**
     * Futures of the current probe wave. Every access synchronizes on this list, which also orders
     * changes to refreshTask and increments of probeEpoch.
     */
    private final List<Future<?>> probeTasks = new ArrayList<>();
    /**
     * One thread that only ticks the periodic re-probe; each tick immediately hands the work to
     * the FX thread.
     */
    private final ScheduledExecutorService refresher =
            Executors.newSingleThreadScheduledExecutor(r -> thread(r, "server-probe-refresh"));

    /**
     * Period of the re-probe schedule in seconds, used both as the first delay and as the gap
     * between waves. It is read each time loadServers schedules, so a change affects only later
     * schedules.
     */
    int refreshSeconds = ServerStatusLimits.REFRESH_INTERVAL_SECONDS;
    private ScheduledFuture<?> refreshTask;
    /**
     * Generation of the shown server list, incremented only in cancelProbes. A list or probe
     * result that carries an older value is dropped.
     */
    private volatile int probeEpoch;

    private String nick;
    private String serverName;
    /**
     * Last play request. Error-panel retry actions rebuild it through ErrorPanels.requestFor and
     * start again without another server click.
     */
    private PlayOutcome.Request lastRequest;
    /**
     * Whether the chosen server failed its status probe; startPlay turns this into a warning on
     * the progress screen.
     */
    private boolean serverUnresponsive;

    private ProgressView progressView;

    private MainView mainView;
    private LoginView loginView;
    /**
     * Non-null from startPlay until onOutcome. While set, a second start is ignored, updates count
     * the game as busy and some notices are suppressed.
     */
    private CancelToken cancel;
    private boolean gameRunning;
    private RunningView runningView;
    /**
     * Re-run by Back and when settings close, to rebuild the current screen; each show method
     * replaces it.
     */
    private Runnable restore = this::showMain;

    private final LauncherUpdater updater;
    private final List<String> launchArgs;
    private final UpdateBanner updateBanner;
    private UpdateRequiredView requiredView;

    /**
     * Result of the latest check. applyUpdate replaces it with a PENDING_RESTART check when an
     * install finishes while the game is busy.
     */
    private UpdateCheck lastCheck;

    /**
     * Notice for an update operation that is running or has just failed. When set, refreshUpdate
     * shows it instead of a notice derived from lastCheck.
     */
    private UpdateNotice transientNotice;
    /**
     * True from the start of an install until its result is handled. It blocks login, play from
     * the server list and a second install.
     */
    private boolean updateBusy;
    /**
     * Set only after updater.restart reported success, so a repeated RESTART action does not start
     * another process.
     */
    private boolean updateRestarting;
    private boolean gameBusyForTest;

    /** Идёт вход: блокировку обновлением на экран входа не накладываем. */
    private boolean loginInProgress;

    /**
     * The default ends the JavaFX application after a successful restart; setExitAction can
     * replace it.
     */
    private Runnable exitAction = Platform::exit;

    AppController(Stage stage, Shell shell, LauncherEngine engine,
                  SystemActions actions, ErrorPanel startupError, String baseTitle) {
        // Delegates with an empty argument list, so a restart after an update passes no arguments.
        this(stage, shell, engine, actions, startupError, baseTitle, List.of());
    }

    /**
     * @param launchArgs аргументы, с которыми запущен процесс, для
     *                   перезапуска после обновления
     */
    AppController(Stage stage, Shell shell, LauncherEngine engine,
                  SystemActions actions, ErrorPanel startupError, String baseTitle,
                  List<String> launchArgs) {
        // List.copyOf makes an immutable copy and throws on a null list or null elements.
        this.launchArgs = List.copyOf(launchArgs);
        // Without an engine (a failed startup) there is no updater, and every update method
        // returns early on a null updater.
        this.updater = engine == null ? null
                : engine.updater().orElse(null);
        this.updateBanner = new UpdateBanner(this::onUpdateAction);
        this.stage = stage;
        this.shell = shell;
        this.engine = engine;
        this.actions = actions;
        this.startupError = startupError;
        this.baseTitle = baseTitle;
        this.notice = engine == null ? Optional.empty() : UnofficialNotice.of(engine.settings());
    }

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /**
     * A startup error replaces everything else: no session lookup, crash recovery or update check
     * happens.
     */
    void start() {
        if (startupError != null) {
            showError(startupError, null);
            return;
        }
        Optional<Session> stored = engine.storedSession();
        if (stored.isPresent()) {
            nick = stored.get().name();
        }
        // A mandatory update takes precedence over a stored session. nick is already filled in, so
        // onUpdateChecked can return to the main screen when the block lifts.
        if (updater != null && updater.mandatoryNow()) {
            /* обязательное обновление известно сразу: проверку сайта
               не ждём, показываем требование */
            showUpdateRequired(UpdateNotices.requiredAtStart(
                    updater.runningVersion(), updater.requiredVersion()));
        } else if (stored.isPresent()) {
            showMain();
        } else {
            showLogin(null);
        }
        // Crash recovery runs after the first screen is shown. Its warnings go to whichever screen
        // exists when they arrive, and are dropped if a play has started or no suitable view
        // exists.
        background(() -> {
            List<String> warnings = engine.recoverAfterCrash();
            if (!warnings.isEmpty()) {
                String text = String.join(" ", warnings);
                Platform.runLater(() -> {
                    if (loginView != null) {
                        loginView.showBanner(new LoginMessages.Banner(LoginMessages.Level.WARN,
                                "Журналы игры после прошлого запуска", text,
                                false, 0));
                    } else if (mainView != null && !gameRunning && cancel == null) {
                        mainView.showNotice("warn",
                                "Журналы игры после прошлого запуска", text);
                    }
                });
            }
        });
        checkForUpdate();
    }

    /** Проверка обновления лаунчера в фоне. */
    private void checkForUpdate() {
        if (updater == null) {
            return;
        }
        background(() -> {
            UpdateCheck check = updater.check();
            Platform.runLater(() -> onUpdateChecked(check));
        });
    }

    /**
     * wasBlocked is captured before refreshUpdate because refreshUpdate may clear requiredView
     * through leaveRequired. Comparing before and after detects that this check lifted the block.
     */
    private void onUpdateChecked(UpdateCheck check) {
        boolean wasBlocked = requiredView != null;
        lastCheck = check;
        // Clearing the transient notice lets the fresh check decide; a leftover failure notice
        // would otherwise hide it.
        transientNotice = null;
        refreshUpdate();
        /* экран обязательного обновления больше не нужен: возвращаемся
           к главной или ко входу */
        if (wasBlocked && requiredView == null) {
            if (nick != null) {
                showMain();
            } else {
                showLogin(null);
            }
        }
    }

    /**
     * Busy covers the whole play span: from startPlay (cancel set) through the running game
     * (gameRunning) until onOutcome clears both.
     */
    private boolean gameBusy() {
        return gameRunning || cancel != null || gameBusyForTest;
    }

    /** Для тестов: считать игру занятой. */
    void setGameBusyForTest(boolean value) {
        gameBusyForTest = value;
        refreshUpdate();
    }

    private void applyUpdateBusy() {
        // While a login request is in flight, the form's own busy state is left alone; doLogin
        // applies the update block again when the request ends.
        if (loginView != null && !loginInProgress) {
            loginView.setUpdateBlocked(updateBusy);
        }
        if (mainView != null) {
            mainView.setUpdateBlocked(updateBusy);
        }
    }

    /**
     * Показывает баннер или экран обязательного обновления по текущему
     * состоянию; пока игра занята, блокирующее уведомление показывается
     * как неблокирующее.
     */
    private void refreshUpdate() {
        if (updater == null) {
            return;
        }
        // Example: during a download transientNotice holds the progress notice, so lastCheck is
        // not consulted until the install result clears it.
        UpdateNotice n = transientNotice;
        if (n == null && lastCheck != null) {
            n = UpdateNotices.forCheck(lastCheck, updater.runningVersion(),
                    updater.requiredVersion(), gameBusy()).orElse(null);
        }
        if (n == null) {
            shell.setUpdateBanner(null);
            if (requiredView != null) {
                leaveRequired();
            }
            return;
        }
        // With the game busy and no install running, a blocking notice is rebuilt as a
        // non-blocking banner with an added sentence, so the update screen does not replace the
        // running game.
        if (n.blocking() && gameBusy() && !updateBusy) {
            n = new UpdateNotice(n.level(), n.title(),
                    n.text() + " Обновить можно после выхода из игры.",
                    n.action(), false, -1,
                    false);
        }
        // A blocking notice reuses an open update screen instead of rebuilding it. A non-blocking
        // one shows the banner and closes that screen.
        if (n.blocking()) {
            if (requiredView == null) {
                showUpdateRequired(n);
            } else {
                requiredView.show(n);
            }
            shell.setUpdateBanner(null);
        } else {
            updateBanner.show(n);
            shell.setUpdateBanner(updateBanner.node());
            leaveRequired();
        }
    }

    private void showUpdateRequired(UpdateNotice notice) {
        // leaveScreen clears requiredView and mainView. restore makes Back and settings return
        // to this screen.
        leaveScreen();
        // The view gets callbacks for update actions and for opening the site; no other navigation
        // is offered in SITE_ONLY mode.
        UpdateRequiredView v = new UpdateRequiredView(shell.compact, this::onUpdateAction,
                () -> actions.openSite(null));
        requiredView = v;
        // restore re-creates the screen with the notice captured here, so returning from settings
        // redraws that notice.
        restore = () -> showUpdateRequired(notice);
        shell.setMode(Shell.Mode.SITE_ONLY);
        shell.setUpdateBanner(null);
        v.show(notice);
        shell.setContent(v.node());
        shell.setFooter(engine == null ? "" : engine.footerText(),
                Shell.Tone.WARN, "Нужно обновление");
        // Focus is requested in a later FX callback, after the content has been placed in the
        // shell.
        Platform.runLater(v::focusTitle);
    }

    private void leaveRequired() {
        if (requiredView != null) {
            requiredView.stop();
            requiredView = null;
        }
    }


    /**
     * Dispatches actions from both the update banner and the update-required screen.
     */
    private void onUpdateAction(UpdateNotice.Action action) {
        switch (action) {
            case UPDATE -> applyUpdate();
            case RETRY -> {
                /* если последняя проверка позволяет установку, ставим
                   сразу, иначе проверяем заново */
                if (lastCheck != null && lastCheck.installable()) {
                    applyUpdate();
                } else {
                    recheckUpdate();
                }
            }
            // RESTART uses the version of the last checked release, or an empty string without
            // one. It counts as blocking only while the update-required screen is open.
            case RESTART -> restartAfterInstall(lastCheck != null && lastCheck.release() != null
                            ? lastCheck.release().version().toString() : "",
                    requiredView != null);
            case OPEN_SITE -> actions.openSite(null);
            default -> {
            }
        }
    }

    private void recheckUpdate() {
        transientNotice = null;
        checkForUpdate();
    }

    /**
     * lastCheck is copied into c first, so the install and the PENDING_RESTART rebuild use the
     * same check even if a new check arrives meanwhile.
     */
    private void applyUpdate() {
        UpdateCheck c = lastCheck;
        // Silently ignored while an install runs or the game is busy; a check that cannot be
        // installed triggers a fresh check instead.
        if (updater == null || updateBusy || gameBusy()) {
            return;
        }
        if (c == null || !c.installable()) {
            recheckUpdate();
            return;
        }
        updateBusy = true;
        applyUpdateBusy();
        String version = c.release().version().toString();
        boolean blocking = c.mandatory();
        transientNotice = UpdateNotices.downloading(version, 0, blocking);
        refreshUpdate();
        // One-element array so the anonymous listener can keep the last reported percent. It is
        // only touched on the installer's thread.
        int[] lastPercent = {-1};
        background(() -> {
            InstallResult result = updater.install(c, new UpdateListener() {
                @Override
                public void progress(String file, long doneBytes, long totalBytes) {
                    // Example: 512 of 2048 bytes gives 25. An unknown total (zero or negative)
                    // reports 0, and the value is capped at 100. Repeated percents are skipped, so
                    // the FX queue gets at most one update per step.
                    int pct = totalBytes <= 0 ? 0 : (int) Math.min(100, doneBytes * 100 / totalBytes);
                    if (pct == lastPercent[0]) {
                        return;
                    }
                    lastPercent[0] = pct;
                    Platform.runLater(() -> {
                        // Progress that arrives after the result handler cleared updateBusy is
                        // dropped, so it cannot overwrite the final notice.
                        if (updateBusy) {
                            transientNotice = UpdateNotices.downloading(version, pct, blocking);
                            refreshUpdate();
                        }
                    });
                }

                @Override
                public void info(String text) {
                    // Only info lines starting with these two prefixes switch the notice to the
                    // installing state; other lines are ignored.
                    if (text.startsWith("Устанавливаем") || text.startsWith("Проверяем")) {
                        Platform.runLater(() -> {
                            if (updateBusy) {
                                transientNotice = UpdateNotices.installing(version, blocking);
                                refreshUpdate();
                            }
                        });
                    }
                }
            });
            Platform.runLater(() -> {
                updateBusy = false;
                applyUpdateBusy();
                // A success with the game busy does not restart now. The check becomes
                // PENDING_RESTART, and onOutcome later re-evaluates it through refreshUpdate.
                if (result.ok() && gameBusy()) {
                    /* игра запущена во время установки: перезапуск
                       откладываем до выхода из игры */
                    lastCheck = new UpdateCheck(UpdateCheck.Kind.PENDING_RESTART,
                            c.release(), c.raw(), blocking,
                            "установлена, ждёт конца игры");
                    transientNotice = null;
                    refreshUpdate();
                } else if (result.ok()) {
                    restartAfterInstall(version, blocking);
                } else {
                    transientNotice = UpdateNotices.failed(result, blocking);
                    refreshUpdate();
                }
            });
        });
    }

    private void restartAfterInstall(String version, boolean blocking) {
        if (updater == null || updateRestarting || gameBusy()) {
            return;
        }
        transientNotice = UpdateNotices.restarting(version, blocking);
        refreshUpdate();
        // On failure updateRestarting stays false, so the user can trigger RESTART again.
        if (updater.restart(launchArgs)) {
            updateRestarting = true;
            exitAction.run();
        } else {
            transientNotice = UpdateNotices.restartFailed(version, blocking);
            refreshUpdate();
        }
    }

    /** Подмена действия выхода из приложения. */
    void setExitAction(Runnable action) {
        exitAction = action;
    }

    MainView mainViewForTest() {
        return mainView;
    }

    LoginView loginViewForTest() {
        return loginView;
    }

    UpdateBanner updateBannerForTest() {
        return updateBanner;
    }

    UpdateRequiredView requiredViewForTest() {
        return requiredView;
    }

    /** @return true, если окно нужно закрыть */
    boolean closeRequested() {
        // Precedence makes this gameRunning || (cancel != null && cancel.disarmed()). A running
        // game, or a load past its disarm point, only minimizes the window and keeps it open.
        boolean running = gameRunning || cancel != null && cancel.disarmed();
        if (running) {
            stage.setIconified(true);
            return false;
        }
        if (cancel != null) {
            /* до disarm загрузку ещё можно отменить */
            cancel.cancel();
        }
        return true;
    }

    /**
     * Pools are interrupted with shutdownNow. leaveScreen bumps the probe epoch, so probe results
     * still queued on the FX thread are dropped.
     */
    void shutdown() {
        if (engine != null) {
            engine.beginShutdown();
        }
        // engine.beginShutdown runs before the three pools are interrupted with shutdownNow.
        pool.shutdownNow();
        refresher.shutdownNow();
        probePool.shutdownNow();
        if (progressView != null) {
            progressView.stop();
        }
        updateBanner.stop();
        leaveScreen();
    }

    /**
     * Every throwable escaping background work ends here. Only its simple class name reaches the
     * panel, and clearing cancel makes the game count as not busy.
     */
    void fatal(Throwable t) {
        cancel = null;
        boolean loggedIn = nick != null && engine != null;
        showError(ErrorPanels.internal(t.getClass().getSimpleName(), loggedIn),
                loggedIn ? nick : null);
    }

    /**
     * Wraps the task so a failure is shown through fatal on the FX thread instead of being lost
     * inside the pool's Future.
     */
    private void background(Runnable task) {
        pool.submit(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                Platform.runLater(() -> fatal(t));
            }
        });
    }

    @Override
    public void openSite() {
        actions.openSite(null);
    }

    @Override
    public void openSettings() {
        showSettings();
    }

    @Override
    public void back() {
        restore.run();
    }

    // вход

    private void leaveScreen() {
        // Every screen change passes through here: probes are cancelled and the epoch bumped, and
        // the update and login views are stopped. mainView is only dropped, because nothing here
        // stops it.
        cancelProbes();
        mainView = null;
        leaveRequired();
        if (loginView != null) {
            loginView.stop();
            loginView = null;
        }
    }

    private void showLogin(LoginMessages.Banner banner) {
        leaveScreen();
        restore = () -> showLogin(null);
        shell.setMode(Shell.Mode.SITE_ONLY);
        LoginView v = new LoginView(new LoginView.Handler() {
            @Override
            public void login(String user, char[] password, boolean remember) {
                doLogin(user, password, remember);
            }

            @Override
            public void openRegister() {
                actions.openSite("/register");
            }

            @Override
            public void openForgotPassword() {
                actions.openSite("/password/forgot");
            }
        }, shell.compact, notice.orElse(null));
        loginView = v;
        // The remember box starts from the saved setting, and the form starts blocked if an
        // install is already running.
        v.setRemember(engine.userSettings().rememberMe());
        v.setUpdateBlocked(updateBusy);
        shell.setContent(v.node());
        shell.setFooter(engine.footerText(), Shell.Tone.OK, "");
        if (banner != null) {
            v.showBanner(banner);
        }
        Platform.runLater(v::focusUser);
    }

    private void doLogin(String user, char[] password, boolean remember) {
        // Returning during an install still zeroes the password array, which is otherwise handed
        // to engine.login.
        if (updateBusy) {
            Arrays.fill(password, '\0');
            return;
        }
        // The form is captured, so the error callbacks reset and annotate the form that sent the
        // request.
        LoginView v = loginView;
        loginInProgress = true;
        v.clearBanner();
        v.setBusy(true);
        background(() -> {
            try {
                SessionManager.LoginResult r = engine.login(user, password, remember);
                Platform.runLater(() -> {
                    loginInProgress = false;
                    nick = r.session().name();
                    // showMain replaces the login view and drops any update screen, so the
                    // refreshUpdate below is what restores a block found meanwhile.
                    showMain();
                    if (r.warning() != null) {
                        mainView.showNotice("warn",
                                "Вход выполнен, но не всё удалось", r.warning());
                    }
                    // A mandatory update found during the login blocks again over the main screen.
                    refreshUpdate();
                });
            } catch (AuthException e) {
                Platform.runLater(() -> {
                    loginInProgress = false;
                    v.setBusy(false);
                    v.setUpdateBlocked(updateBusy);
                    LoginMessages.Banner b = LoginMessages.forAuth(e);
                    v.showBanner(b);
                    // Banners that ask for the password to be cleared also move focus to the
                    // password field.
                    if (b.clearPassword()) {
                        v.focusPassword();
                    }
                });
            } catch (IOException e) {
                Platform.runLater(() -> {
                    loginInProgress = false;
                    v.setBusy(false);
                    v.setUpdateBlocked(updateBusy);
                    v.showBanner(new LoginMessages.Banner(LoginMessages.Level.ERROR,
                            "Не удалось выполнить вход",
                            "Лаунчер не смог прочитать или записать своё состояние в папке данных. "
                            + "Проверьте свободное место и права на папку.",
                            false, 0));
                });
            }
        });
    }

    /**
     * nick is cleared only after logout finishes, and a partial logout shows its warning on the
     * login screen.
     */
    private void logout() {
        background(() -> {
            String warning = engine.logout();
            Platform.runLater(() -> {
                nick = null;
                showLogin(warning == null ? null : new LoginMessages.Banner(
                        LoginMessages.Level.WARN,
                        "Выход выполнен не полностью", warning, false, 0));
            });
        });
    }

    // главная

    private void showMain() {
        leaveScreen();
        restore = this::showMain;
        shell.setMode(Shell.Mode.FULL);
        shell.setSettingsEnabled(true);
        // The refresh callback passes null, so loadServers falls back to whatever mainView is
        // current when it is clicked.
        MainView v = new MainView(shell.compact, nick, this::logout,
                this::play, () -> loadServers(null));
        mainView = v;
        v.setQuickPlay(engine.userSettings().quickPlay());
        v.setUpdateBlocked(updateBusy);
        shell.setContent(v.node());
        shell.setFooter(engine.footerText(), Shell.Tone.OK, "Готов к запуску");
        // The unencrypted-storage warning appears only when remember-me is on.
        if (engine.sessionStoredUnencrypted() && engine.userSettings().rememberMe()) {
            v.showNotice("warn",
                    LoginMessages.storedUnencrypted().title(),
                    LoginMessages.storedUnencrypted().text());
        }
        loadServers(v);
    }

    private void loadServers(MainView view) {
        MainView v = view != null ? view : mainView;
        if (v == null) {
            return;
        }
        // cancelProbes bumps the epoch first, and the new epoch is captured after it. Results from
        // any earlier load, wave or schedule therefore no longer match.
        cancelProbes();
        int epoch = probeEpoch;
        v.showLoading();
        background(() -> {
            try {
                List<ServerEntry> list = engine.servers();
                Platform.runLater(() -> {
                    // Both the epoch and the view must still match. Example: a Refresh click moves
                    // the epoch from 5 to 6, so a slower list fetched under 5 returns without
                    // drawing.
                    if (epoch != probeEpoch || mainView != v) {
                        return;
                    }
                    if (list.isEmpty()) {
                        v.showEmpty();
                        return;
                    }
                    v.showServers(list, engine.userSettings().lastServerId());
                    probeWave(v, list, epoch);
                    // Scheduling happens under the same lock that cancelProbes uses to cancel and
                    // clear refreshTask, so the two cannot interleave.
                    synchronized (probeTasks) {
                        try {
                            refreshTask = refresher.scheduleWithFixedDelay(() -> Platform.runLater(() -> {
                                // Periodic waves are skipped during a play, while the game runs or
                                // while the window is minimized, but the schedule keeps ticking.
                                if (epoch == probeEpoch && mainView == v && cancel == null
                                        && !gameRunning && !stage.isIconified()) {
                                    probeWave(v, list, epoch);
                                }
                            }), refreshSeconds, refreshSeconds, TimeUnit.SECONDS);
                        } catch (RejectedExecutionException ignored) {
                            /* лаунчер закрывается */
                        }
                    }
                });
            } catch (ServerListService.ServerListException e) {
                Platform.runLater(() -> {
                    if (epoch == probeEpoch && mainView == v) {
                        v.showError(e.getMessage());
                    }
                });
            }
        });
    }

    private void probeWave(MainView v, List<ServerEntry> list, int epoch) {
        synchronized (probeTasks) {
            if (epoch != probeEpoch) {
                return;
            }
            /* пока предыдущая волна не закончилась, новую не начинаем */
            probeTasks.removeIf(Future::isDone);
            if (!probeTasks.isEmpty()) {
                return;
            }
            // Each server gets its own probe task, and its result updates that server's row by id
            // only while the epoch and view still match.
            for (ServerEntry s : list) {
                try {
                    probeTasks.add(probePool.submit(() -> {
                        ServerProbe.Result result = engine.probe(s);
                        Platform.runLater(() -> {
                            if (epoch == probeEpoch && mainView == v) {
                                v.setStatus(s.id(), result);
                            }
                        });
                    }));
                } catch (RejectedExecutionException e) {
                    // A rejected submit means the probe pool is shut down; tasks already added
                    // stay in the list.
                    return;
                }
            }
        }
    }

    private void cancelProbes() {
        synchronized (probeTasks) {
            // Incrementing under the lock orders it with probeWave's epoch check, so a wave cannot
            // start for a list that was just abandoned.
            probeEpoch++;
            if (refreshTask != null) {
                refreshTask.cancel(false);
                refreshTask = null;
            }
            // cancel(true) interrupts probes in flight. The refresh task uses cancel(false), and
            // any tick it has already queued fails the epoch check.
            probeTasks.forEach(f -> f.cancel(true));
            probeTasks.clear();
        }
    }

    // запуск

    private void play(ServerEntry server, boolean unresponsive) {
        if (updateBusy) {
            return;
        }
        serverName = server.name();
        serverUnresponsive = unresponsive;
        UserSettings saved = engine.userSettings();
        // Settings are written only when the chosen server differs from the saved one.
        if (!server.id().equals(saved.lastServerId())) {
            try {
                engine.saveUserSettings(saved.withLastServerId(server.id()));
            } catch (IOException ignored) {
                /* запоминание сервера не должно мешать запуску игры */
            }
        }
        // quickPlay is read after the possible save, which changed only the last server id.
        lastRequest = new PlayOutcome.Request(server, false, engine.userSettings().quickPlay());
        startPlay();
    }

    private void startPlay() {
        // A token already present means a play is under way; a second start is ignored.
        if (cancel != null) {
            return;
        }
        restore = this::showMain;
        // Probes stop for the whole play, and mainView is left as it was until the next screen
        // change.
        cancelProbes();
        CancelToken token = new CancelToken();
        cancel = token;
        // The Cancel and retry buttons act directly on this token.
        ProgressView pv = new ProgressView(shell.compact, nick, token::cancel, token::retryNow);
        progressView = pv;
        if (serverUnresponsive) {
            pv.addWarning("Сервер «" + serverName + "» не отвечает на проверку. "
                          + "Игра всё равно попробует подключиться, но может не получиться.");
        }
        shell.setMode(Shell.Mode.FULL);
        shell.setSettingsEnabled(false);
        shell.setContent(pv.node());
        String footer = engine.footerText();
        shell.setFooter(footer, Shell.Tone.BUSY, "Идёт загрузка");
        refreshUpdate();
        // Each progress callback checks that its view is still the current one, so an earlier play
        // cannot paint a newer progress screen. The footer shows WARN while waiting for a
        // connection, a launch label at the LAUNCH stage and the loading label otherwise.
        ProgressModel model = new ProgressModel(s -> Platform.runLater(() -> {
            if (progressView != pv) {
                return;
            }
            pv.apply(s);
            if (s.waiting()) {
                shell.setFooter(footer, Shell.Tone.WARN, "Нет связи");
            } else if (s.stage() == PlayStage.LAUNCH) {
                shell.setFooter(footer, Shell.Tone.BUSY, "Запуск");
            } else {
                shell.setFooter(footer, Shell.Tone.BUSY, "Идёт загрузка");
            }
        }));
        PlayOutcome.Request request = lastRequest;
        PlayFlow.Events events = new PlayFlow.Events() {
            @Override
            public void warning(String text) {
                Platform.runLater(() -> {
                    if (progressView == pv) {
                        pv.addWarning(text);
                    }
                });
            }

            @Override
            public void gameStarted(String playerName) {
                Platform.runLater(() -> showRunning(playerName));
            }

            @Override
            public void cleaningLogs() {
                Platform.runLater(() -> {
                    if (runningView != null) {
                        runningView.showCleaning();
                        shell.setFooter(engine.footerText(), Shell.Tone.BUSY, "Очищаем журналы");
                    }
                });
            }
        };
        // Submitted directly, not through background, so any throwable becomes a Failed outcome.
        // It still reaches onOutcome, which resets cancel and gameRunning.
        pool.submit(() -> {
            PlayOutcome outcome;
            try {
                outcome = engine.play(request, model, events, token);
            } catch (Throwable t) {
                outcome = new PlayOutcome.Failed(ErrorPanels.internal(t.getClass().getSimpleName(), true));
            }
            PlayOutcome result = outcome;
            Platform.runLater(() -> onOutcome(result));
        });
    }

    /**
     * Does not go through leaveScreen. It marks the game as running and minimizes the window, and
     * the final refreshUpdate downgrades any blocking notice because the game is now busy.
     */
    private void showRunning(String playerName) {
        gameRunning = true;
        shell.setMode(Shell.Mode.FULL);
        shell.setSettingsEnabled(false);
        runningView = new RunningView(shell.compact, playerName, serverName);
        shell.setContent(runningView.node());
        shell.setFooter(engine.footerText(), Shell.Tone.OK, "Игра идёт");
        stage.setTitle("Alteria - игра запущена" + titleMark());
        stage.setIconified(true);
        refreshUpdate();
    }

    private String titleMark() {
        return notice.isPresent() ? " [НЕОФИЦИАЛЬНЫЕ НАСТРОЙКИ]" : "";
    }

    /**
     * All play state is reset before the switch, so the chosen screen and the final refreshUpdate
     * both see the game as not busy.
     */
    private void onOutcome(PlayOutcome outcome) {
        boolean wasRunning = gameRunning;
        gameRunning = false;
        runningView = null;
        cancel = null;
        stage.setTitle(baseTitle);
        // The window is restored and raised only if the game ran or the window is minimized.
        if (wasRunning || stage.isIconified()) {
            stage.setIconified(false);
            stage.toFront();
        }
        switch (outcome) {
            case PlayOutcome.GameExited exited -> {
                // Exit code 0 returns to the main screen, with a warning whose title depends on
                // logsClean. Any other code shows the game-failed panel.
                if (exited.exitCode() == 0) {
                    showMain();
                    if (!exited.warnings().isEmpty()) {
                        mainView.showNotice("warn", exited.logsClean()
                                        ? "Ключ входа после игры"
                                        : "Журналы игры не очищены от ключа входа",
                                String.join(" ", exited.warnings()));
                    }
                } else {
                    showError(ErrorPanels.gameFailed(exited.exitCode(),
                            exited.logsClean(), exited.warnings()), nick);
                }
            }
            case PlayOutcome.NeedLogin need -> {
                nick = null;
                showLogin(LoginMessages.forAuth(need.cause()));
            }
            case PlayOutcome.Failed failed -> showError(failed.panel(), nick);
            case PlayOutcome.Cancelled c -> showMain();
            // When the launcher is closing, the current screen is left as it is.
            case PlayOutcome.LauncherClosing closing -> {
            }
        }
        // The game is no longer busy, so a deferred blocking notice or a pending restart is
        // evaluated again here, after the screen above, which would otherwise drop it.
        refreshUpdate();
    }

    private void showError(ErrorPanel panel, String who) {
        leaveScreen();
        // Without an engine, the panel is copied with one list component replaced by an empty
        // list; onErrorAction also ignores every action in that case.
        ErrorPanel p = engine != null ? panel
                : new ErrorPanel(panel.severity(), panel.title(), panel.text(),
                panel.extraSeverity(), panel.extraTitle(), panel.extraText(),
                List.of(), panel.details());
        restore = () -> showError(p, who);
        shell.setMode(Shell.Mode.FULL);
        // Settings are offered only when an engine exists and startup succeeded.
        shell.setSettingsEnabled(startupError == null && engine != null);
        ErrorView v = new ErrorView(shell.compact, who, p, this::onErrorAction);
        shell.setContent(v.node());
        shell.setFooter(engine == null ? "" : engine.footerText(), Shell.Tone.ERROR, "Ошибка");
        Platform.runLater(v::focusTitle);
    }

    private void onErrorAction(ErrorPanel.Action action) {
        if (engine == null) {
            return;
        }
        switch (action) {
            // The four retry-style actions rebuild lastRequest through ErrorPanels.requestFor and
            // start again. With no earlier request, for example after a fatal error before any
            // play, they fall back to main or login.
            case RETRY, PLAY_AGAIN, RECHECK, RUN_WITHOUT_UPDATE -> {
                if (lastRequest != null) {
                    lastRequest = ErrorPanels.requestFor(lastRequest, action);
                    startPlay();
                } else {
                    showMainOrLogin();
                }
            }
            case BACK_TO_SERVERS -> showMainOrLogin();
            case OPEN_SITE -> actions.openSite(null);
            case OPEN_LOGS -> actions.openFolder(logsFolder());
            case SETTINGS -> showSettings();
            case LOGIN -> showLogin(LoginMessages.needLogin());
            default -> {
            }
        }
    }

    private void showMainOrLogin() {
        if (nick != null) {
            showMain();
        } else {
            showLogin(null);
        }
    }

    /**
     * Prefers the game instance's logs folder when it exists, otherwise the launcher's own logs
     * directory.
     */
    private Path logsFolder() {
        Path game = engine.paths().instanceDir().resolve("logs");
        return Files.isDirectory(game) ? game : engine.paths().logsDir();
    }

    // настройки

    private void showSettings() {
        // Does not call leaveScreen. The previous screen's rebuild action is captured as back;
        // save and cancel run it, and restore still points to it, so Back from the shell also
        // leaves settings.
        Runnable back = restore;
        shell.setMode(Shell.Mode.SETTINGS);
        SettingsView v = new SettingsView(shell.compact, engine.settings().memoryMb(),
                engine.userSettings().quickPlay(), engine.totalRamMb(), engine.paths().root(),
                new SettingsView.Handler() {
                    @Override
                    public String save(Integer memoryMb, boolean quickPlay) {
                        UserSettings s = engine.userSettings().withQuickPlay(quickPlay);
                        // A null memory value keeps the saved memory setting and changes only
                        // quick play.
                        if (memoryMb != null) {
                            s = s.withMemoryMb(memoryMb);
                        }
                        try {
                            engine.saveUserSettings(s);
                        } catch (IOException e) {
                            // Returning text keeps the user on settings with the message shown.
                            // Null is returned only after a successful save has navigated back.
                            return "Не удалось записать файл настроек (" + e.getMessage()
                                   + "). Проверьте свободное место и права на папку данных.";
                        }
                        back.run();
                        return null;
                    }

                    @Override
                    public void cancel() {
                        back.run();
                    }

                    @Override
                    public void openDataFolder() {
                        actions.openFolder(engine.paths().root());
                    }

                    @Override
                    public void openLauncherLogs() {
                        actions.openFolder(engine.paths().logsDir());
                    }

                    @Override
                    public void openGameLogs() {
                        actions.openFolder(engine.paths().instanceDir().resolve("logs"));
                    }
                });
        restore = back;
        shell.setContent(v.node());
    }
}
