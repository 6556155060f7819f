package ru.dramevia.launcher.config;

import java.nio.file.Path;

import ru.dramevia.launcher.installer.Layout;

/** Пути данных лаунчера относительно корня данных. */
public record DataPaths(Path root) {

    /**
     * Normalized once here, so every derived path is absolute even when the root is relative. A
     * null root throws NullPointerException.
     */
    public DataPaths {
        root = root.toAbsolutePath().normalize();
    }

    /** Корень игры. */
    public Path gameRoot() {
        // Example: a root of /data gives /data/game, and the installation tree is laid out under
        // it.
        return root.resolve("game");
    }

    /** Раскладка дерева установки под игрой. */
    public Layout layout() {
        return new Layout(gameRoot());
    }

    /** Дерево установки. */
    public Path instanceDir() {
        return layout().instanceDir();
    }

    /** Локальное состояние синхронизации. */
    public Path stateFile() {
        return root.resolve("state.json");
    }

    /** Журнал установленных файлов. */
    public Path journalFile() {
        return root.resolve("installed.json");
    }

    /** Последний принятый манифест. */
    public Path acceptedManifestFile() {
        return root.resolve("accepted-manifest.json");
    }

    /** Папка скачивания. */
    public Path downloadsDir() {
        return root.resolve("downloads");
    }

    /** Файл диагностического лога. */
    public Path logFile() {
        // This must stay inside logsDir. Both resolve the same "logs" name, giving
        // /data/logs/launcher.log for a root of /data.
        return root.resolve("logs").resolve("launcher.log");
    }

    /** Файл пользовательских настроек лаунчера. */
    public Path userSettingsFile() {
        return root.resolve("user-settings.json");
    }

    /** Последняя принятая версия списка серверов. */
    public Path serverListSeqFile() {
        return root.resolve("serverlist-seq.txt");
    }

    /** Папка логов. */
    public Path logsDir() {
        return root.resolve("logs");
    }

    /** Файл блокировки лаунчера. */
    public Path lockFile() {
        return root.resolve("launcher.lock");
    }

    /** Метка отложенной очистки установки. */
    public Path pendingScrubFile() {
        return root.resolve("pending-scrub");
    }
}
