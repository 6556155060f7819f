/*
 * Describes how this launcher process was started and where its version store lives, read from
 * system properties set by the starter. fromSystem decides whether self-update is enabled and
 * captures a restart command. markStarted records a successful start in the store, so the starter
 * keeps that version. The Restarter built here relaunches through the starter and always adds the
 * after-update flag. With no store property, every store feature is off and the restarter is null.
 */
package ru.dramevia.launcher.selfupdate;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import ru.dramevia.launcher.config.SettingsLoader;

/**
 * Окружение самообновления: хранилище версий и то, как запущен этот лаунчер. Стартер
 * ({@code boot.Starter}) сообщает это свойствами {@code alteria.launcher.appstore},
 * {@code alteria.launcher.source}, {@code alteria.launcher.version} и {@code alteria.starter.level}.
 *
 * @param storeDir хранилище версий; {@code null} — самообновление выключено
 * @param usesStandardStore хранилище лежит в каталоге данных по умолчанию
 * @param runningVersion запущенная версия
 * @param runningFromStore запущена версия из хранилища, а не встроенная
 * @param starterLevel уровень протокола стартера; 0 — без стартера
 * @param restarter перезапуск через стартер или {@code null}
 */
public record UpdateEnv(Path storeDir, boolean usesStandardStore, String runningVersion,
                        boolean runningFromStore, int starterLevel, Restarter restarter) {

    /** Главный класс стартера. */
    static final String STARTER_CLASS = "ru.dramevia.launcher.boot.Starter";

    /** Запускает лаунчер заново. */
    @FunctionalInterface
    public interface Restarter {
        /** @return новый процесс запущен */
        boolean restart(List<String> args);
    }

    /**
     * Окружение из свойств стартера. Без {@code alteria.launcher.appstore} лаунчер запущен не через
     * стартер, и самообновление выключено.
     *
     * @param version версия этой сборки; стартер может назвать свою
     */
    public static UpdateEnv fromSystem(String version) {
        String store = System.getProperty("alteria.launcher.appstore", "");
        String named = System.getProperty("alteria.launcher.version", "");
        // The starter's version property, when set and not blank, overrides the version compiled
        // into this build.
        String running = named.isBlank() ? version : named;
        if (store.isBlank()) {
            return new UpdateEnv(null, false, running, false, 0, null);
        }
        // Made absolute and normalised, so the comparison with standardStore below compares paths
        // of the same form.
        Path dir = Path.of(store).toAbsolutePath().normalize();
        // Only os.name and user.home are passed to the data-dir lookup, together with the whole
        // environment.
        Path standard = standardStore(System.getenv(), Map.of(
                "os.name", System.getProperty("os.name", ""),
                "user.home", System.getProperty("user.home", ".")));
        int level;
        try {
            // A missing or unparsable level becomes 0, the same as running without a starter;
            // strip tolerates surrounding whitespace.
            level = Integer.parseInt(System.getProperty("alteria.starter.level", "0").strip());
        } catch (NumberFormatException e) {
            level = 0;
        }
        // runningFromStore is true only for the exact value store; any other value, or none, means
        // the built-in copy is running.
        return new UpdateEnv(dir, dir.equals(standard), running,
                "store".equals(System.getProperty("alteria.launcher.source")), level, starterProcess());
    }

    /**
     * Хранилище версий в каталоге данных по умолчанию ({@link SettingsLoader#defaultDataDir}, уже
     * абсолютном и нормализованном).
     */
    public static Path standardStore(Map<String, String> env, Map<String, String> props) {
        return SettingsLoader.defaultDataDir(env, props).resolve("launcher-app");
    }

    public boolean enabled() {
        return storeDir != null;
    }

    /**
     * Этот запуск дошёл до отметки о старте: стартер засчитал запуск версии из хранилища попыткой,
     * здесь счётчик попыток обнуляется, и на следующем старте стартер её не откатит.
     */
    public void markStarted(Consumer<String> log) {
        // Nothing is recorded when self-update is off or the built-in copy is running, because
        // only store launches are counted as attempts.
        if (!enabled() || !runningFromStore) {
            return;
        }
        try {
            // A write failure is only logged. The launcher keeps running, and the attempt counter
            // stays as the starter left it.
            new AppStore(storeDir).update(s -> s.started(runningVersion));
        } catch (IOException e) {
            log.accept("не удалось отметить запуск версии " + runningVersion + ": " + e.getMessage());
        }
    }

    /**
     * Перезапуск через стартер той же командой: свой исполняемый файл — с новыми аргументами,
     * java — с параметрами JVM этого процесса, путём классов стартера и его главным классом.
     * {@code null}, если команда процесса неизвестна.
     */
    private static Restarter starterProcess() {
        // Looked up once, while the environment is built. If the system does not report the
        // executable, there is no restarter at all.
        Optional<String> exe = ProcessHandle.current().info().command();
        if (exe.isEmpty()) {
            return null;
        }
        return args -> {
            List<String> command = new ArrayList<>();
            command.add(exe.get());
            String name = exe.get().replace('\\', '/');
            // Takes the last path segment in lower case, so a backslash path or an upper-case
            // executable name still matches the java names below.
            name = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            if (name.equals("java") || name.equals("java.exe") || name.equals("javaw.exe")) {
                // The options the JVM was started with (-D, -Xmx, ...) carry over, so the new
                // window runs as this one did.
                command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
                List<String> classPath = new ArrayList<>();
                // Each entry is made absolute, so the command does not depend on the working
                // directory it is read against.
                for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                    classPath.add(Path.of(entry).toAbsolutePath().toString());
                }
                command.add("-cp");
                command.add(String.join(File.pathSeparator, classPath));
                command.add(STARTER_CLASS);
            }
            // The caller's arguments come after the main class, so they reach the starter rather
            // than the JVM.
            command.addAll(args);
            // The new window waits for this one's lock only when told it is a restart after an
            // update (app.WindowArgs.AFTER_UPDATE).
            if (!args.contains("--after-update")) {
                command.add("--after-update");
            }
            try {
                // The child shares this process's standard streams; the restarter neither waits
                // for it nor checks its exit code.
                new ProcessBuilder(command).inheritIO().start();
                return true;
            } catch (IOException | RuntimeException e) {
                // Any failure to start is returned as false instead of thrown, leaving the caller
                // to decide what to do with the current window.
                return false;
            }
        };
    }
}
