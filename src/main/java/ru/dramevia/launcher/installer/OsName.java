package ru.dramevia.launcher.installer;

import java.util.Locale;

/** Имя ОС в терминах Mojang-метаданных: windows|osx|linux. */
public enum OsName {
    WINDOWS("windows"),
    OSX("osx"),
    LINUX("linux");

    private final String mojangName;

    OsName(String mojangName) {
        this.mojangName = mojangName;
    }

    public String mojangName() {
        return mojangName;
    }

    /** По значению os.name JVM: Windows, Mac, всё остальное — linux. */
    public static OsName fromJavaProperty(String osName) {
        // Case-insensitive substring match. Any name without these markers, including unknown
        // systems, maps to LINUX.
        String n = osName.toLowerCase(Locale.ROOT);
        if (n.contains("win")) {
            return WINDOWS;
        }
        if (n.contains("mac") || n.contains("darwin")) {
            return OSX;
        }
        return LINUX;
    }
}
