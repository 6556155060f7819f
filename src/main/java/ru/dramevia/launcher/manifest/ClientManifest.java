package ru.dramevia.launcher.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed bundle description — everything one game set is made of.
 *
 * <p>{@linkplain ManifestFile#path() File paths} are relative to the game directory
 * ({@code .minecraft}) and resolve through the shared object store.
 *
 * @param seq anti-rollback counter. A client keeps the highest seq it has installed and
 *            refuses anything lower, so an old (genuinely signed, but cracked) manifest
 *            cannot be replayed to force a stale bundle.
 * @param issuedAt unix seconds when the bundle was built.
 * @param expiresAt unix seconds after which the client must refuse it.
 * @param signature base64 Ed25519 signature, or {@code null} for an unsigned manifest.
 *            An unsigned manifest is rejected by the client.
 */
public record ClientManifest(
        long seq,
        long issuedAt,
        long expiresAt,
        GameInfo game,
        List<ManifestFile> files,
        String signature) {

    /** Maximum number of files in a bundle. */
    public static final int MAX_FILES = 512;

    /** A hard cap on the whole bundle. */
    public static final long MAX_TOTAL_SIZE = 1024L * 1024L * 1024L;

    /**
     * The canonical constructor runs on every path, including parse and withSignature, so these
     * checks hold for every instance. An expiresAt of 0 passes here and is left to the parser and
     * ManifestPolicy.
     */
    public ClientManifest {
        if (seq < 0 || issuedAt < 0 || expiresAt < 0) {
            throw new IllegalArgumentException("seq, issuedAt and expiresAt must not be negative");
        }
        if (game == null) {
            throw new IllegalArgumentException("game must not be null");
        }
        if (files == null) {
            throw new IllegalArgumentException("files must not be null");
        }
        // Copy first so the checks below run on the same immutable list that is stored. A null
        // element makes List.copyOf throw NullPointerException.
        files = List.copyOf(files);
        if (files.size() > MAX_FILES) {
            throw new IllegalArgumentException("Too many files: " + files.size());
        }

        // Cannot overflow: at most 512 files of 256 MiB each is 128 GiB, far below Long.MAX_VALUE.
        long total = 0;
        List<String> paths = new ArrayList<>(files.size());
        for (ManifestFile file : files) {
            total += file.size();
            paths.add(file.path());
        }
        if (total > MAX_TOTAL_SIZE) {
            throw new IllegalArgumentException("The bundle is too big: " + total + " bytes");
        }
        // Each path was already validated on its own by ManifestFile; this adds the rules across
        // files.
        ManifestPaths.validateSet(paths);

        // A blank signature is stored as null, so hasSignature() is true only for a non-blank
        // string.
        if (signature != null && signature.isBlank()) {
            signature = null;
        }
    }

    public boolean hasSignature() {
        return signature != null;
    }

    /** The same manifest with the given signature attached. */
    public ClientManifest withSignature(String newSignature) {
        return new ClientManifest(seq, issuedAt, expiresAt, game, files, newSignature);
    }

    /**
     * Never more than MAX_TOTAL_SIZE (1 GiB), since the constructor rejects larger totals.
     */
    public long totalSize() {
        long total = 0;
        for (ManifestFile file : files) {
            total += file.size();
        }
        return total;
    }
}
