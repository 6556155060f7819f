package ru.dramevia.launcher.installer.fabric;

import java.net.URI;

import ru.dramevia.launcher.installer.download.Checksums;
import ru.dramevia.launcher.installer.download.RemoteFile;

/**
 * Правила работы с Fabric Meta.
 *
 * <p>Контрольная сумма SHA-256 берётся из sidecar-файла {@code <url>.sha256} рядом с файлом.
 */
public final class FabricMeta {

    private FabricMeta() {
    }

    /** URI профиля загрузчика в Fabric Meta. */
    public static URI profileUri(String mcVersion, String loaderVersion) {
        return URI.create("https://meta.fabricmc.net/v2/versions/loader/"
                + mcVersion + "/" + loaderVersion + "/profile/json");
    }

    /** Id версии профиля загрузчика. */
    public static String profileId(String mcVersion, String loaderVersion) {
        // Loader version comes first, e.g. ("1.20.1", "0.15.11") gives
        // "fabric-loader-0.15.11-1.20.1".
        return "fabric-loader-" + loaderVersion + "-" + mcVersion;
    }

    /** Sidecar с SHA-256 рядом с любым Fabric-бинарём. */
    public static URI sha256Sidecar(RemoteFile file) {
        return URI.create(file.url() + ".sha256");
    }

    /** Дополняет {@code RemoteFile} контрольной суммой из sidecar-файла. */
    public static RemoteFile withSha256(RemoteFile file, String sha256Text) {
        // Sidecar text may be "hash  filename", so only the first token is the hash. Blank text
        // leaves an empty token, which fails the check below.
        String hex = sha256Text.trim().split("\\s+")[0];
        if (!hex.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("Некорректный sidecar SHA-256 для " + file.url());
        }
        // The hash is merged into the file's existing checksums.
        return file.withChecksums(file.checksums().merge(Checksums.sha256(hex)));
    }
}
