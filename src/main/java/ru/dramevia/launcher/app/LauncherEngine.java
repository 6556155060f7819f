package ru.dramevia.launcher.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import ru.dramevia.launcher.auth.AuthException;
import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.SessionManager;
import ru.dramevia.launcher.auth.TokenStore;
import ru.dramevia.launcher.auth.TokenStores;
import ru.dramevia.launcher.auth.YggdrasilClient;
import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.config.MemoryAdvisor;
import ru.dramevia.launcher.game.InjectorSpec;
import ru.dramevia.launcher.game.TokenCleanup;
import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.selfupdate.LauncherUpdater;
import ru.dramevia.launcher.selfupdate.UpdateEnv;
import ru.dramevia.launcher.serverlist.ServerEntry;
import ru.dramevia.launcher.state.LauncherState;
import ru.dramevia.launcher.sync.GameInstaller;
import ru.dramevia.launcher.sync.ProcessLock;
import ru.dramevia.launcher.sync.Sleeper;

/**
 * Корневой объект лаунчера: собирает HTTP-клиент, пути, блокировку каталога данных,
 * хранилища токенов и пользовательские настройки.
 *
 * <p>Один экземпляр на каталог данных: при сборке берётся блокировка; если она занята,
 * выбрасывается {@link BusyException}.
 */
public final class LauncherEngine implements AutoCloseable {

    /** Версия лаунчера. */
    public static final String VERSION = "0.4.0";

    private final LauncherSettings base;
    private final DataPaths paths;
    private final Deps deps;
    private final HttpFetcher http;
    private final ProcessLock lock;
    private final TokenStore diskStore;
    private final UserSettingsStore userStore;
    private final long totalRam;

    /** Текущее хранилище токенов. Mutable: login/logout переключают. */
    private volatile TokenStore active;
    /** Пользовательские настройки. Mutable: {@link #saveUserSettings} переключает. */
    private volatile UserSettings user;

    /** Признак начавшегося завершения работы. */
    private volatile boolean stopping;
    private volatile boolean closed;

    // null, если обновление лаунчера выключено
    private final LauncherUpdater updater;

    /**
     * Каталог данных уже занят другим экземпляром лаунчера: блокировка не получена.
     */
    public static final class BusyException extends Exception {

        public BusyException() {
            super("\u0414\u0440\u0443\u0433\u043e\u0439 \u044d\u043a\u0437\u0435\u043c\u043f\u043b\u044f\u0440 \u043b\u0430\u0443\u043d\u0447\u0435\u0440\u0430 \u0443\u0436\u0435 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u0441 \u044d\u0442\u043e\u0439 \u043f\u0430\u043f\u043a\u043e\u0439 \u0434\u0430\u043d\u043d\u044b\u0445");
        }
    }

    /**
     * Внешние зависимости движка. Для большинства полей null (и 0 у {@code totalRamMb})
     * означает системную реализацию.
     */
    public record Deps(
            Clock clock,
            Sleeper sleeper,
            InjectorSpec injector,
            GameInstaller installer,
            // null ⇒ хранилище в каталоге данных
            TokenStore tokenStore,
            // null ⇒ GameStarter.real()
            GameStarter starter,
            // null ⇒ Environment.detect()
            Environment gameEnv,
            // общее ОЗУ в МиБ; 0 ⇒ спросить систему
            long totalRamMb,
            // null ⇒ ServerProbe.minecraft()
            ServerProbe probe,
            // null ⇒ определить по os.name
            Boolean windows) {

        /** Зависимости для обычного запуска. */
        public static Deps system() {
            return new Deps(Clock.systemUTC(), Sleeper.REAL, InjectorSpec.PINNED, /* installer */ null,
                    null, null, null, 0L, null, null);
        }
    }

    private LauncherEngine(LauncherSettings base, Deps deps, ProcessLock lock, HttpFetcher http,
                           UpdateEnv updateEnv) {
        this.base = base;
        this.deps = deps;
        this.paths = new DataPaths(base.dataDir());
        this.lock = lock;
        this.http = http;
        this.diskStore = deps.tokenStore() != null
                ? deps.tokenStore()
                : TokenStores.forDataDir(paths.root());
        // The engine starts on the disk store; login and logout switch this field.
        this.active = diskStore;
        this.userStore = new UserSettingsStore(paths.userSettingsFile());
        this.user = userStore.load();
        // Any value of 0 or below asks the system. For example, 8192 is used as 8192 MiB, while 0
        // or -1 fall back to MemoryAdvisor.
        this.totalRam = deps.totalRamMb() > 0 ? deps.totalRamMb() : MemoryAdvisor.totalRamMb();
        // Updater messages go to the launcher log with a fixed prefix. The updater field stays
        // null when updating is disabled.
        this.updater = updateEnv.enabled()
                ? new LauncherUpdater(updateEnv, http, base, deps.clock(), deps.sleeper(),
                text -> logLine("\u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043b\u0430\u0443\u043d\u0447\u0435\u0440\u0430: " + text))
                : null;
    }

