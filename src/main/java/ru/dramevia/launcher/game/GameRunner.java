package ru.dramevia.launcher.game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.dramevia.launcher.auth.AuthException;
import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.YggdrasilClient;
import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.config.MemoryAdvisor;
import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.installer.GameLauncher;
import ru.dramevia.launcher.installer.InstallLog;
import ru.dramevia.launcher.installer.InstallState;
import ru.dramevia.launcher.installer.Layout;
import ru.dramevia.launcher.installer.OsName;
import ru.dramevia.launcher.installer.mojang.LaunchCommand;
import ru.dramevia.launcher.installer.mojang.ResolvedVersion;

/**
 * Собирает и запускает Minecraft для уже установленной сборки, без скачивания и переустановки.
 * Сам процесс поднимает {@link GameLauncher}; здесь — планирование аргументов и запуск.
 */
public final class GameRunner {

    /**
     * Holds the session alongside the plan so that start can mask that session's access token in
     * game output.
     */
    public record Prepared(LaunchCommand.Plan plan, Session session, List<String> warnings) {}

    /**
     * Host of 1–253 letters, digits, dots, underscores or hyphens, with an optional port of 1–5
     * digits. The port range is not checked, so a port of 99999 still matches.
     */
    private static final Pattern QUICK_PLAY =
            Pattern.compile("[A-Za-z0-9._-]{1,253}(:[0-9]{1,5})?");

    private final DataPaths paths;
    private final LauncherSettings settings;
    private final Environment env;
    private final InjectorSpec injector;
    private final YggdrasilClient yggdrasil;
    private final InstallLog log;
    private final long totalRamMb;

    public GameRunner(DataPaths paths, LauncherSettings settings, Environment env,
                      InjectorSpec injector, YggdrasilClient yggdrasil, InstallLog log, long totalRamMb) {
        this.paths = paths;
        this.settings = settings;
        this.env = env;
        this.injector = injector;
        this.yggdrasil = yggdrasil;
        this.log = log;
        this.totalRamMb = totalRamMb;
    }

    /**
     * Готовит всё для запуска: проверяет адрес быстрого подключения и инжектор, пишет
     * options.txt и конфиг серверов, получает метаданные API входа и строит команду.
     *
     * @throws IOException при неисправной инсталляции (нет сборки/Java/инжектора)
     */
    public Prepared prepare(Session session, String quickPlay) throws IOException {
        // Адрес проверяем до любых эффектов: он попадает в аргументы запуска, и принимать нужно
        // только «похоже на host[:port]».
        if (quickPlay != null && !QUICK_PLAY.matcher(quickPlay).matches()) {
            throw new IOException("Неверный адрес для быстрого подключения "
                    + "(нужен host или host:port): " + quickPlay);
        }
        Layout layout = paths.layout();
        Path instance = layout.instanceDir();
        List<String> warnings = new ArrayList<>();

        // Устаревший launch.args удаляем перед каждым запуском.
        Files.deleteIfExists(layout.root().resolve("launch.args"));

        // This check runs before options.txt or the server config is written, so a missing or
        // mismatched injector leaves the instance unchanged.
        if (!injector.verifiedIn(instance)) {
            throw new IOException("Нет проверенного authlib-injector (" + injector.manifestPath()
                    + "): выполните синхронизацию (sync). Без него вход в игру невозможен; "
                    + "файл с неверной контрольной суммой не используется.");
        }

        InstallState state = InstallState.read(layout.stateFile());
        ResolvedVersion version = GameLauncher.loadResolved(layout, state);
        // The Java home comes from the install state. Only the executable name depends on the OS.
        Path javaExe = Path.of(state.javaHome()).resolve("bin")
                .resolve(env.os() == OsName.WINDOWS ? "java.exe" : "java");
        if (!Files.isRegularFile(javaExe)) {
            throw new IOException("Не найдена Java установки: " + javaExe + " (выполните sync)");
        }

        if (InstanceFiles.ensureOptions(instance, settings.language())) {
            log.info("Создан options.txt (onboardAccessibility:false)");
        }
        InstanceFiles.ensureServersConfig(instance, settings.launcherUri("servers.json"),
                settings.manifestPublicKeyText());

        // Метаданные только предзагружаются. Провал не фатален: authlib-injector сам запросит
        // их в игре, но пользователь получает предупреждение.
        byte[] meta = null;
        try {
            meta = yggdrasil.metadataBytes();
            // Слишком большие метаданные в командную строку не передаём (иначе планировщик
            // отказал бы в запуске) — игра получит их сама.
            if (meta.length > LaunchPlanner.MAX_PREFETCHED_BYTES) {
                warnings.add("Метаданные API входа слишком велики для передачи в командной "
                        + "строке; игра запросит их сама.");
                meta = null;
            }
        } catch (AuthException e) {
            warnings.add("Метаданные API входа не получены (" + e.getMessage()
                    + "): игра запросит их сама при старте.");
        }

        // This value becomes -Xmx. LaunchPlanner caps -Xms separately at 2048 MB.
        int memory = MemoryAdvisor.effective(settings, totalRamMb);
        LaunchPlanner.Input in = new LaunchPlanner.Input(
                session.name(), session.uuid(), session.accessToken(), memory,
                injector.fileIn(instance).toAbsolutePath().normalize(), settings.yggdrasilRoot(),
                meta, quickPlay,
                "0.4.0");
        LaunchCommand.Plan plan;
        try {
            // The planner rejects a jar path containing '=' and oversized metadata with
            // IllegalArgumentException.
            plan = LaunchPlanner.plan(version, layout, env, javaExe, in);
        } catch (IllegalArgumentException e) {
            // Rethrown as IOException with the same message, so callers handle every setup failure
            // through one checked type.
            throw new IOException(e.getMessage(), e);
        }
        return new Prepared(plan, session, warnings);
    }

    /** Запускает подготовленную игру; {@code wait=true} блокируется до выхода из игры. */
    public Process start(Prepared prepared, boolean quickPlay, boolean wait) throws IOException {
        // Every occurrence of the token in each output line is replaced, not just the first.
        String token = prepared.session().accessToken();
        // A new launcher is created for each start. Nothing from an earlier run is reused.
        GameLauncher launcher = new GameLauncher(log, env);
        // Токен скрываем в строках вывода игры, чтобы он не попал в логи лаунчера.
        return launcher.start(prepared.plan(), paths.layout(), quickPlay, wait,
                line -> line.replace(token, "***"));
    }
}
