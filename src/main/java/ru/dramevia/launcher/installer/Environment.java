/*
 * Describes an install target as OS, architecture, OS version and a fixed set of feature values.
 * `detect` builds it from JVM system properties and passes the architecture through
 * `normalizeArch`. On Windows it swaps `os.version` for a three-part build number read from `cmd
 * /c ver`, and keeps the property value if that step fails or times out. `windowsX64` returns a
 * fixed profile instead, and `withFeatures` keeps the platform fields while replacing the
 * features.
 */
package ru.dramevia.launcher.installer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Цель установки: ОС + архитектура + версия + набор значений {@code features.*} для условий
 * правил.
 */
public record Environment(OsName os, String arch, String osVersion, Set<String> features) {

    public Environment {
        // Set.copyOf makes the feature set unmodifiable and collapses duplicates; a null set or a
        // null element throws.
        features = Set.copyOf(features);
    }

    /** Профиль целевой платформы Windows x64. */
    public static Environment windowsX64(Set<String> features) {
        return new Environment(OsName.WINDOWS, "x86_64", "10.0.26200", features);
    }

    /** Тот же профиль с иным набором фич. */
    public Environment withFeatures(Set<String> newFeatures) {
        return new Environment(os, arch, osVersion, newFeatures);
    }

    public static Environment detect(Set<String> features) {
        OsName os = OsName.fromJavaProperty(System.getProperty("os.name", ""));
        String arch = normalizeArch(System.getProperty("os.arch", ""));
        String version = System.getProperty("os.version", "0");
        // На Windows уточняем версию полным номером сборки из вывода ver.
        if (os == OsName.WINDOWS) {
            String full = detectWindowsBuild();
            if (full != null) {
                version = full;
            }
        }
        return new Environment(os, arch, version, features);
    }

    /**
     * The lazy bracket prefix takes the first three dotted numbers inside the first bracketed
     * group and drops an optional fourth, e.g. "[Version 10.0.26200.1234]" gives "10.0.26200".
     */
    private static final Pattern WIN_VER =
            Pattern.compile("\\[[^\\]]*?(\\d+\\.\\d+\\.\\d+)(?:\\.\\d+)?\\]");

    public static String parseWindowsVer(String verOutput) {
        if (verOutput == null) {
            return null;
        }
        Matcher m = WIN_VER.matcher(verOutput);
        return m.find() ? m.group(1) : null;
    }

    private static String detectWindowsBuild() {
        try {
            Process p = new ProcessBuilder("cmd", "/c", "ver").redirectErrorStream(true).start();
            // Output is read to EOF before waiting, so a full pipe cannot stall the child;
            // ISO_8859_1 maps every byte to a char, so decoding never fails.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroy();
                return null;
            }
            return parseWindowsVer(out);
        } catch (Exception e) {
            return null;
        }
    }

    public static String normalizeArch(String raw) {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "amd64", "x86_64", "x64", "x86-64" -> "x86_64";
            case "aarch64", "arm64" -> "arm64";
            case "x86", "i386", "i486", "i586", "i686" -> "x86";
            // Unknown names are returned lower-cased, e.g. "PPC64LE" becomes "ppc64le"; the empty
            // default from `detect` stays "".
            default -> raw.toLowerCase(Locale.ROOT);
        };
    }
}