    /**
     * Собирает движок с системным окружением обновления лаунчера ({@link UpdateEnv#fromSystem}).
     */
    public static LauncherEngine open(LauncherSettings base, Deps deps) throws IOException, BusyException {
        return open(base, deps, UpdateEnv.fromSystem(VERSION));
    }

    /**
     * Собирает движок: создаёт каталог данных, берёт блокировку и HTTP-клиент.
     */
    public static LauncherEngine open(LauncherSettings base, Deps deps,
                                      UpdateEnv updateEnv) throws IOException, BusyException {
        DataPaths paths = new DataPaths(base.dataDir());
        Files.createDirectories(paths.root());
        // The lock is taken before the HTTP client is built, so a busy directory leaves nothing to
        // close.
        ProcessLock lock = ProcessLock.tryAcquire(paths.lockFile());
        if (lock == null) {
            throw new BusyException();
        }
        HttpFetcher http = new HttpFetcher(base.dev());
        // Only RuntimeException is caught; the constructor declares no checked exceptions. On
        // failure the client and the lock are released before rethrowing.
        try {
            return new LauncherEngine(base, deps, lock, http, updateEnv);
        } catch (RuntimeException e) {
            // конструктор упал — освобождаем клиент и блокировку
            http.closeNow();
            lock.close();
            throw e;
        }
    }

    /** Обновление лаунчера, если оно включено. */
    public Optional<LauncherUpdater> updater() {
        return Optional.ofNullable(updater);
    }

