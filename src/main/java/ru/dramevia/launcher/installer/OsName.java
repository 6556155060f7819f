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
        // Mac comes first: "darwin" contains the Windows marker "win".
        String n = osName.toLowerCase(Locale.ROOT);
        if (n.contains("mac") || n.contains("darwin")) {
            return OSX;
        }
        if (n.contains("win")) {
            return WINDOWS;
        }
        return LINUX;
    }
}
