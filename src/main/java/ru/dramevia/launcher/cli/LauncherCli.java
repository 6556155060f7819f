package ru.dramevia.launcher.cli;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import ru.dramevia.launcher.CliArgs;
import ru.dramevia.launcher.app.Formats;
import ru.dramevia.launcher.app.LoginMessages;
import ru.dramevia.launcher.app.UnofficialNotice;
import ru.dramevia.launcher.app.UpdateNotice;
import ru.dramevia.launcher.app.UpdateNotices;
import ru.dramevia.launcher.auth.AuthException;
import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.SessionManager;
import ru.dramevia.launcher.auth.TokenStore;
import ru.dramevia.launcher.auth.TokenStores;
import ru.dramevia.launcher.auth.YggdrasilClient;
import ru.dramevia.launcher.boot.Starter;
import ru.dramevia.launcher.config.ConfigException;
import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.config.MemoryAdvisor;
import ru.dramevia.launcher.config.SettingsLoader;
import ru.dramevia.launcher.game.GameRunner;
import ru.dramevia.launcher.game.PlaySteps;
import ru.dramevia.launcher.game.TokenCleanup;
import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.selfupdate.InstallResult;
import ru.dramevia.launcher.selfupdate.LauncherUpdater;
import ru.dramevia.launcher.selfupdate.UpdateCheck;
import ru.dramevia.launcher.selfupdate.UpdateEnv;
import ru.dramevia.launcher.selfupdate.UpdateListener;
import ru.dramevia.launcher.state.LauncherState;
import ru.dramevia.launcher.sync.DefaultGameInstaller;
import ru.dramevia.launcher.sync.GameInstaller;
import ru.dramevia.launcher.sync.InstalledVerifier;
import ru.dramevia.launcher.sync.ProcessLock;
import ru.dramevia.launcher.sync.SyncListener;
import ru.dramevia.launcher.sync.SyncResult;
import ru.dramevia.launcher.sync.SyncService;

/**
 * Консоль игрока: {@code login}, {@code logout}, {@code status}, {@code sync} и прочие команды
 * из {@link #COMMANDS}. Настройки — {@code --settings <файл>} (явный файл), иначе свойство
 * {@value SettingsLoader#PROPERTY}, иначе файл рядом с jar. Коды выхода — {@link ExitCodes}.
 */
public final class LauncherCli {

    /** Команды лаунчера игрока (первый аргумент). */
    public static final List<String> COMMANDS =
            List.of("login", "logout", "sync", "play", "status", "update-check", "update");

    static final String USAGE = "Использование: java -jar launcher.jar <команда> [--settings <файл>]\n"
            + "  login   войти: логин и пароль спрашиваются в консоли\n"
            + "  logout  выйти: сессия отзывается на сервере и стирается\n"
            + "  status  настройки, сессия, принятая сборка, проверка файлов (ничего не меняет)\n"
            + "  sync    обновить игру и файлы сборки с сайта\n"
            + "  play    обновить сборку и запустить игру; после игры ключ входа убирается из её журналов\n"
            + "  update-check [--app-store <папка>]  проверить обновление лаунчера\n"
            + "  update       [--app-store <папка>]  скачать и поставить обновление лаунчера\n";

    /** Параметры без значения. */
    private static final Set<String> FLAGS = Set.of();

    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(ZoneOffset.UTC);

    private LauncherCli() {
    }

    /** Выполняет команду {@code argv[0]}; возвращает код выхода. */
    public static int run(String[] argv, CliContext ctx) {
        CliArgs args;
        LauncherSettings settings;
        try {
            args = CliArgs.parse(argv, FLAGS);
            settings = loadSettings(args, ctx);
        } catch (CliArgs.UsageException | IllegalArgumentException e) {
            return usage(ctx, e.getMessage());
        }
        return switch (args.command()) {
            case "login" -> locked(settings, ctx, LauncherCli::login);
            case "logout" -> locked(settings, ctx, LauncherCli::logout);
            case "sync" -> locked(settings, ctx, LauncherCli::sync);
            case "play" -> locked(settings, ctx, LauncherCli::play);
            case "status" -> status(settings, ctx);
            case "update-check" -> selfUpdate(settings, args, ctx, false);
            case "update" -> selfUpdate(settings, args, ctx, true);
            default -> usage(ctx, "Команда «" + args.command() + "» в этой версии не поддерживается");
        };
    }

