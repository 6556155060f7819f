/*
 * Groups the parameters for one profile install. `defaults` fills in the game, loader and API
 * versions and 8 threads for a given directory, and leaves `javaCache` null.
 */
package ru.dramevia.launcher.installer;

import java.nio.file.Path;

/** Параметры профиля. */
public record InstallRequest(
        Path dir,
        String minecraft,
        String fabricLoader,
        String fabricApi,
        Path javaCache,
        int threads
) {
    public static final String DEFAULT_MINECRAFT = "26.2";
    public static final String DEFAULT_FABRIC_LOADER = "0.19.5";
    public static final String DEFAULT_FABRIC_API = "0.161.0+26.2";
    public static final int DEFAULT_THREADS = 8;

    public static InstallRequest defaults(Path dir) {
        return new InstallRequest(dir, DEFAULT_MINECRAFT, DEFAULT_FABRIC_LOADER,
                DEFAULT_FABRIC_API, null, DEFAULT_THREADS);
    }
}
