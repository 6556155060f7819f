package ru.dramevia.launcher.boot;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Точка входа стартера: выбирает версию лаунчера (из хранилища или встроенную),
 * загружает её в отдельном загрузчике классов и откатывается при сбоях.
 *
 * <p>Состояние выбора хранится в {@code <storeDir>/state.txt}, решение принимает
 * {@link BootPlanner#plan}.
 */
public final class Starter {

    /** Уровень протокола старта, передаётся в свойстве {@code alteria.starter.level}. */
    public static final int API_LEVEL = 1;

    /** Главный класс лаунчера. */
    static final String MAIN_CLASS = "ru.dramevia.launcher.ui.AppMain";

    /** Подкаталог хранилища версий внутри каталога данных. */
    static final String STORE_DIR = "launcher-app";

    /** Загрузчики, открытые при включённом {@link #trackLoaders}. */
    static final List<URLClassLoader> OPEN_LOADERS = new CopyOnWriteArrayList<>();

    /** Регистрировать ли каждый открытый загрузчик в {@link #OPEN_LOADERS}. */
    static volatile boolean trackLoaders = false;

    /** Число попыток загрузки при временном сбое чтения jar и пауза между ними. */
    static final int LOAD_ATTEMPTS = 3;
    static final long LOAD_PAUSE_MILLIS = 200L;

    /** Как запустить лаунчер и вызвать его {@code main}. Подменяется в тестах. */
    interface Env {
        /**
         * Загрузить {@link #MAIN_CLASS} в новом загрузчике над {@code jars} и вызвать
         * {@code main}. Исключение из {@code main} завёрнуто в {@link MainFailure}.
         */
        void launch(List<Path> jars, String[] args) throws LoadFailure, MainFailure;

        /**
         * Перезапустить стартер тем же исполняемым файлом.
         *
         * @return новый процесс запущен
         */
        boolean respawn(String[] args);

        /** {@link System#setProperty}. */
        void setProperty(String key, String value);
    }

    static final class LoadFailure extends Exception {
        /** Сбой чтения байтов, а не битая версия. */
        final boolean transientFailure;

        LoadFailure(String message, Throwable cause) {
            this(message, cause, false);
        }

        LoadFailure(String message, Throwable cause, boolean transientFailure) {
            super(message, cause);
            this.transientFailure = transientFailure;
        }
    }

    /** {@code main} лаунчера бросил исключение. */
    static final class MainFailure extends Exception {
        MainFailure(Throwable cause) { super(cause); }
    }

    private final Path store;
    private final Path embeddedDir;
    private final BootLog log;
    private final Env env;

    /**
     * @param embeddedDir каталог встроенной версии ({@code core})
     * @param env как запустить лаунчер
     */
    Starter(Path store, Path embeddedDir, Env env) {
        this.store = store;
        this.embeddedDir = embeddedDir;
        this.log = new BootLog(store.resolve("starter.log"));
        this.env = env;
    }

    public static void main(String[] args) {
        Path store = resolveStore(args, System.getenv(),
                System.getProperty("os.name", ""), System.getProperty("user.home", "."));
        Path embedded = embeddedDir();
        int code = new Starter(store, embedded, systemEnv()).run(args);
        // A normal return leaves the JVM alive while the launcher's non-daemon threads run.
        // System.exit would end them.
        if (code != 0) {
            System.exit(code);
        }
    }

    /**
     * {@code --data-dir} имеет приоритет над каталогом данных по умолчанию;
     * некорректный путь игнорируется.
     */
    static Path resolveStore(String[] args, Map<String, String> env,
                             String osName, String userHome) {
        // Only the first --data-dir that has a following argument is used. A trailing --data-dir
        // with no value is ignored.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--data-dir")) {
                try {
                    return Path.of(args[i + 1]).toAbsolutePath().normalize()
                            .resolve(STORE_DIR);
                } catch (RuntimeException ignored) {
                    // An invalid path, such as one raising InvalidPathException, stops the search
                    // and falls back to the default directory.
                    break;
                }
            }
        }
        return defaultDataDir(env, osName, userHome).resolve(STORE_DIR);
    }

    /** Каталог данных лаунчера по соглашениям ОС. */
    static Path defaultDataDir(Map<String, String> env, String osName,
                               String userHome) {
        // Locale.ROOT keeps lowercasing independent of the user's locale.
        String os = osName.toLowerCase(java.util.Locale.ROOT);
        if (os.contains("win")) {
            String appData = env.get("APPDATA");
            // Missing or blank APPDATA falls back to userHome/AppData/Roaming.
            Path roaming = appData == null || appData.isBlank()
                    ? Path.of(userHome, "AppData", "Roaming")
                    : Path.of(appData);
            return roaming.resolve("Alteria").resolve("launcher")
                    .toAbsolutePath().normalize();
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return Path.of(userHome, "Library",
                    "Application Support", "Alteria", "launcher")
                    .toAbsolutePath().normalize();
        }
        String xdg = env.get("XDG_DATA_HOME");
        // Missing or blank XDG_DATA_HOME falls back to userHome/.local/share.
        Path base = xdg == null || xdg.isBlank()
                ? Path.of(userHome, ".local", "share")
                : Path.of(xdg);
        return base.resolve("alteria").resolve("launcher")
                .toAbsolutePath().normalize();
    }

    /** {@code <каталог jar стартера>/core}, при ошибке — {@code core} в текущем каталоге. */
    static Path embeddedDir() {
        try {
            // Going through toURI decodes percent-escapes in the jar location. Any failure,
            // including a null code source, falls back to core under the working directory.
            Path jar = Path.of(Starter.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            return jar.toAbsolutePath().getParent().resolve("core");
        } catch (Exception e) {
            return Path.of("core").toAbsolutePath();
        }
    }

    /**
     * @return код выхода старта: 0 — штатно, 1 — упал {@code main}, 2 — нет jar
     *     у встроенной версии, 3 — версия не загрузилась, 4 — раунды исчерпаны
     */
    int run(String[] args) {
        // Each forceRollback changes state.txt, so the next round's plan differs. After 3 rounds
        // without a launch, run returns 4.
        for (int round = 0; round < 3; round++) {
            BootPlanner.Plan plan = BootPlanner.plan(store, embeddedDir,
                    BootVersionDir.implementationVersion(embeddedDir.resolve("launcher.jar")),
                    log);
            // если попытку записать не удалось, запускаем всё равно, но без автоперезапуска
            boolean stateSaved = true;
            // State is written before launching, so the attempt counts even if the process dies
            // inside main.
            if (plan.persist()) {
                try {
                    BootPlanner.writeState(store, plan.state());
                } catch (IOException e) {
                    stateSaved = false;
                    log.info("не удалось записать state.txt (" + e.getMessage()
                            + "): версия " + plan.version()
                            + " запускается без учёта попытки, автоперезапуска не будет");
                }
            }
            List<Path> jars = BootPlanner.jars(plan);
            if (!jars.isEmpty()) {
                env.setProperty("alteria.launcher.appstore", store.toString());
                env.setProperty("alteria.launcher.source",
                        plan.source() == BootPlanner.Source.STORE ? "store" : "embedded");
                // System.setProperty rejects a null value, so a null version becomes an empty
                // string.
                env.setProperty("alteria.launcher.version",
                        plan.version() == null ? "" : plan.version());
                env.setProperty("alteria.starter.level", Integer.toString(API_LEVEL));
                log.info("запуск " + plan.source() + " " + plan.version());
                try {
                    launchWithRetries(jars, args);
                    return 0; // main завершился штатно
                } catch (LoadFailure e) {
                    log.info("версия не загрузилась: " + e.getMessage());
                    // This is reached only after launchWithRetries used all LOAD_ATTEMPTS. The
                    // version is not rolled back, so the next start tries it again.
                    if (e.transientFailure) {
                        // сбой чтения не засчитывается версии как попытка
                        undoAttempt(plan, stateSaved);
                        return 3;
                    }
                    // A store version that fails without a transient cause is rolled back, and the
                    // next round plans again.
                    if (plan.source() == BootPlanner.Source.EMBEDDED) {
                        return 3; // откатываться некуда
                    }
                    forceRollback();
                    continue;
                } catch (MainFailure e) {
                    Throwable cause = e.getCause();
                    log.info("main упал: " + cause.getClass().getName()
                            + (cause.getMessage() == null ? "" : ": " + cause.getMessage()));
                    // счётчик в state.txt уменьшился с момента нашей записи
                    boolean markerWritten = BootPlanner.readState(store).attempts
                            < plan.state().attempts;
                    // Respawn happens only for a store version whose attempt was recorded, with at
                    // most 3 failed starts in a row. The process still returns 1 either way.
                    if (stateSaved && plan.source() == BootPlanner.Source.STORE
                            && !markerWritten
                            && plan.state().attempts <= BootPlanner.MAX_ATTEMPTS
                            && env.respawn(args)) {
                        log.info("перезапускаем себя (неудачных запусков подряд: "
                                + plan.state().attempts + ")");
                    }
                    return 1;
                }
            }
            log.info("нет jar-файлов для запуска (" + plan.source() + ", " + plan.dir() + ")");
            // Embedded or any other non-store source with no jars ends with code 2. Only a store
            // version can be rolled back.
            if (plan.source() != BootPlanner.Source.STORE) {
                return 2; // у встроенной версии запасной нет
            }
            forceRollback();
        }
        return 4;
    }

    /** Запуск с повтором при временных сбоях чтения jar. */
    private void launchWithRetries(List<Path> jars, String[] args)
            throws LoadFailure, MainFailure {
        for (int attempt = 1; ; attempt++) {
            try {
                env.launch(jars, args);
                return;
            } catch (LoadFailure e) {
                // With LOAD_ATTEMPTS = 3 there are at most 3 launch calls and 2 pauses of 200 ms,
                // 400 ms in total. Non-transient failures are rethrown at once.
                if (!e.transientFailure || attempt >= LOAD_ATTEMPTS) {
                    throw e;
                }
                log.info("временный сбой чтения jar (попытка " + attempt
                        + " из " + LOAD_ATTEMPTS + "): " + e.getMessage());
                BootFs.pause.accept(LOAD_PAUSE_MILLIS);
            }
        }
    }

    /** Отменяет засчитанную попытку версии из хранилища после временного сбоя чтения. */
    private void undoAttempt(BootPlanner.Plan plan, boolean stateSaved) {
        // Nothing was counted when the write failed or the source is embedded, so there is nothing
        // to undo.
        if (!stateSaved || plan.source() != BootPlanner.Source.STORE) {
            return;
        }
        try {
            BootState now = BootPlanner.readStateStrict(store);
            // The count is lowered only if state.txt still names the launched version and is above
            // zero. It never goes negative and never touches another version.
            if (plan.version().equals(now.current) && now.attempts > 0) {
                BootPlanner.writeState(store, now.withAttempts(now.attempts - 1));
            }
        } catch (IOException e) {
            log.info("не удалось вернуть счётчик попыток: " + e.getMessage());
        }
    }

    /** Выставляет счётчик попыток текущей версии в предел (3). */
    private void forceRollback() {
        try {
            BootState s = BootPlanner.readStateRetrying(store);
            BootPlanner.writeState(store, s.withAttempts(BootPlanner.MAX_ATTEMPTS));
        } catch (IOException e) {
            log.info("не удалось записать откат: " + e.getMessage());
        }
    }

    private static void closeQuietly(URLClassLoader loader) {
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // закрытие по возможности
            }
        }
    }

    /** Боевая среда: новый загрузчик над jar-ами и вызов {@code main} через рефлексию. */
    static Env systemEnv() {
        return new Env() {
            @Override
            public void launch(List<Path> jars, String[] args) throws LoadFailure, MainFailure {
                URL[] urls = new URL[jars.size()];
                URLClassLoader loader = null;
                java.lang.reflect.Method main;
                try {
                    // проверяем, что каждый jar открывается как архив
                    for (Path jar : jars) {
                        // A ZipException is a broken jar, not a read failure: the version is
                        // rolled back. Other IOExceptions land in the transient branch below.
                        try {
                            new java.util.zip.ZipFile(jar.toFile()).close();
                        } catch (java.util.zip.ZipException e) {
                            throw new LoadFailure("битый jar " + jar.getFileName() + ": " + e.getMessage(), e, false);
                        }
                    }
                    for (int i = 0; i < jars.size(); i++) {
                        urls[i] = jars.get(i).toUri().toURL();
                    }
                    // родитель — загрузчик стартера
                    loader = new URLClassLoader(urls,
                            Starter.class.getClassLoader());
                    // The loader is added before any class loads. A loader that is later closed on
                    // failure stays in OPEN_LOADERS.
                    if (trackLoaders) OPEN_LOADERS.add(loader);
                    // The context loader is left set to the new loader after main returns or
                    // fails.
                    Thread.currentThread().setContextClassLoader(loader);
                    // Static initializers run here. Their failures arrive as LinkageError, for
                    // example ExceptionInInitializerError, and are handled below.
                    Class<?> mainClass = Class.forName(MAIN_CLASS, true, loader);
                    main = mainClass.getMethod("main", String[].class);
                } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
                    // Closing on failure releases the jar handles before the next attempt or
                    // round.
                    closeQuietly(loader);
                    throw new LoadFailure(e.getClass().getSimpleName() + ": " + e.getMessage(), e, false);
                } catch (IOException | java.io.UncheckedIOException | InternalError e) {
                    closeQuietly(loader);
                    throw new LoadFailure(e.getClass().getSimpleName() + ": " + e.getMessage(), e, true);
                } catch (LinkageError e) {
                    // временным считаем сбой, в цепочке причин которого есть IOException или InternalError
                    closeQuietly(loader);
                    boolean io = false;
                    // The loop stops when a Throwable is its own cause, so such a chain cannot
                    // loop forever.
                    for (Throwable t = e; t != null && !io;
                         t = t.getCause() == t ? null : t.getCause()) {
                        io = t instanceof IOException
                                || t instanceof InternalError;
                    }
                    throw new LoadFailure(e.getClass().getSimpleName() + ": " + e.getMessage(), e, io);
                }
                try {
                    main.invoke(null, (Object) args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The cause is never null, so the code that logs cause.getClass() after
                    // MainFailure cannot fail on a null cause.
                    throw new MainFailure(e.getCause() == null ? e : e.getCause());
                } catch (IllegalAccessException e) {
                    // A non-public main is treated as a broken version, not a read failure.
                    throw new LoadFailure("main недоступен: " + e.getMessage(), e, false);
                }
            }

            @Override
            public boolean respawn(String[] args) {
                var exe = ProcessHandle.current().info().command();
                // Without a known command the process cannot be restarted.
                if (exe.isEmpty()) return false;
                // Backslashes are unified so that "C:\App\Alteria.exe" yields "alteria.exe".
                String name = exe.get().replace('\\', '/');
                name = name.substring(name.lastIndexOf('/') + 1).toLowerCase(java.util.Locale.ROOT);
                // перезапускаем только собственный исполняемый файл, не java
                boolean plainJava = name.equals("java") || name.equals("java.exe") || name.equals("javaw.exe");
                if (plainJava) return false;
                var command = new java.util.ArrayList<String>();
                command.add(exe.get());
                command.addAll(List.of(args));
                try {
                    // The child shares this console. The current process then exits with code 1.
                    new ProcessBuilder(command).inheritIO().start();
                    return true;
                } catch (IOException | RuntimeException e) {
                    return false;
                }
            }

            @Override
            public void setProperty(String key, String value) {
                System.setProperty(key, value);
            }
        };
    }
}