    /** Явный {@code --settings}, иначе файл по умолчанию; нет файла — умолчания, как у загрузчика. */
    static LauncherSettings loadSettings(CliArgs args, CliContext ctx) {
        return SettingsLoader.loadChosen(args.has("settings") ? Path.of(args.require("settings")) : null,
                ctx.env(), ctx.props());
    }

    private static int usage(CliContext ctx, String message) {
        ctx.io().err().println("Ошибка: " + message);
        ctx.io().err().println();
        ctx.io().err().print(USAGE);
        return ExitCodes.USAGE;
    }

    // ---- окружение команды под блокировкой папки данных ----

    /** Всё, что нужно команде: настройки, пути, HTTP, хранилище сессии. */
    record Env(CliContext ctx, LauncherSettings settings, DataPaths paths, HttpFetcher http, TokenStore store) {

        PrintStream out() {
            return ctx.io().out();
        }

        PrintStream err() {
            return ctx.io().err();
        }

        YggdrasilClient yggdrasil() {
            return new YggdrasilClient(http, settings.yggdrasilRoot());
        }

        String clientToken() throws IOException {
            return LauncherState.loadOrCreate(paths.stateFile()).clientToken();
        }

        SessionManager sessions() throws IOException {
            return new SessionManager(yggdrasil(), store, clientToken());
        }

        // The game environment is resolved once per command (ctx.resolveGameEnv) and passed in.
        GameInstaller installer(Environment gameEnv) {
            return DefaultGameInstaller.orDefault(ctx.installer(), paths, gameEnv);
        }

        SyncService syncService(Environment gameEnv) {
            return new SyncService(http, settings, paths, installer(gameEnv), ctx.clock(), ctx.sleeper());
        }

        PlaySteps playSteps(Environment gameEnv) throws IOException {
            return new PlaySteps(paths, settings, store, yggdrasil(), clientToken(), ctx.injector(),
                    gameEnv, ctx.resolveRam(), ctx.sleeper());
        }
    }

    @FunctionalInterface
    interface Command {
        int run(Env env) throws IOException;
    }

    /**
     * Берёт блокировку папки данных, как окно лаунчера; занята — {@link ExitCodes#BUSY}.
     * Предупреждение о неофициальных настройках печатается перед командой.
     */
    static int locked(LauncherSettings settings, CliContext ctx, Command command) {
        PrintStream err = ctx.io().err();
        DataPaths paths = new DataPaths(settings.dataDir());
        ProcessLock lock;
        try {
            Files.createDirectories(paths.root());
            lock = ProcessLock.tryAcquire(paths.lockFile());
        } catch (IOException e) {
            err.println("Папка данных недоступна: " + paths.root() + " (" + e.getMessage() + ")");
            return ExitCodes.ERROR;
        }
        if (lock == null) {
            err.println("Лаунчер уже запущен: другая копия работает с папкой данных " + paths.root()
                    + ". Закройте её и повторите.");
            return ExitCodes.BUSY;
        }
        UnofficialNotice.of(settings).ifPresent(n -> err.println(UnofficialNotice.WINDOW_MARK + " "
                + n.details().replace("\n", "\n  ") + "\n  " + n.text()));
        HttpFetcher http = new HttpFetcher(settings.dev());
        TokenStore store = tokenStore(ctx, paths);
        try (lock) {
            return command.run(new Env(ctx, settings, paths, http, store));
        } catch (IOException e) {
            err.println("Ошибка: " + e.getMessage());
            return ExitCodes.ERROR;
        } finally {
            http.closeNow();
        }
    }

