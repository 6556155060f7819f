package ru.dramevia.launcher.installer.mojang;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.installer.Layout;
import ru.dramevia.launcher.installer.OsName;

/**
 * Сборка иммутабельной команды запуска из развёрнутой версии.
 *
 * <p>Порядок аргументов: user-jvm → jvm (с учётом rules) → logging → mainClass → game (с учётом rules).
 */
public final class LaunchCommand {

    /** Итоговый план запуска. */
    public record Plan(List<String> command, Path workDir, String classpath, Path nativesDir) {}

    private LaunchCommand() {}

    /** Фичи, которые включаем для quick play. Всё остальное по умолчанию — ложь. */
    public static Set<String> features(LaunchOptions opts) {
        // Without quick play the set is empty, so any rule that requires a feature to be true does
        // not match.
        Set<String> f = new HashSet<>();
        if (opts.quickPlay() != null) {
            f.add("has_quick_plays_support");
            f.add("is_quick_play_multiplayer");
        }
        return f;
    }

    /** classpath = все применимые к платформе библиотеки + клиентский jar, через разделитель ОС. */
    public static String buildClasspath(ResolvedVersion v, Layout layout, Environment env) {
        // The separator follows the target environment's OS, not the OS of the running JVM.
        String sep = env.os() == OsName.WINDOWS ? ";" : ":";
        List<String> entries = new ArrayList<>();
        for (Library lib : LibraryResolver.applicable(v.libraries(), env)) {
            entries.add(layout.resolve(lib.file().path()).toString());
        }
        // The client jar always comes last, after every applicable library.
        entries.add(layout.resolve(v.clientJar().path()).toString());
        return String.join(sep, entries);
    }

    /**
     * Builds the command in the fixed order java, user JVM, version JVM, logging, mainClass, game.
     */
    public static Plan build(ResolvedVersion v, Layout layout, LaunchOptions opts,
                             Environment baseEnv, Path javaExe) {
        // This feature-aware environment filters both the classpath and the arguments, so the two
        // agree.
        Environment env = baseEnv.withFeatures(features(opts));
        Path natives = layout.nativesDir(v.id());
        Path gameDir = layout.instanceDir();
        String classpath = buildClasspath(v, layout, env);

        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("natives_directory", natives.toString());
        vars.put("launcher_name", opts.launcherName());
        vars.put("launcher_version", opts.launcherVersion());
        vars.put("classpath", classpath);
        vars.put("auth_player_name", opts.username());
        vars.put("auth_uuid", opts.uuid());
        vars.put("auth_access_token", opts.accessToken());
        vars.put("clientid", opts.clientId());
        vars.put("auth_xuid", opts.xuid());
        // The version JSONs pass --userType ${user_type}; sign-in goes through a Yggdrasil-style
        // server, whose accounts the game knows as "mojang".
        vars.put("user_type", "mojang");
        vars.put("version_name", v.id());
        // A version without "type" is reported as "release".
        vars.put("version_type", v.type() == null ? "release" : v.type());
        vars.put("game_directory", gameDir.toString());
        vars.put("assets_root", layout.assetsDir().toString());
        vars.put("assets_index_name", v.assetIndex().id());
        // quickPlayPath ведёт в файл внутри каталога экземпляра
        vars.put("quickPlayPath", gameDir.resolve("quickPlay").resolve("log.json").toString());
        // Set only with quick play. Any surviving argument that uses ${quickPlayMultiplayer}
        // without quick play fails substitution.
        if (opts.quickPlay() != null) {
            vars.put("quickPlayMultiplayer", opts.quickPlay());
        }

        List<String> cmd = new ArrayList<>();
        cmd.add(javaExe.toString());

        // 1. пользовательские JVM-аргументы. Если оверрайд не задан — стандартные аргументы
        //    из версии.
        List<String> userJvm = opts.jvmArgs() != null ? opts.jvmArgs()
                : Arguments.expand(v.defaultUserJvm(), env);
        // User JVM arguments, including the version defaults, are added as is, without ${var}
        // substitution.
        cmd.addAll(userJvm);

        // 2. JVM-аргументы версии
        cmd.addAll(Arguments.substituteAll(Arguments.expand(v.jvmArguments(), env), vars));

        // 3. аргумент логирования (${path} указывает на файл, скачанный в assets/log_configs)
        if (v.logging() != null) {
            // Only ${path} is available here. Any other variable in the logging argument throws.
            Map<String, String> logVars = Map.of("path", layout.resolve(v.logging().file().path()).toString());
            cmd.add(Arguments.substitute(v.logging().argument(), logVars));
        }

        // 4. mainClass
        cmd.add(v.mainClass());

        // 5. игровые аргументы
        cmd.addAll(Arguments.substituteAll(Arguments.expand(v.gameArguments(), env), vars));

        // List.copyOf makes the plan's command unmodifiable.
        return new Plan(List.copyOf(cmd), gameDir, classpath, natives);
    }

    /** Удобочитаемый вид команды для диагностики; значение после {@code --accessToken} маскируется. */
    public static String describe(List<String> command) {
        List<String> masked = new ArrayList<>();
        // Only the value that follows "--accessToken" is masked. The flag itself is kept, so
        // [--accessToken, abc] shows as --accessToken ***.
        boolean maskNext = false;
        for (String a : command) {
            masked.add(maskNext ? "***" : a);
            maskNext = a.equals("--accessToken");
        }
        // Only arguments that are empty or contain spaces get quotes. Inner quotes are not
        // escaped, because this text is for display only.
        return masked.stream()
                .map(arg -> (arg.contains(" ") || arg.isEmpty()) ? "\"" + arg + "\"" : arg)
                .collect(Collectors.joining(" "));
    }

    /** Аргументы после {@code java} для argfile: по одному в кавычках на строку. */
    public static String argFileContent(List<String> argsAfterJava) {
        StringBuilder sb = new StringBuilder();
        for (String a : argsAfterJava)
            sb.append('"').append(a.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"\n");
        return sb.toString();
    }
}
