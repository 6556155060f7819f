package ru.dramevia.launcher.installer;

import java.nio.file.Path;

/** Раскладка папки установки. */
public record Layout(Path root) {

    public Layout {
        // Normalized once here so resolve compares against an absolute, normalized root. A
        // relative root is taken against the working directory.
        root = root.toAbsolutePath().normalize();
    }

    /** versions/<id>/ */
    public Path versionDir(String id) {
        return root.resolve("versions").resolve(id);
    }

    /** versions/<id>/<id>.json */
    public Path versionJson(String id) {
        return versionDir(id).resolve(id + ".json");
    }

    public Path assetsDir() {
        return root.resolve("assets");
    }

    /** natives/<id>/ */
    public Path nativesDir(String id) {
        return root.resolve("natives").resolve(id);
    }

    public Path instanceDir() {
        return root.resolve("instance");
    }

    /** Каталог распаковки Java по умолчанию. */
    public Path defaultRuntimeDir() {
        return root.resolve("runtime");
    }

    /** install-state.json */
    public Path stateFile() {
        return root.resolve("install-state.json");
    }

    /** install-files.json — все файлы установщика с размером и хэшами (список для verify). */
    public Path filesManifest() {
        return root.resolve("install-files.json");
    }

    /** installer.log */
    public Path installLog() {
        return root.resolve("installer.log");
    }

    /** Безопасное разрешение относительного пути: выход за корень запрещён. */
    public Path resolve(String relativePath) {
        // Checked after normalization: "assets/../x" stays inside, while "../x" or an absolute
        // path elsewhere throws IllegalArgumentException, not IOException.
        Path p = root.resolve(relativePath).normalize();
        if (!p.startsWith(root)) {
            throw new IllegalArgumentException("Путь выходит за папку установки: " + relativePath);
        }
        return p;
    }
}