    /** Внедрённое хранилище сессии, иначе файл в папке данных. */
    private static TokenStore tokenStore(CliContext ctx, DataPaths paths) {
        return ctx.tokenStore() != null ? ctx.tokenStore() : TokenStores.forDataDir(paths.root());
    }

    // ---- команды ----

    static int login(Env env) throws IOException {
        String login = env.ctx().io().readLine("Логин (ник или почта): ");
        if (login == null) {
            env.err().println("Нет терминала: логин и пароль вводятся только в консоли.");
            return ExitCodes.USAGE;
        }
        if (login.isBlank()) {
            env.err().println("Логин не введён.");
            return ExitCodes.USAGE;
        }
        char[] password = env.ctx().io().readPassword("Пароль: ");
        if (password == null) {
            env.err().println("Нет терминала: пароль вводится только в консоли, без эха.");
            return ExitCodes.USAGE;
        }
        try {
            SessionManager.LoginResult r = env.sessions().login(login.strip(), password);
            env.out().println("Вход выполнен: " + r.session().name());
            if (r.warning() != null) {
                env.err().println("Предупреждение: " + r.warning());
            } else {
                env.out().println("Сессия сохранена " + env.store().describe());
            }
            return ExitCodes.OK;
        } catch (AuthException e) {
            return authFailed(env.err(), e);
        }
    }

    static int logout(Env env) throws IOException {
        SessionManager sessions = env.sessions();
        Optional<Session> current = sessions.stored();
        String warning;
        try {
            warning = sessions.logout();
        } catch (IOException e) {
            warning = "Сохранённую сессию не удалось прочитать (" + e.getMessage() + ").";
            env.store().clear();
        }
        env.out().println(current.isPresent()
                ? "Выход выполнен: сессия " + current.get().name() + " стёрта" : "Вход не был выполнен");
        if (warning != null) {
            env.err().println("Предупреждение: " + warning);
        }
        return ExitCodes.OK;
    }

    static int sync(Env env) {
        SyncResult r = syncAndPrint(env, env.ctx().resolveGameEnv());
        return exitCode(r.status());
    }

    /**
     * Запуск игры: доочистка журналов после прошлого запуска, проверка входа, обновление сборки
     * (сайт недоступен или срок списка истёк, а установленная сборка цела — запуск без
     * обновления), подготовка, игра (вывод игры — в консоль) и очистка журналов после неё.
     */
    static int play(Env env) throws IOException {
        Consumer<String> warn = w -> env.err().println("Предупреждение: " + w);
        Environment gameEnv = env.ctx().resolveGameEnv();
        PlaySteps steps = env.playSteps(gameEnv);
        steps.recover(warn);
        SessionManager.LoginResult login;
        try {
            login = steps.session(true);
        } catch (AuthException e) {
            return authFailed(env.err(), e);
        }
        if (login.warning() != null) {
            warn.accept(login.warning());
        }
        SyncResult r = syncAndPrint(env, gameEnv);
        if (!r.ok()) {
            if (!r.offlineFallbackPossible()) {
                return exitCode(r.status());
            }
            warn.accept(PlaySteps.fallbackWarning(r));
        }
        GameRunner runner = steps.runner();
        GameRunner.Prepared prepared;
        try {
            prepared = runner.prepare(login.session(), null);
        } catch (IOException e) {
            env.err().println("Игра не запущена: " + e.getMessage());
            return ExitCodes.GAME_FAILED;
        }
        prepared.warnings().forEach(warn);
        env.out().println("Запуск игры: " + login.session().name());
        PlaySteps.Finished f;
        try {
            f = steps.play(prepared, started -> {
                if (env.ctx().starter() != null) {
                    return env.ctx().starter().runAndWait(runner, prepared, true);
                }
                return runner.start(prepared, false, true).waitFor();
            }, () -> env.out().println("Игра закрыта, ключ входа убирается из её журналов"), warn);
        } catch (IOException e) {
            env.err().println("Игра не запустилась: " + e.getMessage());
            return ExitCodes.GAME_FAILED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            env.err().println("Ожидание игры прервано: журналы игры очистит следующий запуск лаунчера.");
            return ExitCodes.GAME_FAILED;
        }
        if (f.cleanup().logsClean()) {
            env.out().println("Журналы игры очищены от ключа входа");
        }
        if (f.exitCode() != 0) {
            env.err().println("Игра завершилась с ошибкой (код " + f.exitCode() + ")");
            return ExitCodes.GAME_FAILED;
        }
        env.out().println("Игра завершена");
        return ExitCodes.OK;
    }

