package ru.dramevia.launcher.manifest;

import java.util.regex.Pattern;

/**
 * One file of the bundle.
 *
 * @param path   path relative to the game directory, forward slashes, ASCII, must start
 *               with one of {@link ManifestPaths#ROOTS}
 * @param sha256 lowercase hex SHA-256 of the file content — also its content address
 * @param size   file size in bytes
 */
public record ManifestFile(String path, String sha256, long size) {

    /** Largest single file accepted in a manifest. */
    public static final long MAX_FILE_SIZE = 256L * 1024L * 1024L;

    /**
     * Lowercase only, so the stored string equals the hex from ObjectStore.sha256Of and can be
     * compared with equals.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public ManifestFile {
        // The path is checked first, so the error messages below embed an already validated path.
        ManifestPaths.validate(path);
        if (sha256 == null || !SHA256.matcher(sha256).matches()) {
            throw new IllegalArgumentException("Invalid sha256 for " + path);
        }
        // Zero-byte files are allowed; the upper bound is 256 MiB (268435456 bytes).
        if (size < 0 || size > MAX_FILE_SIZE) {
            throw new IllegalArgumentException("Invalid size for " + path + ": " + size);
        }
    }

    /** The content-addressed location of this file, relative to the object directory. */
    public String objectPath() {
        // For example, "ab12…" maps to "objects/ab/ab12…".
        return ObjectStore.relativePath(sha256);
    }
}
