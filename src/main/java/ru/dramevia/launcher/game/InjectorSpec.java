package ru.dramevia.launcher.game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import ru.dramevia.launcher.manifest.ManifestPaths;
import ru.dramevia.launcher.manifest.ObjectStore;

/**
 * Параметры authlib-injector: путь к файлу внутри инстанса (в формате пути манифеста)
 * и ожидаемый SHA-256.
 *
 * <p>Лаунчер проверяет сумму файла ({@link #verifiedIn}) перед тем, как передать его
 * в {@code -javaagent}: подменённый jar получил бы полные права процесса.
 */
public record InjectorSpec(String manifestPath, String sha256) {

    public InjectorSpec {
        // Путь проверяется тем же правилом, что и пути манифеста.
        ManifestPaths.validate(manifestPath);
        // Only exactly 64 lowercase hex characters are accepted. The later comparison is
        // case-sensitive, so this value must be in the same form that ObjectStore.sha256Of
        // returns.
        if (!sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Неверный SHA-256 injector");
        }
    }

    /** Зафиксированная версия инжектора и её контрольная сумма. */
    public static final InjectorSpec PINNED = new InjectorSpec(
            "agents/authlib-injector-1.2.8.jar",
            "9c7f4343e6c82034958ffb48c14a2cb0c85928be7283103ce17da00c6d5a7b10");

    /** Путь jar в директории инстанса. */
    public Path fileIn(Path instanceDir) {
        return instanceDir.resolve(manifestPath);
    }

    /** {@code false} — любой сбой чтения считается непроверенным файлом. */
    public boolean verifiedIn(Path instanceDir) {
        Path file = fileIn(instanceDir);
        try {
            // With NOFOLLOW_LINKS, a symlink at this path fails even if its target has the right
            // hash, so only a regular file placed at the path itself passes.
            return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    && sha256.equals(ObjectStore.sha256Of(file));
        } catch (IOException e) {
            // An unreadable file counts as unverified, and prepare then refuses to launch.
            return false;
        }
    }
}
