package ru.dramevia.launcher.installer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.dramevia.launcher.installer.download.RemoteFile;
import ru.dramevia.launcher.installer.mojang.Library;
import ru.dramevia.launcher.installer.mojang.LibraryResolver;
import ru.dramevia.launcher.installer.mojang.ResolvedVersion;

/**
 * Какие файлы нужно получить: всё, что {@link LibraryResolver} отобрал под цель, плюс
 * клиент и конфигурация логирования.
 */
public final class InstallPlanner {

    private InstallPlanner() {
    }

    /** Библиотеки, клиентский jar и файл логирования без повторов по пути. */
    public static List<RemoteFile> coreFiles(ResolvedVersion v, Environment env) {
        // LinkedHashMap keeps first-seen order; with putIfAbsent the first file for a path wins,
        // so libraries take precedence over the client jar and logging file.
        Map<String, RemoteFile> byPath = new LinkedHashMap<>();
        for (Library lib : LibraryResolver.applicable(v.libraries(), env)) {
            byPath.putIfAbsent(lib.file().path(), lib.file());
        }
        // Checked after libraries; a version without a client jar yields no plan at all.
        if (v.clientJar() == null) {
            throw new IllegalStateException("В версии нет downloads.client");
        }
        byPath.putIfAbsent(v.clientJar().path(), v.clientJar());
        // Logging configuration is optional and skipped when absent.
        if (v.logging() != null) {
            byPath.putIfAbsent(v.logging().file().path(), v.logging().file());
        }
        return new ArrayList<>(byPath.values());
    }
}