    /** Проход обновления с ходом в консоль и итогом ({@link #printSync}). */
    private static SyncResult syncAndPrint(Env env, Environment gameEnv) {
        SyncResult r = env.syncService(gameEnv).sync(new ConsoleListener(env.out(), env.err()));
        printSync(env, r);
        return r;
    }

    /** Итог прохода обновления: сообщение, счётчики, предупреждения. */
    static void printSync(Env env, SyncResult r) {
        r.warnings().forEach(w -> env.err().println("Предупреждение: " + w));
        if (!r.ok()) {
            env.err().println("Обновление не выполнено: " + r.message());
            if (r.offlineFallbackPossible()) {
                env.err().println("Установленная сборка №" + r.seq() + " цела, её можно запускать без обновления.");
            }
            return;
        }
        env.out().println(r.message());
        env.out().println("Скачано файлов: " + r.downloaded() + " (" + Formats.megabytes(r.bytes()) + " МБ)"
                + ", уже на месте: " + r.upToDate() + ", оставлено изменённых вами: " + r.keptPlayerFiles()
                + ", удалено: " + r.removed());
        if (r.downloaded() == 0 && r.removed() == 0) {
            env.out().println("Всё актуально.");
        }
    }

    /** Read-only: ничего не создаёт и блокировку не берёт. */
    static int status(LauncherSettings settings, CliContext ctx) {
        PrintStream out = ctx.io().out();
        DataPaths paths = new DataPaths(settings.dataDir());
        long now = ctx.clock().instant().getEpochSecond();
        out.println("Сайт: " + settings.siteUrl() + (settings.dev() ? " (режим разработки)" : ""));
        out.println("Папка данных: " + paths.root());
        out.println("Память игры: " + MemoryAdvisor.effective(settings, ctx.resolveRam()) + " МБ"
                + (settings.memoryMb() > 0 ? " (из настроек)" : " (рекомендация по объёму ОЗУ)"));
        settings.securityWarnings().forEach(w -> out.println("Предупреждение: " + w));
        java.security.PublicKey key = null;
        try {
            key = settings.manifestPublicKey();
        } catch (ConfigException e) {
            out.println("Ключ манифеста: " + e.getMessage());
        }

        TokenStore store = tokenStore(ctx, paths);
        try {
            Optional<Session> s = store.load();
            out.println(s.isPresent()
                    ? "Вход: " + s.get().name() + " (" + s.get().uuid() + "), сессия хранится " + store.describe()
                            + (store.encryptedAtRest() ? ", зашифрована средствами ОС" : "")
                    : "Вход: не выполнен");
        } catch (IOException e) {
            out.println("Вход: сохранённая сессия не читается (" + e.getMessage() + ")");
        }

        Optional<LauncherState> state;
        try {
            state = LauncherState.peek(paths.stateFile());
        } catch (IOException e) {
            state = Optional.empty();
        }
        if (state.isEmpty() || state.get().acceptedSeq() == 0) {
            out.println("Сборка: не установлена (выполните sync)");
        } else {
            LauncherState st = state.get();
            boolean expired = now >= st.acceptedExpiresAt();
            out.println("Сборка: №" + st.acceptedSeq() + ", Minecraft " + st.minecraft()
                    + ", действует до " + TIME.format(Instant.ofEpochSecond(st.acceptedExpiresAt()))
                    + (expired ? " (срок истёк)" : "")
                    + (st.dirty() ? "; прошлое обновление не закончено (выполните sync)" : ""));
            if (key != null) {
                InstalledVerifier.Result v = InstalledVerifier.verify(paths, key, st.acceptedSeq());
                out.println(v.ok() ? "Файлы игры: совпадают с принятой сборкой"
                        : "Файлы игры: не совпадают со сборкой (" + v.problems().size() + ")");
                v.problems().forEach(p -> out.println("  - " + p));
                v.notes().forEach(n -> out.println("  заметка: " + n));
            }
        }
        boolean pending = new TokenCleanup(paths, store, null, ctx.sleeper()).pending();
        out.println("Очистка журналов игры от ключа входа: "
                + (pending ? "ожидает (сделает следующий запуск лаунчера)" : "не требуется"));
        return ExitCodes.OK;
    }

