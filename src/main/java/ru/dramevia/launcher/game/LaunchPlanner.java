package ru.dramevia.launcher.game;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.installer.Layout;
import ru.dramevia.launcher.installer.mojang.Arguments;
import ru.dramevia.launcher.installer.mojang.LaunchCommand;
import ru.dramevia.launcher.installer.mojang.LaunchOptions;
import ru.dramevia.launcher.installer.mojang.ResolvedVersion;

/**
 * Чистое планирование JVM-аргументов и команды запуска, без ввода-вывода.
 *
 * <p>Порядок JVM-аргументов: {@code -javaagent:…} → {@code -Dauthlibinjector.*=…} →
 * {@code -Xms/-Xmx} → аргументы версии без их собственных memory-аргументов.
 */
public final class LaunchPlanner {

    /** Верхняя граница {@code -Xms} в МБ. */
    private static final int MAX_XMS_MB = 2048;

    /** Лимит размера предзагруженных метаданных для {@code -Dauthlibinjector.yggdrasil.prefetched}. */
    public static final int MAX_PREFETCHED_BYTES = 48 * 1024;

    /** Memory-аргументы версии отбрасываются, чтобы действовали значения из настроек. */
    private static final Pattern MEMORY_ARG = Pattern.compile("-Xm[sx]\\d+[kKmMgG]?");

    private LaunchPlanner() {
    }

    /**
     * A null prefetchedMeta means no prefetched property is added. quickPlay is passed through
     * unchanged and may be null.
     */
    public record Input(
            String username,
            String uuid,
            String accessToken,
            int memoryMb,
            Path injectorJar,
            URI apiRoot,
            byte[] prefetchedMeta,
            String quickPlay,
            String launcherVersion) {
    }

    public static LaunchCommand.Plan plan(ResolvedVersion version, Layout layout, Environment env,
                                          Path javaExe, Input in) {
        LaunchOptions opts = new LaunchOptions(
                in.username(), in.uuid(), in.accessToken(),
                "", "",
                in.quickPlay(),
                jvmArgs(version, env, in),
                "alteria-launcher",
                in.launcherVersion());
        return LaunchCommand.build(version, layout, opts, env, javaExe);
    }

    /** Аргументы JVM в каноническом порядке. */
    static List<String> jvmArgs(ResolvedVersion version, Environment env, Input in) {
        // Путь к jar идёт в -javaagent как есть; '=' разделил бы путь и аргумент агента.
        String jar = in.injectorJar().toString();
        if (jar.indexOf('=') >= 0) {
            throw new IllegalArgumentException(
                    "Путь к authlib-injector содержит «=»: JVM не разберёт -javaagent ("
                    + jar + "). Выберите другую папку данных лаунчера.");
        }
        // Хвостовые слэши корня API убираются.
        String api = in.apiRoot().toString().replaceAll("/+$", "");
        List<String> args = new ArrayList<>();
        // The agent argument is the trimmed API root; a root ending in "/api//" is passed ending
        // in "/api".
        args.add("-javaagent:" + jar + "=" + api);
        if (in.prefetchedMeta() != null) {
            // Also enforced here for direct callers. GameRunner drops oversized metadata earlier,
            // so this does not fire on that path. The limit of 49152 bytes becomes at most 65536
            // Base64 characters.
            if (in.prefetchedMeta().length > MAX_PREFETCHED_BYTES) {
                throw new IllegalArgumentException(
                        "Метаданные API входа слишком велики для командной строки");
            }
            String b64 = Base64.getEncoder().encodeToString(in.prefetchedMeta());
            args.add("-Dauthlibinjector.yggdrasil.prefetched=" + b64);
        }
        // memoryMb 6144 gives -Xms2048M -Xmx6144M, while 1024 gives 1024M for both.
        args.add("-Xms" + Math.min(in.memoryMb(), MAX_XMS_MB) + "M");
        args.add("-Xmx" + in.memoryMb() + "M");
        for (String arg : Arguments.expand(version.defaultUserJvm(), env)) {
            // Requires a full match, so -Xmx2G, -Xms512m and -Xmx1024 are dropped. Anything else,
            // such as -Xmx2GB or -XX options, is kept. Dropping them avoids a second -Xmx/-Xms
            // that would override the settings.
            if (!MEMORY_ARG.matcher(arg).matches()) {
                args.add(arg);
            }
        }
        return args;
    }
}