    /** Дописывает строку с отметкой времени в журнал лаунчера. */
    private void logLine(String text) {
        // The timestamp uses the system default zone through LocalDateTime.now(), not deps.clock.
        // Any IOException is swallowed.
        try {
            Files.createDirectories(paths.logsDir());
            Files.writeString(paths.logFile(),
                    "[" + LocalDateTime.now()
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                            + "] " + text + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // журнал не критичен: без него лаунчер работает так же
        }
    }

    // ---- состояние для отрисовки (read model) ----

    /** Эффективные настройки игры: пользовательская ОЗУ поверх базовых; нет своей — остаётся базовая. */
    public LauncherSettings settings() {
        Integer own = user.memoryMb();
        // Only the memory size comes from user settings; everything else stays from the base
        // settings.
        return own == null ? base : base.withMemoryMb(own);
    }

    public DataPaths paths() {
        return paths;
    }

    public long totalRamMb() {
        return totalRam;
    }

    public UserSettings userSettings() {
        return user;
    }

    /** Сохраняет пользовательские настройки и сразу делает их действующими. */
    public void saveUserSettings(UserSettings updated) throws IOException {
        // Persist first, then swap. If saving throws, the in-memory settings stay unchanged.
        userStore.save(updated);
        user = updated;
    }

    /** Эффективное «-Xmx» текущих настроек (с учётом ручного переопределения). */
    public int effectiveMemoryMb() {
        return MemoryAdvisor.effective(settings(), totalRam);
    }

    public List<String> securityWarnings() {
        return base.securityWarnings();
    }

    /** Сохранённая сессия без входа и без обращения к серверу. */
    public Optional<Session> storedSession() {
        // Only the stored session is read here, so no Yggdrasil client is built.
        return new SessionManager(null, active, "-").stored();
    }

    /**
     * Хранится ли сессия на диске в незашифрованном виде (проверяется только на Windows).
     */
    public boolean sessionStoredUnencrypted() {
        // An explicit deps.windows value overrides detection. Otherwise any os.name containing
        // "win" in lower case counts as Windows.
        boolean windows = deps.windows() != null
                ? deps.windows()
                : System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        // Compared by reference: after a login without "remember me" the active store is the
        // in-memory one, so nothing on disk is reported.
        return windows && active == diskStore && !diskStore.encryptedAtRest();
    }

    // ---- вход / выход ----

    /** Вход с хранилищем, выбранным флажком «Запомнить меня». */
    public SessionManager.LoginResult login(String login, char[] password, boolean remember)
            throws AuthException, IOException {
        TokenStore store = remember ? diskStore : new MemoryTokenStore();
        // без «запомнить» прежняя сессия с диска отзывается и стирается
        Session older = null;
        // The old disk session is read before the new login, so it can be revoked afterwards. A
        // read failure leaves older null and skips revocation.
        if (!remember) {
            try {
                older = diskStore.load().orElse(null);
            } catch (IOException ignored) {
                // прочитать старую сессию не удалось — отзывать нечего
            }
        }
        SessionManager.LoginResult result
                = new SessionManager(yggdrasil(), store, clientToken()).login(login, password);
        List<String> warnings = new ArrayList<>();
        if (result.warning() != null) {
            warnings.add(result.warning());
        }
        if (!remember) {
            // Only a different token is revoked: if the server handed back the same access token,
            // revoking it would also kill the session just obtained.
            if (older != null && !older.accessToken().equals(result.session().accessToken())) {
                try {
                    yggdrasil().invalidate(older);
                } catch (AuthException ignored) {
                    // отозвать на сервере не удалось: локально сессия всё равно стирается
                }
            }
            try {
                // Without "remember me" the disk copy is cleared even if nothing was read from it.
                // A failure here becomes a warning, not an exception.
                diskStore.clear();
            } catch (IOException e) {
                warnings.add("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u0442\u0435\u0440\u0435\u0442\u044c \u0440\u0430\u043d\u0435\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0439 \u0432\u0445\u043e\u0434 ("
                        + e.getMessage() + "): \u043e\u043d \u043c\u043e\u0433 \u043e\u0441\u0442\u0430\u0442\u044c\u0441\u044f \u043d\u0430 \u0434\u0438\u0441\u043a\u0435. "
                        + "\u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u0444\u0430\u0439\u043b \u0441\u0435\u0441\u0441\u0438\u0438 \u0432 \u043f\u0430\u043f\u043a\u0435 \u0434\u0430\u043d\u043d\u044b\u0445 \u0432\u0440\u0443\u0447\u043d\u0443\u044e.");
            }
        }
        // The active store switches only after a successful login. If login throws, the previous
        // store stays active and the disk session is neither revoked nor cleared.
        active = store;
        // выбор пользователя сохраняется сразу
        if (user.rememberMe() != remember) {
            try {
                // A failed save only adds a warning; the login itself has already succeeded.
                saveUserSettings(user.withRememberMe(remember));
            } catch (IOException e) {
                warnings.add("\u0412\u044b\u0431\u043e\u0440 \u00ab\u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u044c \u043c\u0435\u043d\u044f\u00bb \u0437\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c (" + e.getMessage()
                        + "): \u043f\u0440\u0438 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c \u0437\u0430\u043f\u0443\u0441\u043a\u0435 \u043e\u043d \u0431\u0443\u0434\u0435\u0442 \u043f\u0440\u0435\u0436\u043d\u0438\u043c.");
            }
        }
        // Warnings are joined with a space; with none, the warning is null.
        return new SessionManager.LoginResult(result.session(),
                warnings.isEmpty() ? null : String.join(" ", warnings));
    }

    /**
     * Выход: сессия стирается локально в любом случае. Возвращает null или текст
     * предупреждения.
     */
    public String logout() {
        List<String> problems = new ArrayList<>();
        try {
            // Server-side and read problems become warnings, so logout itself never throws.
            String w = new SessionManager(yggdrasil(), active, clientToken()).logout();
            if (w != null) {
                problems.add(w);
            }
        } catch (IOException e) {
            problems.add("\u0421\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u0443\u044e \u0441\u0435\u0441\u0441\u0438\u044e \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0438\u043b\u0438 \u0441\u0442\u0435\u0440\u0435\u0442\u044c ("
                    + e.getMessage() + ").");
        }
        // дисковое хранилище чистится всегда
        try {
            // Runs even when the active store is the in-memory one, so a session remembered
            // earlier is wiped as well.
            diskStore.clear();
        } catch (IOException e) {
            problems.add("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u0442\u0435\u0440\u0435\u0442\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0439 \u0432\u0445\u043e\u0434 ("
                    + e.getMessage() + "): \u043e\u043d \u043e\u0441\u0442\u0430\u043b\u0441\u044f \u043d\u0430 \u0434\u0438\u0441\u043a\u0435. "
                    + "\u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u0444\u0430\u0439\u043b \u0441\u0435\u0441\u0441\u0438\u0438 \u0432 \u043f\u0430\u043f\u043a\u0435 \u0434\u0430\u043d\u043d\u044b\u0445 \u0432\u0440\u0443\u0447\u043d\u0443\u044e.");
        }
        // After logout the engine always goes back to the disk store.
        active = diskStore;
        return problems.isEmpty() ? null : String.join(" ", problems);
    }

    /** Список серверов через {@link ServerListService}. */
    public List<ServerEntry> servers() throws ServerListService.ServerListException {
        return new ServerListService(http, settings(), paths, deps.clock()).fetch();
    }

    public ServerProbe.Result probe(ServerEntry server) {
        return (deps.probe() != null ? deps.probe() : ServerProbe.minecraft()).check(server);
    }

    /** Полный цикл запуска игры. */
    public PlayOutcome play(PlayOutcome.Request request, ProgressModel progress,
                            PlayFlow.Events events, CancelToken cancel) {
        // нечитаемое состояние лаунчера превращается в ошибку запуска, а не в исключение
        String clientToken;
        try {
            // An IOException from reading the state file becomes a Failed outcome instead of
            // propagating.
            clientToken = clientToken();
        } catch (IOException e) {
            return new PlayOutcome.Failed(ErrorPanels.launchFailed(
                    "\u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u043b\u0430\u0443\u043d\u0447\u0435\u0440\u0430 \u043d\u0435 \u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f: " + e.getMessage()));
        }
        return flow(clientToken).run(request, progress, events, cancel);
    }

    /** Можно ли запустить уже установленную игру. */
    public boolean canRunInstalled() {
        try {
            return flow(clientToken()).canRunInstalled();
        } catch (IOException e) {
            // An unreadable state is reported as "cannot run", not as an error.
            return false; // состояние не читается — считаем, что запуск невозможен
        }
    }

    /** Восстановление после аварийно завершённого прошлого запуска; возвращает предупреждения. */
    public List<String> recoverAfterCrash() {
        List<String> warnings = new ArrayList<>();
        try {
            // The cleanup uses whichever store is active at call time. Only RuntimeException is
            // caught, and only its class name reaches the warning.
            new TokenCleanup(paths, active, yggdrasil(), deps.sleeper()).recover(warnings::add);
        } catch (RuntimeException e) {
            // сбой восстановления не прерывает работу, а становится предупреждением
            warnings.add("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0436\u0443\u0440\u043d\u0430\u043b\u044b \u0438\u0433\u0440\u044b \u043f\u043e\u0441\u043b\u0435 \u043f\u0440\u043e\u0448\u043b\u043e\u0433\u043e \u0437\u0430\u043f\u0443\u0441\u043a\u0430 (\u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u044f\u044f \u043e\u0448\u0438\u0431\u043a\u0430 "
                    + e.getClass().getSimpleName() + ").");
        }
        return warnings;
    }

    /** Текст подписи внизу окна по сохранённому состоянию. */
    public String footerText() {
        Optional<LauncherState> state;
        try {
            // An unreadable state file yields a footer without state.
            state = LauncherState.peek(paths.stateFile());
        } catch (IOException e) {
            state = Optional.empty(); // состояние не читается — подпись без него
        }
        // Uses the injected clock, so tests can fix the time.
        return FooterText.build(state, deps.clock().instant().getEpochSecond(), VERSION);
    }

    private PlayFlow flow(String clientToken) {
        return new PlayFlow(new PlayFlow.Env(
                http, settings(), paths, deps.clock(), deps.sleeper(), deps.injector(),
                deps.installer(), active, clientToken,
                deps.starter() != null ? deps.starter() : GameStarter.real(),
                deps.gameEnv() != null ? deps.gameEnv() : Environment.detect(Set.of()),
                totalRam, () -> stopping));
    }

    private YggdrasilClient yggdrasil() {
        return new YggdrasilClient(http, settings().yggdrasilRoot());
    }

    private String clientToken() throws IOException {
        return LauncherState.loadOrCreate(paths.stateFile()).clientToken();
    }

    /** Отмечает начало завершения работы. */
    public void beginShutdown() {
        stopping = true;
    }

    /**
     * Закрывает HTTP-клиент и снимает блокировку каталога данных. Повторный вызов ничего не делает.
     */
    @Override
    public void close() {
        // A second call returns at once, so the client and lock are not closed twice.
        if (closed) {
            return;
        }
        closed = true;
        // Set here too, so running flows see shutdown through the stopping supplier even without
        // beginShutdown.
        stopping = true;
        // HTTP-клиент закрывается в отдельном потоке, ожидание ограничено по времени
        Thread closer = new Thread(http::closeNow, "http-closer");
        closer.setDaemon(true);
        closer.start();
        try {
            closer.join(2000);
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the caller still sees it; the lock is released anyway.
            Thread.currentThread().interrupt();
        }
        try {
            lock.close();
        } catch (IOException ignored) {
            // ошибка снятия блокировки не мешает завершению
        }
    }
}