    // ---- обновление самого лаунчера ----

    /**
     * {@code update-check} и {@code update}. Папку данных не блокирует: у установки свой замок в
     * хранилище версий, и проверка идёт и при открытом окне.
     */
    static int selfUpdate(LauncherSettings settings, CliArgs args, CliContext ctx, boolean install) {
        PrintStream out = ctx.io().out();
        PrintStream err = ctx.io().err();
        UpdateEnv env = updateEnv(args, ctx);
        if (env.runningVersion() == null) {
            err.println("Версия лаунчера неизвестна: запустите консоль из jar лаунчера.");
            return ExitCodes.ERROR;
        }
        HttpFetcher http = new HttpFetcher(settings.dev());
        try {
            LauncherUpdater updater = new LauncherUpdater(env, http, settings, ctx.clock(), ctx.sleeper(),
                    line -> err.println("  " + line));
            UpdateCheck check = updater.check();
            int code = updater.enabled() ? exitCode(check.kind()) : ExitCodes.USAGE;
            Optional<UpdateNotice> notice = UpdateNotices.forCheck(check, updater.runningVersion(),
                    updater.requiredVersion(), false);
            if (notice.isPresent()) {
                UpdateNotice n = notice.get();
                (n.level() == UpdateNotice.Level.INFO ? out : err).println(n.title() + ". " + n.text());
            } else {
                (code == ExitCodes.OK ? out : err).println("Обновление лаунчера: " + check.message());
            }
            if (!install || !check.installable()) {
                return code;
            }
            InstallResult r = updater.install(check, new ConsoleUpdateListener(out));
            (r.ok() ? out : err).println(r.message());
            if (r.ok()) {
                out.println("Новая версия запустится при следующем старте лаунчера.");
            }
            return exitCode(r.status());
        } finally {
            http.closeNow();
        }
    }

    /**
     * Хранилище версий — {@code --app-store <папка>}, иначе из свойств стартера; версия — названная
     * стартером, иначе своего jar. Консоль запускается не стартером: хранилище, которое она
     * называет, запускает стартер этой сборки, его уровень и берётся.
     */
    static UpdateEnv updateEnv(CliArgs args, CliContext ctx) {
        Map<String, String> props = ctx.props();
        boolean named = args.has("app-store");
        String store = named ? args.require("app-store") : props.getOrDefault("alteria.launcher.appstore", "");
        String version = props.getOrDefault("alteria.launcher.version", "");
        if (version.isBlank()) {
            version = LauncherCli.class.getPackage().getImplementationVersion();
        }
        if (store.isBlank()) {
            return new UpdateEnv(null, false, version, false, 0, null);
        }
        Path dir = Path.of(store).toAbsolutePath().normalize();
        return new UpdateEnv(dir, dir.equals(UpdateEnv.standardStore(ctx.env(), props)), version,
                !named && "store".equals(props.get("alteria.launcher.source")), Starter.API_LEVEL, null);
    }

    private static int authFailed(PrintStream err, AuthException e) {
        LoginMessages.Banner b = LoginMessages.forAuth(e);
        err.println(b.title() + ". " + b.text());
        err.println("Подробности: " + e.getMessage());
        return exitCode(e.kind());
    }

    // ---- коды выхода ----

