package ru.dramevia.launcher.boot;

import java.io.IOException;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** Сведения о папке версии лаунчера. */
final class BootVersionDir {

    private BootVersionDir() {
    }

    /** {@code Implementation-Version} из манифеста jar или {@code null}, если jar нет или версии в нём нет. */
    static String implementationVersion(Path jar) {
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            String version = manifest == null ? null
                    : manifest.getMainAttributes().getValue("Implementation-Version");
            return version == null || version.isBlank() ? null : version.strip();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
