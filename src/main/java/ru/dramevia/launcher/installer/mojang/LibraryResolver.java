package ru.dramevia.launcher.installer.mojang;

import java.util.ArrayList;
import java.util.List;

import ru.dramevia.launcher.installer.Environment;

/**
 * Выбирает, какие библиотеки действуют на целевой платформе. Сначала фильтруют {@code rules};
 * затем библиотеки с платформенным classifier-ом оставляем только когда его архитектура
 * согласуется с нашей.
 */
public final class LibraryResolver {

    private LibraryResolver() {}

    /** Библиотеки, применимые к этому Environment-у. */
    public static List<Library> applicable(List<Library> all, Environment env) {
        List<Library> out = new ArrayList<>();
        for (Library lib : all) {
            // Rules are checked first, and only libraries that pass them are then checked by
            // architecture.
            if (!Rules.allowed(lib.rules(), env)) continue;
            String arch = classifierArch(lib.coordinate().classifier());
            // A null arch means the library does not depend on architecture and is kept on every
            // architecture.
            if (arch != null && !arch.equals(env.arch())) continue; // промах по архитектуре
            out.add(lib);
        }
        return out;
    }

    /** Архитектура, на которую рассчитан classifier, либо {@code null} если classifier не зависит от архитектуры. */
    public static String classifierArch(String classifier) {
        if (classifier == null) return null;
        boolean lwjglStyle = classifier.startsWith("natives-"); // natives-<os>[-<arch>]: natives-linux-arm64, ...
        boolean nettyStyle = classifier.startsWith("linux-") || classifier.startsWith("osx-")
                || classifier.startsWith("windows-"); // <os>-<arch>: linux-x86_64, ...
        if (!lwjglStyle && !nettyStyle) return null; // sources, javadoc и т.п.
        // Classifiers in the <os>-<arch> style write arm64 as "aarch_64", e.g. "linux-aarch_64"
        // gives "arm64".
        if (classifier.endsWith("-arm64") || classifier.endsWith("aarch_64")) return "arm64";
        if (classifier.endsWith("x86_64")) return "x86_64";
        if (classifier.endsWith("-x86")) return "x86";
        // natives-* без суффикса архитектуры считаем x86_64
        return lwjglStyle ? "x86_64" : null;
    }
}