    static int exitCode(AuthException.Kind kind) {
        return switch (kind) {
            case INVALID_CREDENTIALS -> ExitCodes.BAD_CREDENTIALS;
            case RATE_LIMITED -> ExitCodes.RATE_LIMITED;
            case ACCOUNT_BLOCKED, EMAIL_NOT_VERIFIED -> ExitCodes.ACCOUNT;
            case INVALID_TOKEN, NOT_LOGGED_IN -> ExitCodes.NOT_LOGGED_IN;
            case NETWORK, SERVER_UNAVAILABLE -> ExitCodes.NETWORK;
            case BAD_RESPONSE, BAD_REQUEST -> ExitCodes.REJECTED;
        };
    }

    static int exitCode(SyncResult.Status status) {
        return switch (status) {
            case OK -> ExitCodes.OK;
            case EXPIRED -> ExitCodes.EXPIRED;
            case OFFLINE -> ExitCodes.NETWORK;
            case BAD_SIGNATURE, ROLLBACK, BAD_FORMAT, INCOMPLETE -> ExitCodes.REJECTED;
            case GAME_MISMATCH, FAILED -> ExitCodes.ERROR;
        };
    }

    static int exitCode(UpdateCheck.Kind kind) {
        return switch (kind) {
            case AVAILABLE, UP_TO_DATE, PENDING_RESTART -> ExitCodes.OK;
            case OFFLINE -> ExitCodes.NETWORK;
            case SIGNATURE, ROLLBACK, FORMAT -> ExitCodes.REJECTED;
            case EXPIRED -> ExitCodes.EXPIRED;
            case NO_KEY -> ExitCodes.USAGE;
            case DISABLED, REINSTALL_NEEDED, SKIPPED_BAD -> ExitCodes.ERROR;
        };
    }

    static int exitCode(InstallResult.Status status) {
        return switch (status) {
            case OK -> ExitCodes.OK;
            case BUSY -> ExitCodes.BUSY;
            case NETWORK -> ExitCodes.NETWORK;
            case REFUSED, VERIFY -> ExitCodes.REJECTED;
            case DISK -> ExitCodes.ERROR;
        };
    }

    /** Ход установки обновления лаунчера: шаги и каждые 10 %. */
    static final class ConsoleUpdateListener implements UpdateListener {
        private final PrintStream out;
        private int lastTenth = -1;

        ConsoleUpdateListener(PrintStream out) {
            this.out = out;
        }

        @Override
        public void info(String text) {
            out.println(text);
        }

        @Override
        public void progress(String file, long doneBytes, long totalBytes) {
            int percent = totalBytes <= 0 ? 100 : (int) Math.min(100, doneBytes * 100 / totalBytes);
            if (percent / 10 != lastTenth) {
                lastTenth = percent / 10;
                out.println("  " + percent + " % (" + Formats.downloaded(doneBytes, totalBytes) + ")");
            }
        }
    }

    /** Ход обновления в консоль: сообщения, файлы, паузы перед повтором (первой секундой отсчёта). */
    static final class ConsoleListener implements SyncListener {
        private final PrintStream out;
        private final PrintStream err;
        private int lastLeft;

        ConsoleListener(PrintStream out, PrintStream err) {
            this.out = out;
            this.err = err;
        }

        @Override
        public void info(String text) {
            out.println(text);
        }

        @Override
        public void warn(String text) {
            err.println("Предупреждение: " + text);
        }

        @Override
        public void waiting(String what, int secondsLeft, String reason) {
            if (lastLeft == 0 || secondsLeft >= lastLeft) {
                err.println(what + ": " + reason + "; повтор через " + secondsLeft + " с");
            }
            lastLeft = secondsLeft == 1 ? 0 : secondsLeft;
        }

        @Override
        public void fileStarted(String path, long size) {
            out.println("  " + path + " (" + Formats.megabytes(size) + " МБ)");
        }

        @Override
        public void progress(int filesDone, int filesTotal, long bytesDone, long bytesTotal) {
        }
    }
}
