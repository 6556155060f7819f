package ru.dramevia.launcher.manifest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Content-addressed object storage.
 *
 * <p>Every asset is stored once under the name of its SHA-256:
 * {@code objects/<aa>/<sha256>}. The address is also an integrity check — if the bytes
 * on disk hash to the right name, they are the bytes the signed manifest declared.
 */
public final class ObjectStore {

    public static final String OBJECTS_DIR = "objects";

    private ObjectStore() {
    }

    /** The relative location of an object: two-character shard, then the full hash. */
    public static String relativePath(String sha256) {
        // The hash is not checked here: a string shorter than two characters throws
        // StringIndexOutOfBoundsException. The callers shown pass hashes already validated by
        // ManifestFile.
        return OBJECTS_DIR + "/" + sha256.substring(0, 2) + "/" + sha256;
    }

    /** Resolves an object against the object-store root directory. */
    public static Path resolve(Path objectsDir, String sha256) {
        // The hash is checked before resolving, so the value cannot add separators or "..", and
        // the result stays inside objectsDir.
        if (!sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid sha256");
        }
        return objectsDir.resolve(sha256.substring(0, 2)).resolve(sha256);
    }

    /** Streaming SHA-256 of a file, lowercase hex. */
    public static String sha256Of(Path file) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            // read returns -1 at end of stream and never 0 with a non-empty buffer, so the loop
            // ends only at EOF.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Does the file exist and match the size and hash declared in the manifest? */
    public static boolean matches(Path file, ManifestFile expected) {
        try {
            // With NOFOLLOW_LINKS a symbolic link is never accepted, even if its target has the
            // right content.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }
            // Size first: a wrong size is rejected without reading the whole file.
            if (Files.size(file) != expected.size()) {
                return false;
            }
            return expected.sha256().equals(sha256Of(file));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Verifies every object a manifest needs and reports the ones that are missing or
     * corrupt. An empty list means a repair has nothing to do.
     */
    public static List<Problem> verifyObjects(ClientManifest manifest, Path objectsDir) {
        List<Problem> problems = new ArrayList<>();
        for (ManifestFile file : manifest.files()) {
            // Files that share a hash resolve to the same object, which is then checked and
            // reported once per path.
            Path object = resolve(objectsDir, file.sha256());
            if (!Files.isRegularFile(object, LinkOption.NOFOLLOW_LINKS)) {
                problems.add(new Problem(file.path(), "object is missing: " + relativePath(file.sha256())));
                // Each file gets at most one problem entry; an empty manifest yields an empty
                // list.
                continue;
            }
            try {
                if (Files.size(object) != file.size()) {
                    problems.add(new Problem(file.path(),
                            "size does not match: expected " + file.size()
                                    + ", got " + Files.size(object)));
                    continue;
                }
                if (!file.sha256().equals(sha256Of(object))) {
                    problems.add(new Problem(file.path(), "SHA-256 does not match"));
                }
            } catch (IOException e) {
                problems.add(new Problem(file.path(), "cannot read the object: " + e.getMessage()));
            }
        }
        return problems;
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Mandated by the JDK specification; unreachable on any conformant runtime.
            throw new IllegalStateException(e);
        }
    }

    /** One object problem found during verification. */
    public record Problem(String path, String message) {
    }
}
